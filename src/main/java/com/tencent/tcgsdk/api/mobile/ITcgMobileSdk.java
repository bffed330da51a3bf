package com.tencent.tcgsdk.api.mobile;

import com.tencent.tcgsdk.api.ITcgSdkBase;

/**
 * Touch action values are remote protocol codes, not Android MotionEvent constants: UP is 2 and
 * MOVE is 1.
 */
public interface ITcgMobileSdk extends ITcgSdkBase {
    int ACTION_DOWN = 0;
    int ACTION_UP = 2;
    int ACTION_MOVE = 1;      //触屏坐标移动变换

    int KEY_MENU = 139;               // 手机键盘 MENU 键的键值
    int KEY_HOME = 172;               // 手机键盘 HOME 键的键值
    int KEY_BACK = 158;               // 手机键盘 BACK 键的键值

    /**
     * 键盘发送相关
     *
     * @param keyCode :键值
     * @param down    ：true按下
     */
    void sendKey(int keyCode, boolean down);

    /**
     * 发送触屏事件
     *
     * @param x         : 触屏x位置
     * @param y         ：触屏y位置
     * @param action    ：统一用后续的ACTION_DOWN ACTION_UP ACTION_MOVE
     * @param pointerId :多指
     * @param width     ：触屏宽度
     * @param height    ：触屏高度
     * @param timeStamp ：时间戳
     */
    void sendTouch(float x, float y, int action, int pointerId, int width, int height, long timeStamp);

    /**
     * 是否显示远程触点位置
     *
     * @param show ：true显示
     */
    void remotePointer(boolean show);

    /**
     * 注册云端分辨率变化监听器
     */
    void registerRemoteDesktopChangeListener(IDesktopListener listener);

    /**
     * 取消注册监听器
     */
    void unRegisterRemoteDesktopChangeListener(IDesktopListener listener);
}
