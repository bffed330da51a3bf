/* Stand-in for WebRTC's SoftwareVideoDecoderFactory (part of the org.twebrtc media-engine stand-in): software decoding. */
package org.twebrtc;

public class SoftwareVideoDecoderFactory extends VideoDecoderFactoryBase {
}
