/* Stand-in for XPopup's OnConfirmListener (XPopup is not served): the OK of a confirm popup. */
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
