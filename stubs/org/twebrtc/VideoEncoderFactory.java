/* Stand-in for WebRTC's VideoEncoderFactory (part of the org.twebrtc media-engine stand-in). */
package org.twebrtc;

public interface VideoEncoderFactory {
}
