/* Stand-in for XPopup's PopupInfo (XPopup is not served): the options a Builder gave a popup. */
package com.lxj.xpopup.core;

import com.lxj.xpopup.enums.PopupPosition;

public class PopupInfo {
    public boolean isDestroyOnDismiss;
    public PopupPosition popupPosition = PopupPosition.Left;
    /** The stand-in's shadow always covers the whole content, the status bar area included. */
    public boolean hasStatusBarShadow;
}
