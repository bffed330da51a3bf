/*
 * Turns caller input (keys, mouse buttons, moves, scrolls, gamepad state, paste, caps-lock and
 * cursor settings) into small JSON commands and sends them to the remote side, most of them with
 * an acknowledgement callback. Replies and unsolicited remote events (desktop rectangle, cursor
 * images and visibility, archives, game status, auto-login, input ability) reach the
 * PcEventListener methods through the PcDataHandler set up in the constructor. Those methods
 * usually post to the main looper, check isStopped, then notify a copy of the matching listener
 * list. Shared state includes the last desktop rectangle, cursor-visibility sequence and change
 * tracking, and a cursor bitmap cache keyed by image key. A login helper is built lazily from the
 * server session config, and a debug cursor dumper may be created on start; stop quits the dumper
 * and drops the cached helpers.
 */
package com.tencent.tcgsdk.api;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.core.CursorDumper;
import com.tencent.tcgsdk.core.DataChannelMessageHandler;
import com.tencent.tcgsdk.core.DelayedDispatchTask;
import com.tencent.tcgsdk.core.KeyCodeMap;
import com.tencent.tcgsdk.core.MultiPlayerImpl;
import com.tencent.tcgsdk.core.PcDataHandler;
import com.tencent.tcgsdk.core.RemoteEventBuilder;
import com.tencent.tcgsdk.api.multiplayer.IMultiPlayer;
import com.tencent.tcgsdk.bean.CapsLockAckCmd;
import com.tencent.tcgsdk.bean.CapsLockResp;
import com.tencent.tcgsdk.bean.CursorAck;
import com.tencent.tcgsdk.bean.CursorNack;
import com.tencent.tcgsdk.bean.RemoteEvent;
import com.tencent.tcgsdk.bean.ServerSession;
import com.tencent.tcgsdk.bean.WinPos;
import com.tencent.tcgsdk.util.BitmapUtil;
import com.tencent.tcgsdk.util.StringUtil;
import com.tencent.tcgsdk.util.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TCGSDK操作入口接口。
 */
public class TcgSdk2 extends TcgSdkImpl implements PcDataHandler.PcEventListener, ITcgSdk {
	public static final String TAG = "[TcgSdk]";

	/**
	 * One Gson instance handles every object payload here: it serializes CapsLockAckCmd, CursorAck
	 * and CursorNack, and parses CapsLockResp and WinPos replies.
	 */
	private final Gson mGson = new Gson();

	/**
	 * Each register method adds a listener only if it is absent, so a listener appears at most
	 * once per list. Every dispatch loop iterates over a new ArrayList copy, so a callback can
	 * unregister itself while being notified.
	 */
	private final List<IRemoteCursorVisibleListener>     mCursorVisibilityChangeListeners = new ArrayList<>();
	private final List<IRemoteCursorPosListener>         mCursorPosListeners             = new ArrayList<>();
	private final List<IHitInputBoxListener>             mHitInputBoxListeners           = new ArrayList<>();
	private final List<IHitInputBoxListener2>            mHitInputBoxListener2s          = new ArrayList<>();
	private final List<ICursorBitmapListener>            mGetCursorBitmapListeners       = new ArrayList<>();
	private final List<IDesktopListener>                 mDesktopListeners               = new ArrayList<>();
	private final List<IGameArchive.IArchiveListener>    mGameArchiveListeners           = new ArrayList<>();
	private final List<IGameProcessLaunchListener>       mGameProcessLaunchListeners     = new ArrayList<>();
	private final List<IGameStatusListener>              mGameStatusListeners            = new ArrayList<>();
	private final List<IGameStatusListener2>             mGameStatusListeners2           = new ArrayList<>();
	private final List<IRemoteLoginHelperListener>       mRemoteLoginHelperListener      = new ArrayList<>();
	private final List<IRemoteInputStatusListener>       mRemoteInputStatusListener      = new ArrayList<>();

	/**
	 * Together with the next field, this makes the first cursor state always reach listeners,
	 * while later states reach them only when showing differs from this value.
	 */
	private boolean mLastCursorState;
	private boolean mIsGotFirstCursorState = false;

	/**
	 * Key of the cursor image last handed to bitmap listeners. It is set back to null after a nack
	 * so that the resent image for the same key is not skipped.
	 */
	private String mLastShownImgKey;
	/**
	 * Created only when the debug system property is "true" (see dumpCursorIfNeeded). It receives
	 * every cursor bitmap sent to listeners, and stop quits its thread.
	 */
	private CursorDumper     mCursorDumper;
	/**
	 * Lazily created by supportMultiPlayer and then reused until stop clears it.
	 */
	private MultiPlayerImpl  mMultiPlayer;
	/**
	 * Built on first use from the server session's login-helper config and cached. stop clears it
	 * so the next session rebuilds it.
	 */
	private RemoteEventBuilder mLoginHelper;

	/**
	 * Last reported desktop rectangle. Desktop listeners fire only when one of the four values
	 * changes. Because all four start at zero, a first report of 0,0,0,0 notifies nobody.
	 */
	private int mDesktopLeft;
	private int mDesktopTop;
	private int mDesktopWidth;
	private int mDesktopHeight;

	/**
	 * 最近一次处理过的光标状态序号。
	 */
	private long mCurrentCursorStateNo = 0;

	/**
	 * 光标图片缓存，key为imgKey。
	 */
	private HashMap<String, Bitmap> mCursors = new HashMap<>();

	/**
	 * createWebRtcClient(builder) runs before the superclass constructor receives its result. The
	 * PcDataHandler created with this is what routes incoming data-channel events to the
	 * onDesktop, onCursorImg, onGameStatus and other callbacks below.
	 */
	private TcgSdk2(Builder builder) {
		super(builder, createWebRtcClient(builder));
		setDataChannelHandler(new PcDataHandler(this));
		registerTcgListener(builder.lifeCycleCallback);
	}



	//////////////////////////////////////// 对外方法 ////////////////////////////////////////////////



	/**
	 * 注册游戏自动登录状态监听。
	 *
	 * @param listener 游戏自动登录状态监听
	 */
	@Override
	public void registerRemoteLoginHelperListener(final IRemoteLoginHelperListener listener) {
		// Registration ignores duplicates (checked with List.contains, so by equals).
		if (!mRemoteLoginHelperListener.contains(listener)) {
			mRemoteLoginHelperListener.add(listener);
		}
	}



	/**
	 * 反注册自动登录状态监听。
	 *
	 * @param listener 已经注册的游戏自动登录状态监听
	 */
	@Override
	public void unRegisterRemoteLoginHelperListener(final IRemoteLoginHelperListener listener) {
		// Removing a listener that was never registered is a no-op.
		mRemoteLoginHelperListener.remove(listener);
	}



