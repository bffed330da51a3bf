/* Stand-in for the engine's H264Utils (part of the org.twebrtc media-engine stand-in): B-frames are not sent by this engine, so the switch has no effect. */
package org.twebrtc;

public class H264Utils {
    public static void enableBFrame(boolean enable) {
    }
}
