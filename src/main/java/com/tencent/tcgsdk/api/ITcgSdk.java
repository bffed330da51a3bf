package com.tencent.tcgsdk.api;

import com.tencent.tcgsdk.api.multiplayer.IMultiPlayer;

import org.json.JSONArray;

/**
 * Full game control surface: mouse, keyboard, gamepad, listeners and remote helpers, on top of the
 * session and media calls of ITcgSdkBase.
 */
public interface ITcgSdk extends ITcgSdkBase {

    /**
     * send mouse move
     *
     * @param x the coordinate x
     * @param y the coordinate y
     */
    void mouseMove(int x, int y);

    /**
     * send mouse move
     *
     * @param x the delta of screen x
     * @param y the delta of screen y
     */
    void mouseDeltaMove(int x, int y);

    /**
     * set the cursor type
     *
     * @param cursorType the cursor type
     */
    void setRemoteCursorType(int cursorType);

    /**
     * Same as setRemoteCursorType(int), but reports the outcome to rtcResult.
     */
    void setRemoteCursorType(int cursorType, IRTCResult rtcResult);

    /**
     * send mouse left click event
     *
     * @param down true for mouse down
     *             false for mouse up
     */
    void sendMouseLeft(boolean down);

    /**
     * send mouse left click event
     *
     * @param down true for mouse down
     *             false for mouse up
     */
    void sendMouseLeft(boolean down, IRTCResult rtcResult);

    /**
     * send mouse right click event
     *
     * @param down true for mouse down
     *             false for mouse up
     */
    void sendMouseRight(boolean down);

    /**
     * send mouse right click event
     *
     * @param down true for mouse down
     *             false for mouse up
     */
    void sendMouseRight(boolean down, IRTCResult rtcResult);

    /**
     * send mouse middle click event
     *
     * @param down true for mouse down
     *             false for mouse up
     */
    void sendMouseMiddle(boolean down);

    /**
     * send mouse middle click event
     *
     * @param down true for mouse down
     *             false for mouse up
     */
    void sendMouseMiddle(boolean down, IRTCResult rtcResult);

    /**
     * send mouse scroll event
     *
     * @param scrollIndex scroll index
     */
    void sendMouseScroll(int scrollIndex);

    /**
     * send mouse scroll event
     *
     * @param scrollIndex scroll index
     */
    void sendMouseScroll(int scrollIndex, IRTCResult rtcResult);

    /**
     * send shift key event
     *
     * @param down true for shift key down
     *             false for shift key up
     */
    void sendShiftKey(boolean down);

    /**
     * send shift key event
     *
     * @param down true for shift key down
     *             false for shift key up
     */
    void sendShiftKey(boolean down, IRTCResult rtcResult);

    /**
     * send keyboard event
     *
     * @param keyCode keycode
     * @param down    whether to press it
     */
    void sendKeyboardEvent(int keyCode, boolean down, IRTCResult rtcResult);

    /**
     * send gamepad connect event
     */
    void sendGamePadConnected();

    /**
     * send gamepad connect event
     */
    void sendGamePadConnected(com.tencent.tcgsdk.api.IRTCResult rtcResult);

    /**
     * send gamepad disconnect event
     */
    void sendGamePadDisconnected();

    /**
     * send gamepad disconnect event
     */
    void sendGamePadDisconnected(com.tencent.tcgsdk.api.IRTCResult rtcResult);

    /**
     * register remote desktop change listener
     *
     * @param listener callback
     */
    void registerRemoteDesktopChangeListener(IDesktopListener listener);

    /**
     * unregister remote desktop change listener
     *
     * @param listener callback
     */
    void unRegisterRemoteDesktopChangeListener(IDesktopListener listener);

    /**
     * register a game status listener
     *
     * @param listener game status callback
     */
    void registerGameStatusListener(IGameStatusListener listener);

    /**
     * Second form of game status listener, also given the packet, product and option ids; it is
     * registered apart from IGameStatusListener.
     */
    void registerGameStatusListener(IGameStatusListener2 listener);

    /**
     * unregister a game status listener
     *
     * @param listener game status callback
     */
    void unRegisterGameStatusListener(IGameStatusListener listener);

    /**
     * Removes only a listener added through the IGameStatusListener2 overload.
     */
    void unRegisterGameStatusListener(IGameStatusListener2 listener);

    /**
     * register game archive listener
     *
     * @param listener callback
     */
    void registerGameArchiveListener(IGameArchive.IArchiveListener listener);

    /**
     * unregister game archive listener
     *
     * @param listener callback
     */
    void unRegisterGameArchiveListener(IGameArchive.IArchiveListener listener);

    /**
     * send mult seq msg
     *
     * @param remoteRawEvents
     */
    void sendSeqRawEvents(JSONArray remoteRawEvents);

    /**
     * Register remote login helper listener.
     */
    void registerRemoteLoginHelperListener(IRemoteLoginHelperListener listener);