	/**
	 * 获取远端输入法状态（大写锁定）。
	 *
	 * @param listener 远端输入法状态的回调。
	 */
	@Override
	public void getInputMethodStat(final IInputMethodCallback listener) {
		// Sends a CapsLockAckCmd serialized by Gson and waits for the reply via ackSend2. The
		// reply is parsed on the callback's thread, and only delivery moves to the main looper,
		// where it is dropped if the SDK stopped meanwhile. onSuccess is always called before
		// onInputmethod.
		final CapsLockAckCmd capsLockAckCmd = new CapsLockAckCmd();
		ackSend2("get input method stat.", mGson.toJson(capsLockAckCmd), new DataChannelMessageHandler.TimeoutCallback() {
			@Override
			public void onResponse(String result, String param) {
				TLog.d(TAG, "get input method stat:" + result);
				final CapsLockResp capslock = mGson.fromJson(result, CapsLockResp.class);
				runInMainLooper(new Runnable() {
					@Override
					public void run() {
						if (isStopped()) {
							return;
						}
						if (listener == null) {
							return;
						}
						listener.onSuccess();
						listener.onInputmethod(capslock.isCapsLock());
					}
				});
			}



			@Override
			public void onTimeout() {
				TLog.w(TAG, "get input method stat timeout");
				notifyCbTimeout(listener);
			}
		});
	}



	/**
	 * 获取自动登陆窗口Rect信息。找到登陆窗口。
	 */
	@Override
	public void getLoginWindowStat(final IAutoLoginWindowStatCallback listener) {
		// When stopped, this returns without calling the listener at all, unlike the not-ready
		// case just below, which reports a failure.
		if (isStopped()) {
			TLog.d(TAG, "sdk is stopped.");
			return;
		}
		final RemoteEventBuilder loginHelper = getLoginHelper();
		if (loginHelper == null) {
			notifyCbFailure(listener, "login helper config is not ready.");
			return;
		}
		// The request body is the window-position query produced by the login helper built from
		// the session's config.
		ackSend2("get auto login win stat.", loginHelper.getWindowPosJson(), new DataChannelMessageHandler.TimeoutCallback() {
			@Override
			public void onResponse(String result, String param) {
				TLog.i(TAG, "get auto login win stat ok");
				TLog.d(TAG, "get auto login win stat:" + result);
				final WinPos winPos = mGson.fromJson(result, WinPos.class);
				runInMainLooper(new Runnable() {
					@Override
					public void run() {
						if (isStopped()) {
							return;
						}
						if (listener == null) {
							return;
						}
						listener.onSuccess();
						// Only found == 1 is reported as true; any other value, including a
						// missing field parsed as 0, is reported as false.
						listener.onLoginWindowStat(winPos.found == 1);
					}
				});
			}



			@Override
			public void onTimeout() {
				TLog.w(TAG, "get auto login win stat timeout");
				notifyCbTimeout(listener);
			}
		});
	}



	@Override
	public void onPeerConnected() {
		// Registers the shared cursor_state parser as a general response callback, so visibility
		// pushes from the remote side go through the same sequence and change filtering as
		// checkCursorVisibility replies.
		if (!isStopped()) {
			mSdkInternal.addResponseCallback(mCursorVisibilityListener);
		}
	}




	/**
	 * 注册光标bitmap监听。
	 *
	 * @param listener 注册的光标bitmap监听
	 */
	@Override
	public void registerCursorBitmapListener(final ICursorBitmapListener listener) {
		if (!mGetCursorBitmapListeners.contains(listener)) {
			mGetCursorBitmapListeners.add(listener);
		}
	}



	@Override
	public void registerCursorVisibilityChangeListener(final IRemoteCursorVisibleListener l) {
		if (!mCursorVisibilityChangeListeners.contains(l)) {
			mCursorVisibilityChangeListeners.add(l);
		}
	}



	/**
	 * 注册输入框位置监听。
	 *
	 * @param l 注册的输入框状态监听
	 */
	@Override
	public void registerHitInputBoxListener(final IHitInputBoxListener l) {
		if (!mHitInputBoxListeners.contains(l)) {
			mHitInputBoxListeners.add(l);
		}
	}



	/**
	 * 注册输入框位置监听。
	 *
	 * @param l 注册的输入框状态监听
	 */
	@Override
	public void registerHitInputBoxListener2(final IHitInputBoxListener2 l) {
		if (!mHitInputBoxListener2s.contains(l)) {
			mHitInputBoxListener2s.add(l);
		}
	}



	/**
	 * 注册远程桌面变化监听。
	 *
	 * @param l 注册的远程桌面变化监听
	 */
	@Override
	public void registerRemoteDesktopChangeListener(final IDesktopListener l) {
		if (!mDesktopListeners.contains(l)) {
			mDesktopListeners.add(l);
		}
	}


	@Override
	public void registerRemoteInputStatusListener(final IRemoteInputStatusListener l) {
		if (!mRemoteInputStatusListener.contains(l)) {
			mRemoteInputStatusListener.add(l);
		}
	}



	/**
	 * 注册游戏存档监听。
	 *
	 * @param l 注册的游戏存档监听
	 */
	@Override
	public void registerGameArchiveListener(final IGameArchive.IArchiveListener l) {
		if (!mGameArchiveListeners.contains(l)) {
			mGameArchiveListeners.add(l);
		}
	}



	/**
	 * 注册游戏状态监听。
	 *
	 * @param l 注册的游戏状态监听
	 */
	@Override
	public void registerGameStatusListener(final IGameStatusListener l) {
		if (!mGameStatusListeners.contains(l)) {
			mGameStatusListeners.add(l);
		}
	}



	/**
	 * 注册游戏状态监听。
	 *
	 * @param l 注册的游戏状态监听
	 */
	@Override
	public void registerGameStatusListener(final IGameStatusListener2 l) {
		if (!mGameStatusListeners2.contains(l)) {
			mGameStatusListeners2.add(l);
		}
	}



	/**
	 * 注册游戏启动进度监听。
	 *
	 * @param l 注册的游戏启动进度监听
	 */
	@Override
	public void registerGameProcessLaunchListener(final IGameProcessLaunchListener l) {
		if (!mGameProcessLaunchListeners.contains(l)) {
			mGameProcessLaunchListeners.add(l);
		}
	}




	/**
	 * 退出SDK。
	 */
	@Override
	public void stop() {
		// The superclass is stopped first, then local helpers are released. The dumper's handler
		// thread is quit so it does not outlive the session.
		super.stop();
		if (mCursorDumper != null) {
			mCursorDumper.dumperThread.quit();
			mCursorDumper = null;
		}
		mMultiPlayer = null;
		// The login helper is built again from the next session's config.
		mLoginHelper = null;
	}



	@Override
	public void start(ServerSession session) {
		// The cursor dumper is set up only after the session has started. The string overload
		// below does the same.
		super.start(session);
		dumpCursorIfNeeded();
	}



	@Override
	public void start(String serverSession) {
		super.start(serverSession);
		dumpCursorIfNeeded();
	}



	@Override
	public void replaceRenderer(GameView view) {
		// Passing a null view is allowed and clears the renderer by handing null to the internal
		// SDK.
		if (isStopped()) {
			TLog.d(TAG, "sdk is stopped, cannot replaceRenderer");
			return;
		}
		mSdkInternal.setRenderer(view == null ? null : view.getViewRenderer());
	}



