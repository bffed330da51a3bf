/* Stand-in for WebRTC's VideoCodecStatus (part of the org.twebrtc media-engine stand-in). */
package org.twebrtc;

public enum VideoCodecStatus {
    /**
     * Only three statuses here; WebRTC's enum has more, such as MEMORY and TIMEOUT.
     */
    OK, ERROR, FALLBACK_SOFTWARE
}
