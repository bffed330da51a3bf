/* Stand-in for gdut.bsx's DisplayUtil (not served): dp to pixels. */
package gdut.bsx.view.utils;

import android.content.Context;

public class DisplayUtil {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