    /**
     * Unregister remote login helper listener
     */
    void unRegisterRemoteLoginHelperListener(IRemoteLoginHelperListener listener);

    /**
     * Register for remote input status notification.
     */
    void registerRemoteInputStatusListener(IRemoteInputStatusListener listener);

    /**
     * Unregister the remote input status notification
     */
    void unRegisterRemoteInputStatusListener(IRemoteInputStatusListener listener);

    /**
     * Auto login window intervention
     *
     * @param account
     * @param password password
     */
    void loginHelper(String account, String password, IRTCResult rtcResult);

    /**
     * Input box paste
     *
     * @param inputContent paste content
     */
    void pasteInputBox(String inputContent, IRTCResult rtcResult);

    /**
     * Reset remote capslock
     */
    void resetRemoteCapsLock(IRTCResult rtcResult);

    /**
     * Register for game process start listening
     */
    void registerGameProcessLaunchListener(IGameProcessLaunchListener listener);

    /**
     * Unregister the game process listener
     */
    void unRegisterGameProcessLaunchListener(IGameProcessLaunchListener listener);

    /**
     * Listen for the remote cursor to appear
     */
    void registerCursorBitmapListener(ICursorBitmapListener listener);

    /**
     * UnListen for remote cursor appearance
     */
    void unRegisterCursorBitmapListener(ICursorBitmapListener listener);

    /**
     * Game Restart
     */
    void gameRestart(IRTCResult rtcResult);

    /**
     * Listen for the remote cursor to hide or show
     */
    void registerCursorVisibilityChangeListener(IRemoteCursorVisibleListener listener);

    /**
     * UnListen for remote cursor hiding or show
     */
    void unRegisterCursorVisibilityChangeListener(IRemoteCursorVisibleListener listener);

    /**
     * Clear remote keys
     */
    void clearRemoteKeys(IRTCResult rtcResult);

    /**
     * HitInputBox listener, used to notify the foreground InputBox status
     */
    void registerHitInputBoxListener(IHitInputBoxListener listener);

    /**
     * HitInputBox listener, used to notify the foreground InputBox status
     */
    void registerHitInputBoxListener2(IHitInputBoxListener2 listener);

    /**
     * Unregister HitInputBox listener
     */
    void unRegisterHitInputListener2(IHitInputBoxListener2 listener);

    /**
     * Unregister HitInputBox listener
     */
    void unRegisterHitInputListener(IHitInputBoxListener listener);

    /**
     * Send to the server to check the current cursor icon, update the data to IRemoteCursorVisibleListener and ICursorBitmapListener
     */
    void checkCursorVisibility();

    /**
     * Send to the server to check the current cursor position; the data is updated to IRemoteCursorPosListener
     */
    void checkCursorPos(final IRemoteCursorPosListener listener);

    /**
     * Unregister cursor coordinate listener
     */
    void unRegisterRemoteCursorPosListener(IRemoteCursorPosListener listener);

    /**
     * Get Chinese IME switching status
     */
    void getInputMethodStat(IInputMethodCallback callback);

    /**
     * Get Auto Login Window status
     */
    void getLoginWindowStat(IAutoLoginWindowStatCallback cb);

    /**
     * Sets the cursor style and reports the outcome to rtcResult.
     */
    void setCursorStyle(CursorStyle cursorStyle, IRTCResult rtcResult);

    /**
     * Send raw event
     *
     * @param rawEvent arbitrary event
     * @param rtcResult
     */
    void sendRawEvent(String rawEvent, IRTCResult rtcResult);

    /**
     * Send raw event
     *
     * @param rawEvent arbitrary event
     */
    void sendRawEvent(String rawEvent);

    /**
     * Switches rendering to the renderer of the given GameView.
     */
    void replaceRenderer(GameView gameView);

    /**
     * Returns the multiplayer interface for this session.
     */
    IMultiPlayer supportMultiPlayer();


    /**
     * Result of getLoginWindowStat; the window state comes through onLoginWindowStat, beside the
     * usual success, failure and timeout calls.
     */
    interface IAutoLoginWindowStatCallback extends IRTCResult {
        @Override
        void onFailed(String msg);

        void onLoginWindowStat(boolean status);

        @Override
        void onSuccess();
    }

    /**
     * Result of getInputMethodStat; the IME switching state comes through onInputmethod.
     */
    interface IInputMethodCallback extends IRTCResult {
        @Override
        void onFailed(String msg);

        void onInputmethod(boolean status);

        @Override
        void onSuccess();
    }

    /**
     * Nested alias of the top-level IRTCResult so that callers can write ITcgSdk.IRTCResult; it
     * adds no methods, so any top-level implementation fits once it declares this type.
     */
    interface IRTCResult extends com.tencent.tcgsdk.api.IRTCResult {

    }
}
