/* Stand-in for WebRTC's ThreadUtils (part of the org.twebrtc media-engine stand-in). */
package org.twebrtc;

import android.os.Looper;

public class ThreadUtils {
    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }
}
