/* Stand-in for WebRTC's Camera2Enumerator (part of the org.twebrtc media-engine stand-in): the same device list as Camera1Enumerator. */
package org.twebrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        // WebRTC also checks the cameras' Camera2 support; this checks the SDK only.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
