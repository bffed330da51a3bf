/*
 * Stand-in for XPopup's DrawerPopupView (XPopup is not served): getImplLayoutId() is inflated into
 * a panel at the side that popupPosition names, full height, over the shadow.
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lxj.xpopup.enums.PopupPosition;

public abstract class DrawerPopupView extends BasePopupView {

    public DrawerPopupView(Context context) {
        super(context);
    }

    @Override
    protected void initPopupContent() {
        View panel = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                panel.getLayoutParams().width, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = popupInfo.popupPosition == PopupPosition.Right ? Gravity.END : Gravity.START;
        panel.setClickable(true);
        addView(panel, params);
    }
}
