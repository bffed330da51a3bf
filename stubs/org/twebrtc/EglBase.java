/* Stand-in for WebRTC's EglBase (part of the org.twebrtc media-engine stand-in): nothing is drawn with GL here, so the context is a token. */
package org.twebrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * Frees nothing here; WebRTC's release frees the EGL context.
     */
    public void release() {
    }
}