	/**
	 * 模拟DOM事件中的KeyDown/KeyUp键盘事件euKey示例：
	 * <pre>
	 *      case DOM_VK_RETURN: return 0x0D; \/\/ Return(Enter) key
	 *      case DOM_VK_ESCAPE: return 0x1B;    \/\/ Escape key
	 * </pre>
	 */
	@Override
	public void sendKeyboardEvent(int keyCode, boolean down, IRTCResult cb) {
		// Builds a JSON object with type "keyboard", the numeric key and the down flag. For
		// example, Enter pressed gives key 13 and down true, and it goes through the acked
		// raw-event path. A JSON error is only logged, and the callback is never invoked in that
		// case.
		TLog.i(TAG, "keyboard key: " + keyCode + " " + down);
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "keyboard");
			sendObj.put("key", keyCode);
			sendObj.put("down", down);
			sendRawEvent(sendObj.toString(), cb);
		} catch (Exception e) {
			TLog.e(TAG, "sendKeyboardEvent->" + e.getMessage());
		}
	}



	/**
	 * 仿真Raw输入实现:鼠标的左键事件。
	 * <p>
	 * down true发送press，false发送release。
	 *
	 * @param down true发送press，false发送release。
	 */
	@Override
	public void sendMouseLeft(boolean down) {
		// Convenience overload that sends without an ack callback. The other single-argument
		// mouse, shift and scroll methods follow the same pattern.
		sendMouseLeft(down, null);
	}



	/**
	 * 仿真Raw输入实现:鼠标的左键事件。
	 * <p>
	 *
	 * @param down     true发送press，false发送release。
	 * @param callback 用于判断是否ack成功的回调。
	 *
	 * @see #sendMouseLeft(boolean)
	 */
	@Override
	public void sendMouseLeft(boolean down, IRTCResult callback) {
		// A release (down false) matters beyond the click: its reply carries hit_input and
		// enable_auto_login, which doSendRawEvent turns into input-box notifications.
		TLog.i(TAG, "send mouse left:" + down);
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "mouseleft");
			sendObj.put("down", down);
			sendRawEvent(sendObj.toString(), callback);
		} catch (Exception e) {
			TLog.e(TAG, "mouseDown->" + e.getMessage());
		}
	}



	/**
	 * 仿真Raw输入实现:鼠标的中键事件。
	 * <p>
	 * down true发送press，false发送release。
	 *
	 * @param down true发送press，false发送release。
	 */
	@Override
	public void sendMouseMiddle(boolean down) {
		sendMouseMiddle(down, null);
	}



	/**
	 * 仿真Raw输入实现:鼠标的中键事件。
	 * <p>
	 *
	 * @param down     true发送press，false发送release。
	 * @param callback 用于判断是否ack成功的回调。
	 *
	 * @see #sendMouseMiddle(boolean)
	 */
	@Override
	public void sendMouseMiddle(boolean down, IRTCResult callback) {
		TLog.i(TAG, "send mouse middle:" + down);
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "mousemiddle");
			sendObj.put("down", down);
			sendRawEvent(sendObj.toString(), callback);
		} catch (Exception e) {
			TLog.e(TAG, "mousemiddle->" + e.getMessage());
		}
	}



	/**
	 * 仿真Raw输入实现:鼠标的右键事件。
	 * <p>
	 * down true发送press，false发送release。
	 *
	 * @param down true发送press，false发送release。
	 */
	@Override
	public void sendMouseRight(boolean down) {
		sendMouseRight(down, null);
	}



	/**
	 * 仿真Raw输入实现:鼠标的右键事件。
	 *
	 * @param down     true发送press，false发送release。
	 * @param callback 用于判断是否ack成功的回调。
	 *
	 * @see #sendMouseRight(boolean)
	 */
	@Override
	public void sendMouseRight(boolean down, IRTCResult callback) {
		TLog.i(TAG, "send mouse right:" + down);
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "mouseright");
			sendObj.put("down", down);
			sendRawEvent(sendObj.toString(), callback);
		} catch (Exception e) {
			TLog.e(TAG, "mouseDown->" + e.getMessage());
		}
	}



	/**
	 * 鼠标相对移动。
	 *
	 * @param deltaX x方向的偏移量
	 * @param deltaY y方向的偏移量
	 */
	@Override
	public void mouseDeltaMove(int deltaX, int deltaY) {
		// Relative moves go through sendKmEvents rather than the acked raw-event path, so no
		// callback or reply handling is involved. If JSON building fails, an empty string is
		// passed on instead.
		String event;
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "mousedeltamove");
			sendObj.put("x", deltaX);
			sendObj.put("y", deltaY);
			event = sendObj.toString();
		} catch (Exception e) {
			TLog.e(TAG, "setRemoteCursorStyle->" + e.getMessage());
			event = "";
		}
		TLog.v(TAG, "mouse delta move deltaX:" + deltaX + ",deltaY:" + deltaY);
		sendKmEvents(event);
	}



	/**
	 * 鼠标移动到指定位置。
	 *
	 * @param x 目标x坐标
	 * @param y 目标y坐标
	 */
	@Override
	public void mouseMove(int x, int y) {
		// Absolute move, sent the same unacknowledged way as mouseDeltaMove, with x and y taken as
		// given.
		String event;
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "mousemove");
			sendObj.put("x", x);
			sendObj.put("y", y);
			event = sendObj.toString();
		} catch (Exception e) {
			TLog.e(TAG, "mouse move:" + e.getMessage());
			event = "";
		}
		TLog.v(TAG, "mouse move x:" + x + " y:" + y);
		sendKmEvents(event);
	}



	@Override
	public IMultiPlayer supportMultiPlayer() {
		// Returns the cached instance if one exists. Otherwise it creates one bound to the
		// internal SDK and this object's handler. The RECORD_AUDIO check only logs whether the
		// permission is held; it neither requests it nor changes the result.
		if (mMultiPlayer != null) {
			return mMultiPlayer;
		}
		mMultiPlayer = new MultiPlayerImpl(mSdkInternal);
		mMultiPlayer.handler = mHandler;
		boolean isPermissionGot = SystemUtil.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
		TLog.i(true, TAG, "" + (isPermissionGot ? "Got" : "Do not Got") + " Record Audio Permission.");
		return mMultiPlayer;
	}



	/**
	 * 模拟DOM事件中的KeyDown/KeyUp键盘事件，发送向目标应用的前台焦点。
	 *
	 * @param shiftDown true发送press，false发送release。
	 */
	@Override
	public void sendShiftKey(boolean shiftDown) {
		sendShiftKey(shiftDown, null);
	}



	/**
	 * 模拟DOM事件中的KeyDown/KeyUp键盘事件，发送向目标应用的前台焦点。
	 * <p>
	 *
	 * @param shiftDown true发送press，false发送release。
	 * @param callback  用于判断是否ack成功的回调。
	 *
	 * @see #sendShiftKey(boolean)
	 */
	@Override
	public void sendShiftKey(boolean shiftDown, IRTCResult callback) {
		TLog.i(TAG, "send shift key:" + shiftDown);
		// 16 为 Shift 键的键码
		sendKeyboardEvent(16, shiftDown, callback);
	}



	/**
	 * 仿真Raw输入实现:鼠标滚轮滚动操作，值的绝对值越大，滚动速度越快。
	 * <p>
	 *
	 * @param delta 正负值限定鼠标滚动方向，值的绝对值越大，滚动速度越快。
	 */
	@Override
	public void sendMouseScroll(int delta) {
		sendMouseScroll(delta, null);
	}



	/**
	 * 仿真Raw输入实现:鼠标滚轮滚动操作，值的绝对值越大，滚动速度越快。
	 * <p>
	 *
	 * @param delta    正负值限定鼠标滚动方向，值的绝对值越大，滚动速度越快。
	 * @param callback 用于判断是否ack成功的回调。
	 *
	 * @see #sendMouseScroll(int)
	 */
	@Override
	public void sendMouseScroll(int delta, IRTCResult callback) {
		// The sign of delta chooses the scroll direction and its magnitude the speed; the value is
		// sent unchanged.
		try {
			TLog.i(TAG, "send mouse scroll:" + delta);
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "mousescroll");
			sendObj.put("delta", delta);
			sendRawEvent(sendObj.toString(), callback);
		} catch (Exception e) {
			TLog.e(TAG, "mouseDown->" + e.getMessage());
		}
	}



	/**
	 * 调用游戏的重启方法
	 */
	@Override
	public void gameRestart(IRTCResult cb) {
		// Uses ackSend with the caller's callback directly, so the reply is not inspected the way
		// doSendRawEvent inspects mouse clicks.
		TLog.i(TAG, "restart game");
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "game_op");
			sendObj.put("op", "restart");
			ackSend("restart game", sendObj.toString(), cb);
		} catch (Exception e) {
			TLog.e(TAG, "gameRestart->" + e.getMessage());
		}
	}



	/**
	 * 清除远端按键状态。
	 */
	@Override
	public void clearRemoteKeys(IRTCResult cb) {
		// Sends a keys_clean command so the remote side drops any keys it still holds as pressed.
		TLog.i(TAG, "clera remote key");
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "keys_clean");
			ackSend("clear remote keys", sendObj.toString(), cb);
		} catch (Exception e) {
			TLog.e(TAG, "clearRemoteKeys->" + e.getMessage());
		}
	}



	@Override
	public void sendGamePadConnected() {
		sendGamePadConnected(null);
	}



	@Override
	public void sendGamePadConnected(com.tencent.tcgsdk.api.IRTCResult callback) {
		// Gamepad connect and disconnect are plain acked commands with no payload besides the
		// type.
		try {
			TLog.i(true, TAG, "send GamePad connect.");
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "gamepadconnect");
			ackSend("gamepad connected", sendObj.toString(), callback);
		} catch (Exception e) {
			TLog.e(TAG, "gamepadconnect raise exception: " + e.getMessage());
		}
	}



	@Override
	public void sendGamePadDisconnected() {
		sendGamePadDisconnected(null);
	}



	@Override
	public void sendGamePadDisconnected(com.tencent.tcgsdk.api.IRTCResult callback) {
		try {
			TLog.i(true, TAG, "send GamePad disconnect.");
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "gamepaddisconnect");
			ackSend("gamepad disconnected", sendObj.toString(), callback);
		} catch (Exception e) {
			TLog.e(TAG, "gamepaddisconnect raise exception: " + e.getMessage());
		}
	}



	/**
	 * 发送Raw事件到PC适配端。
	 *
	 * @param jsonStr json字符串。
	 *
	 * @see #sendRawEvent(String, IRTCResult)
	 */
	@Override
	public void sendRawEvent(String jsonStr) {
		sendRawEvent(jsonStr, null);
	}



	/**
	 * 发送Raw事件到PC适配端,回调IRTCResult为业务回调。
	 *
	 * @param jsonStr  json字符串。
	 * @param callback 用于判断是否ack成功的回调。
	 *
	 * @see #sendRawEvent(String)
	 * @see #sendSeqRawEvents(JSONArray)
	 */
	@Override
	public void sendRawEvent(String jsonStr, IRTCResult callback) {
		// All public raw-event sends funnel into doSendRawEvent, which owns the stopped check and
		// the reply parsing.
		doSendRawEvent(jsonStr, callback);
	}



	@Override
	public void setCursorStyle(CursorStyle style, IRTCResult callback) {
		// A null style makes style.toString() throw; the broad catch logs it, and nothing is sent
		// or reported to the callback.
		TLog.i(TAG, "set cursor style:" + style);
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "set_pointer_style");
			sendObj.put("style", style.toString());
			doSendRawEvent(sendObj.toString(), callback);
		} catch (Exception e) {
			TLog.e(TAG, "setRemoteCursorStyle->" + e.getCause());
		}
	}



	@Override
	public void setRemoteCursorType(int type) {
		setRemoteCursorType(type, null);
	}



	/**
	 * 设置远端光标类型，取值范围为 0~2。
	 */
	@Override
	public void setRemoteCursorType(int type, IRTCResult callback) {
		// Only 0, 1 and 2 are accepted as the "show" value. For example, type 3 is logged as
		// invalid, nothing is sent, and the callback is never called.
		if (type >= 0 && type <= 2) {
			try {
				JSONObject sendObj = new JSONObject();
				sendObj.put("type", "set_cursor");
				sendObj.put("show", type);
				doSendRawEvent(sendObj.toString(), callback);
			} catch (Exception e) {
				TLog.e(TAG, "setRemoteCursorStyle->" + e.getCause());
			}
		} else {
			TLog.e(TAG, "invalid param " + type + " for set remote cursor Type");
		}
	}



	@Override
	protected void clearListeners() {
		// The superclass listeners are cleared first, then all twelve lists declared in this
		// class.
		super.clearListeners();
		this.mCursorVisibilityChangeListeners.clear();
		this.mCursorPosListeners.clear();
		this.mHitInputBoxListeners.clear();
		this.mHitInputBoxListener2s.clear();
		this.mGetCursorBitmapListeners.clear();
		this.mDesktopListeners.clear();
		this.mRemoteLoginHelperListener.clear();
		this.mGameArchiveListeners.clear();
		this.mGameProcessLaunchListeners.clear();
		this.mGameStatusListeners2.clear();
		this.mGameStatusListeners.clear();
		this.mRemoteInputStatusListener.clear();
	}



	/**
	 * Intentionally empty hook; this class takes nothing from the parsed session at that point.
	 */
	@Override
	public void onServerSessionParsed() {
	}



	/**
	 * The two listener kinds differ. IHitInputBoxListener is told only when the click hit an input
	 * box, while IHitInputBoxListener2 is told on every release with both flags. Each kind gets
	 * its own main-looper post, and the emptiness checks happen on the calling thread.
	 */
	protected void onInputStatus(final boolean isInput, final boolean enableLoginHelper) {
		if (isInput && !mHitInputBoxListeners.isEmpty()) {
			runInMainLooper(new Runnable() {
				@Override
				public void run() {
					if (isStopped()) {
						return;
					}
					for (IHitInputBoxListener l : new ArrayList<>(mHitInputBoxListeners)) {
						l.onInputBox();
					}
				}
			});
		}

		if (!mHitInputBoxListener2s.isEmpty()) {
			runInMainLooper(new Runnable() {
				@Override
				public void run() {
					if (isStopped()) {
						return;
					}
					for (IHitInputBoxListener2 l : new ArrayList<>(mHitInputBoxListener2s)) {
						l.onInputBox(isInput, enableLoginHelper);
					}
				}
			});
		}
	}




	/**
	 * timeTag is only logged; listeners receive just the showing flag.
	 */
	private void doNotifyVisibility(boolean showing, long timeTag) {
		TLog.i(true, TAG, "cursor show:" + showing + " millisecond:" + timeTag);
		for (IRemoteCursorVisibleListener l : new ArrayList<>(mCursorVisibilityChangeListeners)) {
			l.onCursorVisibility(showing);
		}
	}



	/**
	 * Raw events use userAckSend. The reply is inspected only for a mouseleft command whose sent
	 * parameters have down false, i.e. a left-button release.
	 */
	private void doSendRawEvent(final String tdrJson, final IRTCResult callback) {
		if (isStopped()) {
			TLog.d(TAG, "sdk is stopped, cannot doSendRawEvent");
			return;
		}
		userAckSend("send raw event:" + tdrJson, tdrJson, new DataChannelMessageHandler.TimeoutCallback() {
			@Override
			public void onResponse(String result, String param) {
				TLog.d(TAG, "send raw event ok result:" + result);
				// Example: the release {"type":"mouseleft","down":false} gets the reply
				// {"type":"mouseleft","hit_input":true} and leads to onInputStatus(true, false),
				// because enable_auto_login is absent. If hit_input is missing, JSONException is
				// logged.
				try {
					JSONObject jsonCb = new JSONObject(result);
					if (jsonCb.has("type") && jsonCb.getString("type").equals("mouseleft")) {
						JSONObject paramObj = new JSONObject(param);
						if (!paramObj.getBoolean("down")) {
							boolean hitInput = jsonCb.getBoolean("hit_input");
							boolean enableLoginHelper = jsonCb.has("enable_auto_login") && jsonCb.getBoolean("enable_auto_login");
							TLog.d(TAG, "click up, hit input " + hitInput + " support login helper:" + enableLoginHelper);
							onInputStatus(hitInput, enableLoginHelper);
						}
					}
				} catch (JSONException e) {
					TLog.e(TAG, "error parse raw events:" + e.getMessage() + " result:" + result + " param:" + param);
				}
				// Success is reported after the try block, so the callback hears success even when
				// the reply could not be parsed.
				notifyCbSuccess(callback);
			}



			@Override
			public void onTimeout() {
				TLog.w(TAG, "send raw events:" + tdrJson + " timeout.");
				notifyCbTimeout(callback);
			}
		});
	}



	/**
	 * Listener emptiness is checked when the event arrives. If the list is empty then, the event
	 * is dropped, even if a listener registers before the main looper would have run.
	 */
	@Override
	public void onArchiveLoaded(final int status, final String userId, final String gameId, final String name, final String url, final String saveType, final String categoryId, final long archiveSize, final long loadedSize) {
		TLog.d(TAG, "archive loaded " + status + " " + userId + " " + gameId + " " + name + " " + url + " " + saveType + " " + categoryId + " " + archiveSize + " " + loadedSize);
		if (!mGameArchiveListeners.isEmpty()) {
			runInMainLooper(new Runnable() {
				@Override
				public void run() {
					if (isStopped()) {
						return;
					}
					for (IGameArchive.IArchiveListener listener : new ArrayList<>(mGameArchiveListeners)) {
						listener.onLoadGameArchive(status, userId, gameId, name, url, saveType, categoryId, archiveSize, loadedSize);
					}
				}
			});
		}
	}



	@Override
	public void onArchiveSaved(final int status, final String userId, final String gameId, final String name, final String md5, final String saveType, final String categoryId, final long archiveSize, final long savedSize) {
		TLog.d(TAG, "archive saved " + status + " " + userId + " " + gameId + " " + name + " " + md5 + " " + saveType + " " + categoryId + " " + archiveSize + " " + savedSize);
		if (!mGameArchiveListeners.isEmpty()) {
			runInMainLooper(new Runnable() {
				@Override
				public void run() {
					if (isStopped()) {
						return;
					}
					for (IGameArchive.IArchiveListener listener : new ArrayList<>(mGameArchiveListeners)) {
						listener.onSaveGameArchive(status, userId, gameId, name, md5, saveType, categoryId, archiveSize, savedSize);
					}
				}
			});
		}
	}



	/**
	 * Note the argument order change: listeners receive userId, gameId and then status.
	 */
	@Override
	public void onAutoLogin(final int status, final String userId, final String gameId) {
		TLog.d(TAG, "on Remote auto login " + status + " " + userId + " " + gameId + " ");
		if (!mRemoteLoginHelperListener.isEmpty()) {
			runInMainLooper(new Runnable() {
				@Override
				public void run() {
					if (isStopped()) {
						return;
					}
					for (IRemoteLoginHelperListener listener : new ArrayList<>(mRemoteLoginHelperListener)) {
						listener.onAutoLogin(userId, gameId, status);
					}
				}
			});
		}
	}



	@Override
	public void onCursorImg(final int seq, final String imgData, final int hotspotX, final int hotspotY, final String imgKey) {
		// All cursor image handling is posted to the main looper, so mCursors and mLastShownImgKey
		// are read and written only from that thread.
		runInMainLooper(new Runnable() {
			@Override
			public void run() {
				doCursorImg(seq, imgData, hotspotX, hotspotY, imgKey);
			}
		});
	}



	@Override
	public void onDesktop(final int left, final int top, final int width, final int height, final boolean cursorShowing, final long cursorStatusNo, int orientation, String cpu, String gpu) {
		// CPU and GPU info are stored on the calling thread before the post. Everything else,
		// including connection state and listener calls, happens on the main looper.
		TLog.v(TAG, "desktop [" + left + "," + top + "," + width + "," + height + "]cursor is " + (cursorShowing ? "showing" : "gone") + " \norientation:" + orientation + " cpu:" + cpu + " gpu:" + gpu);
		if (isStopped()) {
			return;
		}
		mSdkInternal.setCpuGpuInfo(cpu, gpu);
		runInMainLooper(new Runnable() {
			@Override
			public void run() {
				if (isStopped()) {
					TLog.d(TAG, "sdk is stopped.");
					return;
				}
				// The first desktop report while still connecting marks the session as connected
				// and raises onConnectionSuccess exactly once, because onConnectionReady ends the
				// connecting state.
				if (mSdkInternal.isDisconnected()) {
					mSdkInternal.onConnectionReady();
					if (!mTcgListeners.isEmpty()) {
						for (ITcgListener connectListener : new ArrayList<>(mTcgListeners)) {
							connectListener.onConnectionSuccess();
						}
					}
				}
				// Desktop listeners get cursorShowing only as part of a rectangle change. Cursor
				// visibility is always passed separately to notifyVisibility, with cursorStatusNo
				// as its sequence number.
				if (mDesktopLeft != left || mDesktopTop != top || mDesktopWidth != width || mDesktopHeight != height) {
					mDesktopLeft = left;
					mDesktopTop = top;
					mDesktopWidth = width;
					mDesktopHeight = height;
					if (!mDesktopListeners.isEmpty()) {
						for (IDesktopListener listener : new ArrayList<>(mDesktopListeners)) {
							listener.onDesktop(left, top, width, height, cursorShowing);
						}
					}
				}
				notifyVisibility(cursorShowing, cursorStatusNo);
			}
		});
	}



	@Override
	public void onInputAbilityChange(final String status) {
		// Listeners get true only for the exact string "disabled". "enabled", any other value, or
		// null gives false.
		TLog.i(TAG, "on input ability change: " + status);
		if (!mRemoteInputStatusListener.isEmpty()) {
			runInMainLooper(new Runnable() {
				@Override
				public void run() {
					if (isStopped()) {
						return;
					}
					for (IRemoteInputStatusListener listener : new ArrayList<>(mRemoteInputStatusListener)) {
						listener.onInputAbility("disabled".equals(status));
					}
				}
			});
		}
	}



	/**
	 * 取消注册游戏启动监听
	 */
	@Override
	public void unRegisterGameProcessLaunchListener(IGameProcessLaunchListener listener) {
		// Unregister methods below simply remove from their list and are no-ops for unknown
		// listeners.
		mGameProcessLaunchListeners.remove(listener);
	}



	@Override
	public void unRegisterGameArchiveListener(IGameArchive.IArchiveListener listener) {
		mGameArchiveListeners.remove(listener);
	}



	@Override
	public void onGameStatus(final String userId, final String gameId, final String appId, final String requestId, final int status) {
		// For IGameStatusListener, status 0 means launch success and 1 launch failure. Any other
		// status reaches only IGameStatusListener2, which gets the raw value. appId is logged but
		// not passed to either listener type.
		TLog.i(TAG, "game status:" + status + ",userID:" + userId + ",gameID:" + gameId + ",appID:" + appId + ",requestID:" + requestId);
		runInMainLooper(new Runnable() {
			@Override
			public void run() {
				if (isStopped()) {
					return;
				}
				if (!mGameStatusListeners.isEmpty()) {
					for (IGameStatusListener listener : new ArrayList<>(mGameStatusListeners)) {
						if (status == 0) {
							listener.onGameLaunchedSuccess(userId, gameId, requestId);
						} else if (status == 1) {
							listener.onGameLaunchedFailure(userId, gameId, requestId);
						}
					}
				}

				if (!mGameStatusListeners2.isEmpty()) {
					for (IGameStatusListener2 listener : new ArrayList<>(mGameStatusListeners2)) {
						listener.onGameStatus(userId, gameId, requestId, status);
					}
				}
			}
		});
	}



	@Override
	public void onGameProcessLaunched(final String userId, final String gameId, final String clientVersion, final String version, final long launchStart, final long launchFinish) {
		// The launch cost is computed only for the log; listeners receive the two raw timestamps.
		TLog.i(TAG, "on game launched: " + userId + " " + gameId + " " + clientVersion + " " + version + " " + launchStart + " " + launchFinish + " cost:" + (launchFinish - launchStart));
		if (!mGameProcessLaunchListeners.isEmpty()) {
			runInMainLooper(new Runnable() {
				@Override
				public void run() {
					if (isStopped()) {
						return;
					}
					for (IGameProcessLaunchListener listener : new ArrayList<>(mGameProcessLaunchListeners)) {
						listener.onGameProcessLaunched(launchStart, launchFinish);
					}
				}
			});
		}
	}



	/**
	 * 取消注册游戏状态。
	 *
	 * @param listener 游戏状态监听
	 */
	@Override
	public void unRegisterGameStatusListener(IGameStatusListener listener) {
		mGameStatusListeners.remove(listener);
	}



	@Override
	public void unRegisterGameStatusListener(IGameStatusListener2 listener) {
		mGameStatusListeners2.remove(listener);
	}



	/**
	 * 发送粘贴板内容到目标窗口。
	 *
	 * @param targetContent 待发送给远端的粘贴板内容。
	 * @param callback      远端结果是否成功回调。
	 */
	@Override
	public void pasteInputBox(final String targetContent, final IRTCResult callback) {
		// Empty content is not sent at all. In that case the callback, if present, fails
		// synchronously with "content is emptys.".
		if (!StringUtil.isEmpty(targetContent)) {
			try {
				JSONObject sendObj = new JSONObject();
				sendObj.put("type", "paste");
				sendObj.put("content", targetContent);
				ackSend("paste content", sendObj.toString(), callback);
			} catch (Exception e) {
				try {
					TLog.e(TAG, "gameRestart->" + e.getMessage());
				} catch (Exception e2) {
					TLog.e(TAG, "setRemoteCursorStyle->" + e2.getCause());
				}
			}
		} else if (callback != null) {
			callback.onFailed("content is emptys.");
		}
	}



	@Override
	public void resetRemoteCapsLock(IRTCResult callback) {
		TLog.i(TAG, "reset Remote CapsLock");
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "reset_capslock");
			ackSend("reset remote capslock", sendObj.toString(), callback);
		} catch (Exception e) {
			TLog.e(TAG, "resetRemoteCapsLock->" + e.getMessage());
		}
	}




	/**
	 * 注册光标位置监听，并查询远端光标位置。
	 *
	 * @param posListener 注册的光标位置监听
	 */
	@Override
	public void checkCursorPos(final IRemoteCursorPosListener posListener) {
		// The listener is registered before the query and stays registered after it. Every later
		// reply notifies all registered position listeners, not just the one passed here.
		if (!mCursorPosListeners.contains(posListener)) {
			mCursorPosListeners.add(posListener);
		}
		try {
			JSONObject json = new JSONObject();
			json.put("type", "cursor_pos");
			ackSend2("check cursor_pos", json.toString(), new DataChannelMessageHandler.TimeoutCallback() {
				@Override
				public void onResponse(String result, String clientParam) {
					try {
						TLog.d(TAG, "remote cursor pos:" + result);
						JSONObject jsonObj = new JSONObject(result);
						if (jsonObj.getString("type").equals("cursor_pos")) {
							// optDouble yields NaN when x or y is missing, and NaN is passed to
							// listeners unchanged.
							double remoteX = jsonObj.optDouble("x");
							double remoteY = jsonObj.optDouble("y");
							notifyRemotePos(remoteX, remoteY);
						}
					} catch (JSONException e1) {
						TLog.e(TAG, "parse result from remote cursor pos failed:" + e1.getMessage());
					}

				}



				@Override
				public void onTimeout() {
					// On timeout the listener is not told anything; only a warning is logged.
					TLog.w(TAG, "check cursor_pos timeout!!");
				}
			});
		} catch (Exception e) {
			TLog.e(TAG, "remote cursor pos raise exception: " + e.getMessage());
		}
	}



	/**
	 * 取消注册光标位置监听。
	 *
	 * @param l 需要取消注册的光标位置监听
	 */
	@Override
	public void unRegisterRemoteCursorPosListener(final IRemoteCursorPosListener l) {
		mCursorPosListeners.remove(l);
	}




	/**
	 * 取消注册输入框位置监听。
	 *
	 * @param l 需要取消注册的输入框状态监听
	 */
	@Override
	public void unRegisterHitInputListener(IHitInputBoxListener l) {
		mHitInputBoxListeners.remove(l);
	}



	@Override
	public void unRegisterHitInputListener2(IHitInputBoxListener2 l) {
		mHitInputBoxListener2s.remove(l);
	}



	@Override
	public void unRegisterRemoteDesktopChangeListener(IDesktopListener l) {
		mDesktopListeners.remove(l);
	}



	@Override
	public void unRegisterRemoteInputStatusListener(IRemoteInputStatusListener l) {
		mRemoteInputStatusListener.remove(l);
	}



	/**
	 * 取消注册光标bitmap监听。
	 *
	 * @param cursorBitmapListener 需要取消注册的光标bitmap监听
	 */
	@Override
	public void unRegisterCursorBitmapListener(final ICursorBitmapListener cursorBitmapListener) {
		mGetCursorBitmapListeners.remove(cursorBitmapListener);
	}




	@Override
	public void unRegisterCursorVisibilityChangeListener(final IRemoteCursorVisibleListener l) {
		mCursorVisibilityChangeListeners.remove(l);
	}



	/**
	 * 发送修饰组合的快捷键。
	 *
	 * @param modifyAndKey 组合快捷键的JSON数组。
	 */
	@Override
	public void sendSeqRawEvents(JSONArray modifyAndKey) {
		// Three guards run before sending: stopped, peer not yet connected, and an empty array.
		// Each only logs, since this method has no callback.
		if (isStopped()) {
			TLog.d(TAG, "sdk is stopped.");
			return;
		}
		if (mSdkInternal.isDisconnected()) {
			TLog.e(TAG, "Peer is not connected yet, sendSeqRawEvents failed.");
			return;
		}
		if (modifyAndKey.length() <= 0) {
			TLog.e(TAG, "Empty JSONArray, sendSeqRawEvents failed.");
			return;
		}
		try {
			TLog.i(TAG, "send seq keys:" + modifyAndKey);
			// The key array is normalized by elementMustString and wrapped as a key_seq command.
			// It is then sent through sendKmEvents, unacknowledged, like mouse moves.
			modifyAndKey = StringUtil.elementMustString(modifyAndKey);
			JSONObject oneKey = new JSONObject();
			oneKey.put("type", "key_seq");
			oneKey.put("keys", modifyAndKey);
			sendKmEvents(oneKey.toString());
		} catch (Exception e) {
			TLog.e(TAG, "sendSeqRawEvents->" + e.getMessage() + " events:" + modifyAndKey.toString());
		}
	}



	/**
	 * Called directly from the cursor_pos response callback, without runInMainLooper, so position
	 * listeners run on whatever thread delivers that response.
	 */
	private void notifyRemotePos(final double remoteX, final double remoteY) {
		for (IRemoteCursorPosListener l : new ArrayList<>(mCursorPosListeners)) {
			l.onCursorPos(remoteX, remoteY);
		}
	}



	@Override
	public void checkCursorVisibility() {
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("type", "cursor_state");
			// Reuses the same parser that onPeerConnected registers, so a polled state and a
			// pushed state are filtered by the same sequence numbers.
			ackSend2("check cursor_state", sendObj.toString(), mCursorVisibilityListener);
		} catch (Exception e) {
			TLog.e(TAG, "check cursor visibility raise exception: " + e.getMessage());
		}
	}





	/**
	 * 收到光标状态后,第一次需要回调,但是后面状态不变的话则不用回调。
	 */
	private void notifyVisibility(boolean showing, long stateNo) {
		notifyVisibility(false, showing, stateNo);
	}



	/**
	 * Nothing is posted when no visibility listener is registered, so mCurrentCursorStateNo does
	 * not advance while the list is empty.
	 */
	private void notifyVisibility(final boolean notCareStatusNo, final boolean showing, final long stateNo) {
		if (!mCursorVisibilityChangeListeners.isEmpty()) {
			runInMainLooper(new Runnable() {
				@Override
				public void run() {
					if (isStopped()) {
						return;
					}
					// A state number of 0 (for example, a reply without "millisecond", since
					// optLong gives 0) skips the ordering check and leaves mCurrentCursorStateNo
					// unchanged.
					if (stateNo == 0 || notCareStatusNo) {
						notifyVisibilityUIThread(showing, stateNo);
						return;
					}

					// 只处理比当前序号更新的状态
					if (stateNo > mCurrentCursorStateNo) {
						notifyVisibilityUIThread(showing, stateNo);
						mCurrentCursorStateNo = stateNo;
					}
				}
			});
		}
	}



	/**
	 * Called only on the main looper. The first state ever received is always forwarded; after
	 * that only a change of the showing flag is.
	 */
	private void notifyVisibilityUIThread(boolean showing, long stateNo) {
		if (mIsGotFirstCursorState) {
			if (mLastCursorState != showing) {
				doNotifyVisibility(showing, stateNo);
				mLastCursorState = showing;
			}
		} else {
			mIsGotFirstCursorState = true;
			doNotifyVisibility(showing, stateNo);
			mLastCursorState = showing;
		}
	}



	/**
	 * An empty payload means "use the cached image for imgKey". A non-empty payload is decoded,
	 * cached under imgKey, and acknowledged with a CursorAck before any display decision.
	 */
	private void doCursorImg(final int seq, String cursorData, final int hotX, final int hotY, final String imgKey) {
		if (mSdkInternal == null) {
			return;
		}
		boolean hit = false;
		Bitmap bmpImg;
		if (TextUtils.isEmpty(cursorData)) {
			hit = true;
			bmpImg = mCursors.get(imgKey);
		} else {
			bmpImg = BitmapUtil.string2bitmap(cursorData);
			mCursors.put(imgKey, bmpImg);
			mSdkInternal.sendCursorEvent(mGson.toJson(new CursorAck(imgKey)));
		}

		// The cursor is skipped when the key equals the last one shown. The cache and the ack
		// above are still updated first.
		if (StringUtil.equals(mLastShownImgKey, imgKey)) {
			TLog.v(TAG, "skip same img for imgKey:" + imgKey);
			return;
		} else {
			mLastShownImgKey = imgKey;
		}
		TLog.v(TAG, "on cursor img(" + hotX + "," + hotY + ") " + (hit ? "hit" : "miss") + " cache imgKey:" + imgKey + " img " + (bmpImg == null ? "is null" : "exists"));
		// A cache miss on an empty payload leaves bmpImg null. CursorNack asks the remote side to
		// send the image data again, and the key is not kept as shown, so the resend is drawn.
		if (bmpImg == null) {
			mSdkInternal.sendCursorEvent(mGson.toJson(new CursorNack(imgKey)));
			mLastShownImgKey = null;
		} else {
			notifyCursorImg(seq, bmpImg, hotX, hotY);
		}
	}



	/**
	 * Returns null when stopped or when the session lacks login-helper config. Otherwise the
	 * builder is created once and reused until stop clears it.
	 */
	private RemoteEventBuilder getLoginHelper() {
		if (isStopped()) {
			TLog.d(TAG, "sdk is stopped, cannot getLoginHelper");
			return null;
		}
		if (mLoginHelper != null) {
			return mLoginHelper;
		}
		if (checkLoginHelperConfig()) {
			mLoginHelper = new RemoteEventBuilder(mSdkInternal.getServerSession().gameConfig.loginHelperConfig.loginHelper);
			return mLoginHelper;
		} else {
			return null;
		}
	}



	/**
	 * Every link of the session, game config, login-helper config and login-helper chain is
	 * null-checked, so getLoginHelper can dereference the whole path safely after this returns
	 * true.
	 */
	private boolean checkLoginHelperConfig() {
		if (isStopped()) {
			TLog.d(TAG, "sdk is stopped, cannot checkLoginHelperConfig.");
			return false;
		}
		ServerSession serverSession = mSdkInternal.getServerSession();
		return serverSession != null && serverSession.gameConfig != null && serverSession.gameConfig.loginHelperConfig != null && serverSession.gameConfig.loginHelperConfig.loginHelper != null;
	}




	@Override
	public void loginHelper(final String account, final String password, final IRTCResult callback) {
		if (isStopped()) {
			TLog.d(TAG, "sdk is stopped.");
			return;
		}
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			if (callback != null) {
				callback.onFailed("account or password is empty.");
			}
			TLog.e(TAG, "account or password is empty!!");
			return;
		}
		if (!KeyCodeMap.isSupportedText(account)) {
			if (callback != null) {
				callback.onFailed("account is not valid.");
			}
			TLog.e(TAG, "account:" + account + " is not valid!");
			return;
		}
		if (!KeyCodeMap.isSupportedText(password)) {
			if (callback != null) {
				callback.onFailed("password is not valid.");
			}
			TLog.e(TAG, "password is not valid!");
			return;
		}
		final RemoteEventBuilder loginHelper = getLoginHelper();
		if (loginHelper == null) {
			if (callback != null) {
				callback.onFailed("login helper is not ready.");
			}
			TLog.e(TAG, "login helper config is not ready.!!");
			return;
		}
		// First asks the remote side for the login window position; the typing script is started
		// only from the reply.
		userAckSend("start login helper", loginHelper.getWindowPosJson(), new DataChannelMessageHandler.TimeoutCallback() {
			@Override
			public void onTimeout() {
				TLog.w(TAG, "get login rect timeout");
				notifyCbTimeout(callback);
			}



			@Override
			public void onResponse(String result, String clientParam) {
				TLog.i(TAG, "get login rect:" + result);
				final WinPos winPos = mGson.fromJson(result, WinPos.class);
				// The login script runs only when the remote side reports the window as found
				// (found == 1). Otherwise the caller hears that it failed.
				if (winPos.found == 1) {
					// The helper's event batches are turned into key_seq arrays and sent through
					// sendSeqRawEvents; empty batches are dropped with a log entry.
					loginHelper.listener = new RemoteEventBuilder.EventCallback() {
						@Override
						public void onEvents(List<RemoteEvent> eventList) {
							JSONArray keySeq = RemoteEventBuilder.toJsonArray(eventList);
							if (keySeq.length() <= 0) {
								TLog.e(TAG, "key_seq data is empty!");
								return;
							}
							sendSeqRawEvents(keySeq);
						}
					};
					// The window's left and top become the helper's offsets before the
					// before-script is offset and dispatched with zero delay through a
					// DelayedDispatchTask. In this branch the callback is not called; only a
					// timeout or a not-found window reports to it.
					loginHelper.accountText = account;
					loginHelper.passwordText = password;
					loginHelper.offsetX = winPos.left;
					loginHelper.offsetY = winPos.top;
					// 先执行登录前脚本
					loginHelper.dispatchEvents(loginHelper.offsetMoveEvents(loginHelper.config.beforeScript), 0L, new DelayedDispatchTask(loginHelper));
				} else {
					notifyCbFailure(callback, "login window is not found.");
				}
			}
		});
	}

	/**
	 * Shared parser for cursor_state replies and pushes. "millisecond" serves as the state
	 * sequence number, and other message types are ignored. A message without "type" or "state"
	 * throws JSONException, which is logged.
	 */
	private final DataChannelMessageHandler.TimeoutCallback mCursorVisibilityListener = new DataChannelMessageHandler.TimeoutCallback() {
		@Override
		public void onResponse(String message, String clientParam) {
			try {
				JSONObject cmdResult = new JSONObject(message);
				String type = cmdResult.getString("type");
				if (type.equals("cursor_state")) {
					TLog.d(TAG, "cursor visibility:" + message);
					String state = cmdResult.getString("state");
					long millisecond = cmdResult.optLong("millisecond");
					notifyVisibility(state.equals("showing"), millisecond);
				}
			} catch (JSONException e) {
				TLog.e(TAG, "parse result from check mouse cursor failed:" + e.getMessage());
			}
		}



		@Override
		public void onTimeout() {
			// A timeout only logs; the visibility state kept here stays as it was.
			TLog.i(TAG, "check mouse cursor timeout.");
		}
	};



	/**
	 * In debug mode the dumper receives each bitmap, with seq as the message's what value. The try
	 * block wraps the whole loop, so an exception from one listener is logged and the remaining
	 * listeners are skipped for that image.
	 */
	private void notifyCursorImg(final int seq, final Bitmap bitmap, final int hotX, final int hotY) {
		//!-- add for debug
		if (mCursorDumper != null) {
			Message msg = mCursorDumper.handler.obtainMessage();
			msg.obj = bitmap;
			msg.what = seq;
			mCursorDumper.handler.sendMessage(msg);
		}
		//--!-- add for debug
		if (!mGetCursorBitmapListeners.isEmpty()) {
			try {
				for (ICursorBitmapListener l : new ArrayList<>(mGetCursorBitmapListeners)) {
					l.onGetCursor(bitmap, hotX, hotY);
				}
			} catch (Exception e) {
				TLog.e(TAG, "string2bitmap failed " + e.getMessage());
			}
		}
	}



	private void dumpCursorIfNeeded() {
		// Reads the system property "log.tag." followed by the dump-cursor logcat tag. Only the
		// value "true", in any letter case, enables dumping; an unset property defaults to the
		// empty string.
		String debugStr = SystemUtil.getSysProperty("log.tag." + TLog.LOGCAT_TAG_DUMP_CURSOR, "");
		if ("true".equalsIgnoreCase(debugStr)) {
			TLog.i(TAG, "enable dump cursor!");
			mCursorDumper = new CursorDumper(mContext);
		}
	}



	/**
	 * Concrete builder that supplies itself as the generic type of the superclass builder. build
	 * logs the builder's toString and returns a new TcgSdk2 configured from it.
	 */
	public static class Builder extends TcgSdkImpl.Builder<Builder> {
		public Builder(Context context, long appId, ITcgListener l, IViewRenderer remoteRender) {
			super(context, appId, l, remoteRender);
		}



		@Override
		public ITcgSdk build() {
			TLog.i(true, TAG, toString());
			return new TcgSdk2(this);
		}
	}

}
