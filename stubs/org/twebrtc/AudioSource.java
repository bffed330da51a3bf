/* Stand-in for WebRTC's AudioSource (part of the org.twebrtc media-engine stand-in): the microphone is a device, so it yields no samples. */
package org.twebrtc;

public class AudioSource {
    public void dispose() {
    }
}
