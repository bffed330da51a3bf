/* Stand-in for WebRTC's Loggable (part of the org.twebrtc media-engine stand-in): receives the engine's log lines. */
package org.twebrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
