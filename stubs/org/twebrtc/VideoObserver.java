/* Stand-in for the engine's VideoObserver (part of the org.twebrtc media-engine stand-in): SEI payloads found in received video. */
package org.twebrtc;

import java.nio.ByteBuffer;

public interface VideoObserver {
    void onSEIReceived(ByteBuffer sei);
}
