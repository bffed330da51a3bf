/* Stand-in for WebRTC's SessionDescription (part of the org.twebrtc media-engine stand-in): an SDP text and its type. */
package org.twebrtc;

public class SessionDescription {
    public enum Type {
        /**
         * Only OFFER and ANSWER here; WebRTC's Type also has PRANSWER and ROLLBACK.
         */
        OFFER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
