/* Stand-in for WebRTC's AudioTrack (part of the org.twebrtc media-engine stand-in): audio output is a device, so the volume has no sink here. */
package org.twebrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void setVolume(double volume) {
        checkTrackExists();
    }
}
