/* Stand-in for WebRTC's RtpParameters (part of the org.twebrtc media-engine stand-in): a sender's encodings. */
package org.twebrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer maxFramerate;
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
