/*
 * Turns touch, mouse, keyboard and gamepad input on an Android view into remote input commands
 * sent through an ITcgSdk, and keeps a local cursor image in step with the remote cursor.
 * handleMotion passes pinch gestures to doScalingView and pointer 0 to mouseMove. mouseMove tracks
 * MoveEvents, accumulates a clamped position for the relative cursor types and calls
 * doMouseAction, which sends absolute moves or deltas and schedules tap and long-press clicks on
 * mTouchHandler. Keys and gamepad axes go out as JSON raw events. setSDK registers the listeners
 * and restores the GameViewStatus that onDetachedFromWindow saved under TAG.
 */
package com.tencent.tcgsdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.tencent.tcgsdk.R;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.util.NumberUtil;
import com.tencent.tcgsdk.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic over the renderer type of SimpleGameView. It implements the SDK callback interfaces so
 * that setSDK can register this instance for cursor bitmap, desktop, remote cursor position and
 * visibility updates.
 */
public abstract class PCGameView<T extends IViewRenderer> extends SimpleGameView<T> implements
        ICursorBitmapListener, IDesktopListener, IRemoteCursorPosListener,
        IRemoteCursorVisibleListener {

    /**
     * Log tag, and also the key under which onDetachedFromWindow stores the GameViewStatus with
     * setObj and setSDK reads it back with getObj, so both calls depend on this one string.
     */
    private static final String TAG = "GameView";

    /**
     * A RELATIVE_TOUCH press counts as a tap in causeTap only if it lasts between TAP_MIN_TIME and
     * the platform tap timeout, both bounds inclusive; a press lasting 10 ms is too short and
     * sends no click.
     */
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    private static final int TAP_MIN_TIME = 20;

    /**
     * Message codes for mTouchHandler. LONG_PRESS is posted at a RELATIVE_TOUCH down and removed
     * by movement or release. SINGLE_TAP_DOWN and SINGLE_TAP_UP carry the delayed clicks of TOUCH
     * and NO_CURSOR_TOUCH taps while a tap listener is set.
     */
    private static final int LONG_PRESS = 1;
    private static final int SINGLE_TAP_DOWN = 2;
    private static final int SINGLE_TAP_UP = 3;

    /**
     * Null until setSDK. Most senders check it and log; sendDown, sendLeft, sendRight, sendUp,
     * doMouseClickUp, mouseClickDown and mouseScroll rely on the check made by their callers.
     */
    protected ITcgSdk mSDK;

    /**
     * Latest MoveEvent per pointer id. mouseMove reads it to compute the next event's movement and
     * then replaces it, and TOUCH_END removes it, so a new touch starts with zero movement.
     * handleMotion only feeds id 0.
     */
    private final Map<Integer, MoveEvent> mTouchEvents = new HashMap<>();
    /**
     * Start event per pointer. When the event after a TOUCH_START arrives, mouseMove moves that
     * start event here, and isMoved and causeTap measure distance and duration from it.
     * resetPressState clears it after a pinch.
     */
    private final Map<Integer, MoveEvent> mStartEvents = new HashMap<>();
    /**
     * Holds the start event that mStartEvents had for the pointer before a newer one replaced it.
     */
    private final Map<Integer, MoveEvent> mLastStartEvents = new HashMap<>();

    /**
     * True routes touches through movePosTo as absolute positions and lets the cursor view show in
     * TOUCH and the relative modes. False sends relative deltas and hides the view. Set by
     * onCursorVisibility and loadStatus.
     */
    private boolean mRemoteCursorShowing = true;
    private CursorType mCursorType = CursorType.TOUCH;
    /**
     * Button that clickDown and clickUp use for touch clicks; any value other than MOUSE_LEFT
     * sends the right button.
     */
    private CursorType.TouchClickKey mTouchKey = CursorType.TouchClickKey.MOUSE_LEFT;
    /**
     * Multiplier for relative movement, applied in mouseMove's accumulation, in moveDelta and in
     * moveRelativeToInner. setMoveSensitivity keeps it within [0.01, 10].
     */
    private float mMoveSensitivity = 1.0f;
    /**
     * accumulated move-x , move-y
     */
    private float mAccumulatedX, mAccumulatedY;
    /**
     * last local cursor position and last absolute move target
     */
    private float mLastX, mLastY, mLastMovePosToX, mLastMovePosToY;
    /**
     * Movement given to the very first MoveEvent, where -1 means not yet set. mouseMove fills it
     * with half the view size and then zeroes it. With a 1080x720 view the first touch carries
     * movement (540, 360), which in the relative modes moves the accumulated position from (0, 0)
     * to the centre.
     */
    private int mInitMovementX = -1, mInitMovementY = -1;

    /**
     * Latest cursor image from onGetCursor. While it is null, updateCursorImg does nothing and
     * loadLocalCursor can substitute the bundled drawable.
     */
    private Bitmap mCursorBitmap;
    /**
     * hotspot point of cursor image
     */
    private int mHotSpotX, mHotSpotY;
    /**
     * Tap listener for TOUCH and NO_CURSOR_TOUCH. When it is set, single clicks wait for the
     * double-tap timeout so that a second tap can become onDoubleTap. When it is null, clicks are
     * sent at once on down and up.
     */
    private IOnGameViewTapListener mTouchModeListener;
    /**
     * Notified of taps and long presses recognised in RELATIVE_TOUCH mode, after the click has
     * been sent.
     */
    private IOnGameViewTouchListener mRelativeTouchModeListener;

    /**
     * When false, handleMotion skips doScalingView entirely. mMinScale and mMaxScale bound the
     * pinch scale, and enableScaling changes them only for valid pairs.
     */
    private boolean mEnableScaling = true;
    /**
     * Finger distance at ACTION_POINTER_DOWN; a pinch is measured as the change from this value.
     */
    private float mSpacing;
    private float mMinScale = 1.0f;
    private float mMaxScale = 5.0f;
    /**
     * Set once more than one pointer has been seen, so that doScalingView swallows the
     * single-finger moves and release that follow instead of letting them move the mouse.
     */
    private boolean mSkipMove = false;
    /**
     * True only after code outside this class replaces the touch listener: init's own
     * setOnTouchListener call sets it and init resets it straight away. While it is true,
     * handleMotion maps events through the inverse view matrix.
     */
    private boolean mSetOnTouchListenerByUser;
    /**
     * True from a second finger landing until the next pointer up or final up; moves count as
     * pinch or pan only while it is set.
     */
    private boolean mPressSecondFinger = false;
    /**
     * Positions of the first two fingers at ACTION_POINTER_DOWN. The pan in doScalingView is the
     * offset of their current midpoint from the midpoint stored here.
     */
    private float downX1 = 0f, downX2 = 0f, downY1 = 0f, downY2 = 0f;
    /**
     * Extra room per edge that setSelfPivot allows the pivot beyond the view while a zoomed view
     * is panned; an empty Rect keeps the pivot within the view.
     */
    private Rect mPinchOffset = new Rect();
    /**
     * Set when a second finger lands while the view is unscaled, so the first enlarging pinch
     * places the pivot at the fingers' midpoint once.
     */
    private boolean mNeedPivoted = false;
    /**
     * Latched when the finger distance first changes by more than 100 px (shrinking only counts
     * above 1.1x). Until then a zoomed view pans instead of scaling. Cleared by resetPressState.
     */
    private boolean mStartScaled = false;

    /**
     * Last gamepad values sent by sendEvents. Each is compared with the next reading so that only
     * changes produce raw events, and the d-pad pair also decides which direction gets released.
     */
    private float mDpadX = 0.0f;
    private float mDpadY = 0.0f;
    private float mAxisLx = 0.0f;
    private float mAxisLy = 0.0f;
    private float mAxisRx = 0.0f;
    private float mAxisRY = 0.0f;
    private float mLt = 0.0f;
    private float mRt = 0.0f;
    /**
     * Button pressed at the last captured ACTION_BUTTON_PRESS. mouseClickUp falls back to it when
     * the release event's button state matches no single button.
     */
    int mButtonState;
    private IPinchZoomListener mPinchZoomListener;

    /**
     * Local cursor view, created by updateCursorImg once the bitmap, remote height and viewport
     * height are all known, and positioned through its layout margins.
     */
    private View mCursor;
    /**
     * True from a TOUCH or NO_CURSOR_TOUCH down until the delayed SINGLE_TAP_UP runs or a second
     * down turns the gesture into a double tap.
     */
    private boolean mIsTapping = false;
    /**
     * Set when the finger moves past the touch slop during a pending tap. The tap-down is then
     * sent at once and the release is posted without delay.
     */
    private boolean mStopPendingTap = false;
    /**
     * Set when the LONG_PRESS message fires, so that the release at TOUCH_END sends the matching
     * clickUp.
     */
    private boolean mIsLongPressed = false;
    /**
     * Position of the first tap; the cursor is moved back here when a double tap is recognised.
     */
    private float mMarkX4doubleTap;
    private float mMarkY4doubleTap;

    /**
     * Constructor which will handle u-xml file
     */
    public PCGameView(Context context, AttributeSet attrs, int defStyle) {
        // Each constructor funnels into this one, so init runs once per instance.
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Constructor which will handle u-xml file
     */
    public PCGameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PCGameView(Context context) {
        this(context, null);
    }

    /**
     * Only RELATIVE_TOUCH releases reach here. A null start event, which resetPressState can leave
     * behind, sends nothing. Otherwise a press of acceptable duration becomes a full click of
     * mTouchKey followed by onTap.
     */
    private void causeTap(MoveEvent start, MoveEvent up) {
        if (start == null) return;
        if (isConsideredTap(start, up)) {
            TLog.d(TAG, "Tap.");
            clickDown();
            clickUp();
            if (mRelativeTouchModeListener != null) {
                mRelativeTouchModeListener.onTap();
            }
        }
    }

    /**
     * Presses the button chosen by mTouchKey. The tap, long-press and no-listener touch paths pair
     * it with clickUp.
     */
    private void clickDown() {
        if (mSDK == null) {
            TLog.w(TAG, "sdk is null!");
            return;
        }
        if (mTouchKey == CursorType.TouchClickKey.MOUSE_LEFT) {
            TLog.d(TAG, "mouse left down");
            mSDK.sendMouseLeft(true);
        } else {
            TLog.d(TAG, "mouse right down");
            mSDK.sendMouseRight(true);
        }
    }

    private void clickUp() {
        if (mSDK == null) {
            TLog.w(TAG, "sdk is null!");
            return;
        }
        if (mTouchKey == CursorType.TouchClickKey.MOUSE_LEFT) {
            TLog.i(TAG, "mouse left up");
            mSDK.sendMouseLeft(false);
        } else {
            TLog.i(TAG, "mouse right up");
            mSDK.sendMouseRight(false);
        }
    }

    /**
     * Debug text: the cursor view size when the remote cursor is shown, " null" before the view
     * exists, and "hide" when the remote cursor is hidden.
     */
    private String cursorState() {
        return mRemoteCursorShowing ? (mCursor != null ? ("[" + mCursor.getWidth() + "," + mCursor.getHeight() + "]") : " null") : "hide";
    }

    /**
     * Applies one MoveEvent to the remote mouse according to mCursorType and mRemoteCursorShowing.
     * x and y arrive already clamped to the view, and in the relative modes they are the
     * accumulated position, not the finger.
     */
    private void doMouseAction(int pointId, TouchEvent type, float x, float y, MoveEvent event) {
        switch (type) {
            case TOUCH_START:
                // A shown remote cursor jumps to the touch point. With it hidden in TOUCH mode,
                // the delta from the last known local cursor position is sent instead: with
                // mLastX, mLastY at (100, 100), a touch at (250, 40) sends (150, -60) before
                // scaling. The other types send no move on a down.
                if (mRemoteCursorShowing) {
                    movePosTo(x, y);
                } else if (mCursorType == CursorType.TOUCH) {
                    float dx = x - mLastX;
                    float dy = y - mLastY;
                    TLog.d(TAG, String.format(Locale.ENGLISH, "current:(%f,%f),last:(%f,%f), delta[%f,%f]", x, y, mLastX, mLastY, dx, dy));
                    moveRelativeTo(dx, dy);
                }
                // The click comes after the move so that the press lands at the new position. The
                // relative types get no click here; RELATIVE_TOUCH arms a long press instead.
                mouseClickDownIfNeeded(x, y);
                if (mCursorType == CursorType.RELATIVE_TOUCH) {
                    TLog.d(TAG, "pending long press in RELATIVE TOUCH");
                    mIsLongPressed = false;
                    mTouchHandler.sendEmptyMessageDelayed(LONG_PRESS, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case TOUCH_MOVE:
                // Relative moves use this event's raw finger delta; moveRelativeToInner applies
                // sensitivity and remote scaling.
                if (mRemoteCursorShowing) {
                    movePosTo(x, y);
                } else {
                    moveRelativeTo(event.movementX, event.movementY);
                }
                // Dragging past the touch slop cancels a pending long press, so a RELATIVE_TOUCH
                // drag only moves the cursor.
                if (mCursorType == CursorType.RELATIVE_TOUCH && isMoved(mStartEvents.get(pointId), event)) {
                    TLog.v(TAG, "is moved from " + String.valueOf(mStartEvents.get(pointId)) + " to " + event);
                    mTouchHandler.removeMessages(LONG_PRESS);
                }
                // In TOUCH mode, a drag past the slop during a pending tap fires the tap-down now,
                // so the drag continues with the button held. mStopPendingTap makes this happen
                // once and makes the release immediate. With the remote cursor hidden, the finger
                // position becomes the local cursor position.
                if (mCursorType == CursorType.TOUCH && isMoved(mStartEvents.get(pointId), event)) {
                    TLog.v(TAG, "is moved from " + String.valueOf(mStartEvents.get(pointId)) + " to " + event);
                    if ((mIsTapping) && !mStopPendingTap) {
                        mStopPendingTap = true;
                        mTouchHandler.removeMessages(SINGLE_TAP_DOWN);
                        mTouchHandler.sendEmptyMessage(SINGLE_TAP_DOWN);
                    }
                    if (!mRemoteCursorShowing) {
                        mLastX = x;
                        mLastY = y;
                        break;
                    }
                }
                break;
            case TOUCH_END:
                switch (mCursorType) {
                    case TOUCH:
                        // Asks the SDK for the real remote position, which comes back through
                        // onCursorPos and corrects mLastX and mLastY before the next TOUCH_START.
                        if (!mRemoteCursorShowing && mSDK != null) {
                            TLog.d(TAG, "start check remote pos.");
                            mSDK.checkCursorPos(PCGameView.this);
                        }
                        // falls through
                    case NO_CURSOR_TOUCH:
                        // Seeds the relative accumulator with the last local cursor position, so
                        // that switching to a relative type continues from there.
                        mAccumulatedX = mLastX;
                        mAccumulatedY = mLastY;
                        break;
                    case RELATIVE_MOVE:
                        mTouchHandler.removeMessages(LONG_PRESS);
                        // falls through
                    case RELATIVE_TOUCH:
                        // Keeps the accumulator inside the view, cancels a pending long press and,
                        // if one already fired, releases its button.
                        mAccumulatedX = Math.min(Math.max(mAccumulatedX, 0), getWidth());
                        mAccumulatedY = Math.min(Math.max(mAccumulatedY, 0), getHeight());
                        mTouchHandler.removeMessages(LONG_PRESS);
                        if (mIsLongPressed) {
                            clickUp();
                        }
                        break;
                    default:
                        TLog.d(TAG, String.format(Locale.ENGLISH, "do not handle mouse action for cursor type:%s", mCursorType));
                        break;
                }
                // The release logic runs after the per-type handling, and the pointer's entry is
                // dropped last because causeTap still reads the start event first.
                mouseClickUpIfNeeded();
                if (mCursorType == CursorType.RELATIVE_TOUCH) {
                    MoveEvent startEvent = mStartEvents.get(pointId);
                    causeTap(startEvent, event);
                }
                mTouchEvents.remove(pointId);
                break;
            default:
                TLog.d(TAG, String.format(Locale.ENGLISH, "do not handle mouse action for touch type:%s", type));
                break;
        }
    }

    /**
     * Releases only when buttonState is exactly one of the three buttons. Combined or empty states
     * return false so that mouseClickUp can retry with mButtonState.
     */
    private boolean doMouseClickUp(int buttonState) {
        switch (buttonState) {
            case MotionEvent.BUTTON_PRIMARY:
                mSDK.sendMouseLeft(false);
                return true;
            case MotionEvent.BUTTON_SECONDARY:
                mSDK.sendMouseRight(false);
                return true;
            case MotionEvent.BUTTON_TERTIARY:
                mSDK.sendMouseMiddle(false);
                return true;
            default:
                TLog.d(TAG, String.format(Locale.ENGLISH, "do not handle mouse click up for state:%d", buttonState));
                break;
        }
        return false;
    }

    /**
     * Returns true when pinch or pan handling consumes the event, which must then not move the
     * mouse. The switch handles the gesture; the tail after it swallows multi-pointer events and
     * the single-pointer moves and ups that follow them.
     */
    private boolean doScalingView(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                downX1 = 0f;
                downY1 = 0f;
                downX2 = 0f;
                downY2 = 0f;
                // Lifting the last finger after a two-finger gesture clears tracking and is
                // consumed; a plain single-finger up falls through.
                if (resetPressState()) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mPressSecondFinger = true;
                mSpacing = getSpacing(event);
                // getX(1) is valid because a pointer-down event carries at least two pointers.
                downX1 = event.getX(0);
                downX2 = event.getX(1);
                downY1 = event.getY(0);
                downY2 = event.getY(1);
                // The pivot is re-centred only when starting from scale 1; a view that is already
                // zoomed keeps its pivot.
                if (Math.abs(getScaleX() - 1.0f) < 1e-8) {
                    mNeedPivoted = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (resetPressState()) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressSecondFinger) {
                    mTouchHandler.removeMessages(LONG_PRESS);
                    /**
                     * 两个手指的时候，才进入双指模式
                     * two fingers
                     */
                    float dis = getSpacing(event) - mSpacing;
                    // The scale change is the distance change over the view width, and shrinking
                    // is sped up by half. With width 1000, current scale 2.0 and fingers 200 px
                    // closer, -0.2 becomes -0.3 and the new scale is 1.7.
                    float scale = dis / getWidth();
                    if (dis < 0 && Math.abs(scale) > 0.01f) {
                        scale = (float) (scale * 1.5);
                    }
                    scale = scale + getScaleX();
                    // The 100 px thresholds keep small finger drift from starting a zoom, and
                    // shrinking starts only above 1.1x on both axes.
                    boolean enlargeScale = dis > 100;
                    boolean reduceScale = dis < -100 && getScaleX() > 1.1 && getScaleY() > 1.1;
                    if (enlargeScale || reduceScale) {
                        mStartScaled = true;
                    }
                    if (mStartScaled) {
                        if (mNeedPivoted && dis > 100) {
                            setPivot((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                            mNeedPivoted = false;
                        }
                        // The result is clamped to [mMinScale, mMaxScale]; with the defaults, 6.2
                        // becomes 5.0.
                        scale = Math.min(Math.max(scale, mMinScale), mMaxScale);
                        setScale(scale, scale);
                    } else if (getScaleX() > 1.0f) {
                        // Before scaling has started, a zoomed view pans. The pivot moves against
                        // the average finger displacement since the second finger landed, so
                        // moving both fingers 40 px right shifts the pivot by -40.
                        setSelfPivot(-((event.getX(0) + event.getX(1) - downX1 - downX2) / 2), -((event.getY(0) + event.getY(1) - downY1 - downY2) / 2));
                    }
                    return true;
                }
                break;
            default:
                TLog.d(TAG, String.format(Locale.ENGLISH, "do not handle doScalingView for event:%s", event));
                break;
        }
        // Any multi-pointer event not consumed above is still swallowed and sets mSkipMove. A
        // later single-pointer move or up is then swallowed too, and any other single-pointer
        // action clears the flag.
        if (event.getPointerCount() > 1) {
            mSkipMove = true;
            return true;
        } else if ((event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_UP) && mSkipMove) {
            return true;
        } else {
            mSkipMove = false;
        }
        return false;
    }

    /**
     * Cursor types in which touching produces clicks by itself.
     */
    private boolean enableTouchClick() {
        return (mCursorType == CursorType.TOUCH || mCursorType == CursorType.NO_CURSOR_TOUCH || mCursorType == CursorType.RELATIVE_TOUCH);
    }

    /**
     * touch related event enabled except CursorType.NO_CURSOR
     *
     * @see CursorType#NO_CURSOR
     */
    private boolean enableTouchEvent() {
        return mCursorType != CursorType.NO_CURSOR;
    }

    /**
     * 两个触摸点的距离
     *
     * @param x1 第一个点的横坐标
     * @param x2 第二个点的横坐标
     * @param y1 第一个点的纵坐标
     * @param y2 第二个点的纵坐标
     * @return the distance
     */
    private float getSpacing(float x1, float x2, float y1, float y2) {
        // Euclidean distance: points (0, 0) and (30, 40) give 50.
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Distance between pointer indices 0 and 1; the event must carry at least two pointers.
     */
    private float getSpacing(MotionEvent event) {
        return getSpacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
    }

    private void init() {
        TLog.d(TAG, "init GameView");

        // setOnTouchListener is overridden to flag an outside listener, so the flag is reset right
        // after this default listener is installed. The default listener forwards every touch to
        // handleMotion and consumes it.
        setupDebugView();

        setFocusable(true);
        setEnabled(true);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleMotion(event);
                return true;
            }
        });
        mSetOnTouchListenerByUser = false;
    }

    private boolean isConsideredTap(MoveEvent startEvent, MoveEvent endEvent) {
        // Duration uses the wall-clock stamps that mouseMove gives each MoveEvent, not the
        // MotionEvent times.
        long intervalTime = endEvent.eventTime - startEvent.eventTime;
        return (intervalTime <= TAP_TIMEOUT && intervalTime >= TAP_MIN_TIME);
    }

    private boolean isMoved(MoveEvent startEvent, MoveEvent endEvent) {
        boolean moved = false;
        // Compares squared distances to avoid a square root, after truncating the differences to
        // int. With a slop of 8 the limit is 64, so a move of (5, 7) gives 74 and counts as moved.
        int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        try {
            int dx = (int) (startEvent.x - endEvent.x);
            int dy = (int) (startEvent.y - endEvent.y);
            moved = dx * dx + dy * dy > touchSlop * touchSlop;
        } catch (Exception e) {
            // start event may be missing
        }
        return moved;
    }

    /**
     * True if the latest event of any tracked pointer is still its TOUCH_START.
     */
    private boolean isPressDown() {
        boolean press = false;
        for (Map.Entry<Integer, MoveEvent> item : mTouchEvents.entrySet()) {
            if (item.getValue().type == TouchEvent.TOUCH_START) {
                press = true;
            }
        }
        return press;
    }

    /**
     * Readable button name for logging only; unlisted codes log an error and return an empty
     * string.
     */
    private String key2char(int keyCode) {
        String key = "";
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                key = "BUTTON_A";
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                key = "BUTTON_B";
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                key = "BUTTON_X";
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                key = "BUTTON_Y";
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                key = "BUTTON_L1";
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                key = "BUTTON_L2";
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                key = "BUTTON_R1";
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                key = "BUTTON_R2";
                break;
            case KeyEvent.KEYCODE_HOME:
                key = "HOME";
                break;
            case KeyEvent.KEYCODE_BACK:
                key = "BACK";
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                key = "BUTTON_START";
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                key = "BUTTON_SELECT";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                key = "BUTTON_THUMBL";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                key = "BUTTON_THUMBR";
                break;
            default:
                TLog.e(TAG, String.format(Locale.ENGLISH, "No key define for keycode:%d", keyCode));
                break;
        }
        return key;
    }

    /**
     * Built from a Callback, so messages run on the looper of the thread that constructs the view
     * and are all handled by the callback below.
     */
    static class LongPressHandler extends Handler {
        LongPressHandler(Handler.Callback callback) {
            super(callback);
        }
    }

    /**
     * Runs the delayed clicks. LONG_PRESS presses the button and leaves the release to TOUCH_END.
     * SINGLE_TAP_DOWN and SINGLE_TAP_UP let mTouchModeListener consume the press or release by
     * returning true, and otherwise send it themselves; SINGLE_TAP_UP also ends the pending tap.
     */
    private final Handler mTouchHandler = new LongPressHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case LONG_PRESS:
                    mIsLongPressed = true;
                    TLog.d(TAG, "Long press.");
                    clickDown();
                    if (mRelativeTouchModeListener != null) {
                        mRelativeTouchModeListener.onLongPress();
                    }
                    break;
                case SINGLE_TAP_DOWN:
                    if (!mTouchModeListener.onTapPressed()) {
                        clickDown();
                    }
                    break;
                case SINGLE_TAP_UP:
                    mIsTapping = false;
                    if (!mTouchModeListener.onTapReleased()) {
                        clickUp();
                    }
                    break;
                default:
                    TLog.d(TAG, String.format(Locale.ENGLISH, "do not handle Message for what:%d.", msg.what));
                    break;
            }
            return true;
        }
    });

    /**
     * Falls back to the bundled cursor drawable, with hotspot (0, 0), when the remote cursor is
     * shown but no bitmap has arrived. onCursorVisibility calls it one second after the cursor
     * becomes visible.
     */
    private void loadLocalCursor() {
        if (mRemoteCursorShowing && mCursorBitmap == null) {
            TLog.i(TAG, "cannot get remote cursor, load local cursor.");
            onGetCursor(BitmapFactory.decodeResource(getResources(), R.drawable.cursor), 0, 0);
        }
    }

    /**
     * Restores the fields at once but defers the layout, cursor and mouse updates with post, and
     * runs them only if an SDK is set by then. The deferred part ends with a 1-pixel mouse move,
     * absolute or relative to match mRemoteCursorShowing.
     */
    private void loadStatus(final GameViewStatus status) {
        TLog.d(TAG, "loadStatus:" + status);
        mRemoteCursorShowing = status.remoteCursorShowing;
        mCursorType = status.cursorType;
        mScaleType = status.scaleType;
        mTouchKey = status.touchKey;
        mMoveSensitivity = status.moveSensitivity;
        mRemoteWidth = status.remoteWidth;
        mRemoteHeight = status.remoteHeight;
        mRemoteTop = status.remoteTop;
        mRemoteLeft = status.remoteLeft;
        mLastX = status.lastX;
        mLastY = status.lastY;
        enableDebugView(status.enableDebugView);
        post(new Runnable() {
            @Override
            public void run() {
                if (mSDK == null) {
                    TLog.w(TAG, "sdk is null!");
                    return;
                }
                updateSurfaceViewLayout();
                onGetCursor(status.cursorBitmap, status.hotSpotX, status.hotSpotY);
                updateCursorPos(status.cursorX, status.cursorY);
                if (mRemoteCursorShowing) {
                    mSDK.mouseMove(1, 1);
                } else {
                    mSDK.mouseDeltaMove(1, 1);
                }
            }
        });
    }

    /**
     * Captured-mouse press: sends the button and remembers it in mButtonState for the release.
     * Only single-button states are handled.
     */
    private void mouseClickDown(MotionEvent event) {
        TLog.d(TAG, "mouse click down:" + event.getButtonState());
        switch (event.getButtonState()) {
            case MotionEvent.BUTTON_PRIMARY:
                mSDK.sendMouseLeft(true);
                mButtonState = MotionEvent.BUTTON_PRIMARY;
                break;
            case MotionEvent.BUTTON_SECONDARY:
                mButtonState = MotionEvent.BUTTON_SECONDARY;
                mSDK.sendMouseRight(true);
                break;
            case MotionEvent.BUTTON_TERTIARY:
                mButtonState = MotionEvent.BUTTON_TERTIARY;
                mSDK.sendMouseMiddle(true);
                break;
            default:
                TLog.d(TAG, String.format(Locale.ENGLISH, "do not handle mouse click down for button state:%d", event.getButtonState()));
                break;
        }
    }

    /**
     * With a tap listener, the first down is delayed by the double-tap timeout. A second down
     * while the first is pending cancels both delayed messages, moves back to the first tap's
     * position and reports onDoubleTap instead of clicking. Without a listener the press is sent
     * immediately.
     */
    private void mouseClickDownIfNeeded(float x, float y) {
        if (enableTouchClick()) {
            switch (mCursorType) {
                case TOUCH:
                case NO_CURSOR_TOUCH:
                    mStopPendingTap = false;
                    if (mTouchModeListener != null) {
                        if (mIsTapping) {
                            TLog.i(TAG, "cause double tap.");
                            mTouchHandler.removeMessages(SINGLE_TAP_DOWN);
                            mTouchHandler.removeMessages(SINGLE_TAP_UP);
                            mIsTapping = false;
                            movePosTo(mMarkX4doubleTap, mMarkY4doubleTap);
                            mTouchModeListener.onDoubleTap();
                        } else {
                            TLog.i(TAG, "pending single tap down.");
                            mIsTapping = true;
                            mMarkX4doubleTap = x;
                            mMarkY4doubleTap = y;
                            mTouchHandler.sendEmptyMessageDelayed(SINGLE_TAP_DOWN, ViewConfiguration.getDoubleTapTimeout());
                        }
                    } else {
                        clickDown();
                    }
                    break;
                default:
                    TLog.d(TAG, String.format(Locale.ENGLISH, "do not handle mouse click down for cursor type:%s", mCursorType));
                    break;
            }
        }
    }

    /**
     * The release event's button state can lack the button just released, so a miss falls back to
     * the button remembered at press time.
     */
    private void mouseClickUp(MotionEvent event) {
        TLog.d(TAG, "mouse click up:" + event.getButtonState());
        boolean handled = doMouseClickUp(event.getButtonState());
        if (!handled) {
            doMouseClickUp(mButtonState);
        }
    }

    /**
     * Pairs with mouseClickDownIfNeeded. With a listener, the release is delayed by the double-tap
     * timeout so a second down can still cancel it, or sent at once if a drag already fired the
     * press. Without a listener it is immediate.
     */
    private void mouseClickUpIfNeeded() {
        if (enableTouchClick()) {
            switch (mCursorType) {
                case TOUCH:
                case NO_CURSOR_TOUCH:
                    if (mTouchModeListener != null) {
                        if (mIsTapping) {
                            TLog.i(TAG, "pending single tap up.");
                            mTouchHandler.sendEmptyMessageDelayed(SINGLE_TAP_UP, mStopPendingTap ? 0 : ViewConfiguration.getDoubleTapTimeout());
                        }
                    } else {
                        clickUp();
                    }
                    break;
                default:
                    TLog.d(TAG, String.format(Locale.ENGLISH, "do not handle mouse click up for cursor type:%s", mCursorType));
                    break;
            }
        }
    }

    /**
     * Turns a touch sample into a MoveEvent, updates pointer tracking, and chooses the coordinates
     * that doMouseAction gets: the clamped accumulated position in the relative types, and the
     * clamped finger position otherwise.
     */
    private void mouseMove(int pointId, TouchEvent touchEvent, float x, float y) {
        if (mInitMovementX == -1 || mInitMovementY == -1) {
            mInitMovementX = getWidth() / 2;
            mInitMovementY = getHeight() / 2;
        }
        MoveEvent event = new MoveEvent(touchEvent, x, y, mInitMovementX, mInitMovementY, System.currentTimeMillis());
        mInitMovementX = 0;
        mInitMovementY = 0;
        // Movement is the difference from this pointer's previous sample. A fresh touch, whose
        // entry was removed at TOUCH_END, keeps the initial movement, which is 0 after the first
        // event.
        MoveEvent lastEvent = mTouchEvents.get(pointId);
        if (lastEvent != null) {
            event.movementX = (x - lastEvent.x);
            event.movementY = (y - lastEvent.y);
            TLog.d(TAG, "movement movementX:" + event.movementX + " movementY:" + event.movementY + " (" + x + "," + y + ") last(" + lastEvent.x + "," + lastEvent.y);
            MoveEvent previous = mTouchEvents.remove(pointId);
            // A superseded TOUCH_START becomes the pointer's start event, so a gesture's start is
            // known from its second sample on.
            if (previous.type == TouchEvent.TOUCH_START) {
                mLastStartEvents.remove(pointId);
                mLastStartEvents.put(pointId, mStartEvents.remove(pointId));
                mStartEvents.put(pointId, previous);
            }
        }
        mTouchEvents.put(pointId, event);
        if (relativeMove()) {
            // Sensitivity scales moves but not the down itself, so the first-touch jump to the
            // centre stays exact. With sensitivity 2, a 10 px finger move adds 20 to the
            // accumulator, which is clamped to [0, width].
            float ratio = touchEvent == TouchEvent.TOUCH_START ? 1.0f : mMoveSensitivity;
            mAccumulatedX += event.movementX * ratio;
            mAccumulatedY += event.movementY * ratio;
            mAccumulatedX = Math.min(Math.max(mAccumulatedX, 0), getWidth());
            mAccumulatedY = Math.min(Math.max(mAccumulatedY, 0), getHeight());
            x = mAccumulatedX;
            y = mAccumulatedY;
        }
        // The clamp also covers absolute touches, whose coordinates can leave the view during a
        // drag; a finger at x = -15 maps to 0.
        if (x < 0) {
            x = 0;
        }
        if (x > getWidth()) {
            TLog.d(TAG, "x:" + x + " parent width:" + getWidth());
            x = getWidth();
        }
        if (y < 0) {
            y = 0;
        }
        if (y > getHeight()) {
            TLog.d(TAG, "y:" + y + " parent height:" + getHeight());
            y = getHeight();
        }
        TLog.d(TAG, "mouse " + (relativeMove() ? "relative move" : "absolute move") + " to (" + x + "," + y + ") remote cursor " + cursorState());
        doMouseAction(pointId, touchEvent, x, y, event);
    }

    /**
     * Captured pointer events carry deltas in getX and getY. A shown remote cursor accumulates
     * them into an absolute position; a hidden one sends them as relative moves.
     */
    private void mouseMove(MotionEvent event) {
        if (mRemoteCursorShowing) {
            moveDelta(event.getX(), event.getY());
        } else {
            moveRelativeTo(event.getX(), event.getY());
        }
    }

    /**
     * The vertical scroll axis is truncated to int, so 0.5 sends 0 and -1.0 sends -1.
     */
    private void mouseScroll(MotionEvent event) {
        TLog.d(TAG, "mouseScroll:" + event);
        mSDK.sendMouseScroll((int) event.getAxisValue(MotionEvent.AXIS_VSCROLL));
    }

    /**
     * Converts a local delta to remote pixels through the ratio of remote size to viewport size,
     * times sensitivity, then truncates toward zero. With remote width 1920, viewport 960 and
     * sensitivity 1.5, a 10 px move sends 30; a result below one pixel, such as 0.4, sends 0.
     */
    private void moveRelativeToInner(float movementX, float movementY) {
        int w = getViewPortWidth();
        int h = getViewPortHeight();
        String msg = "";
        if (w != 0 && h != 0) {
            float dx = mRemoteWidth * movementX / w * mMoveSensitivity;
            float dy = mRemoteHeight * movementY / h * mMoveSensitivity;
            int deltaX = (int) dx;
            int deltaY = (int) dy;
            TLog.d(TAG, "move calculated delta (" + deltaX + "," + deltaY + ")");
            printTouchInfo((int) movementX, (int) movementY, deltaX, deltaY);
            if (mSDK != null) {
                mSDK.mouseDeltaMove(deltaX, deltaY);
            } else {
                msg = "tcgsdk is null!";
            }
        } else {
            msg = String.format(Locale.ENGLISH, "Cannot calculate move relative to pos, viewport:[%d,%d]", w, h);
        }
        if (!TextUtils.isEmpty(msg)) {
            TLog.e(TAG, msg);
        }
    }

    private String mDispatchKeyText;
    private String mGenericText;

    /**
     * Keeps the last key text and the last gamepad text and shows both together, key text first,
     * so updating one does not erase the other.
     */
    private void printDispatchKeyText(String str) {
        mDispatchKeyText = str;
        printKeyText(str + (StringUtil.isEmpty(mGenericText) ? "" : "\n" + mGenericText));
    }

    private void printGenericText(String str) {
        mGenericText = str;
        printKeyText((StringUtil.isEmpty(mDispatchKeyText) ? "" : mDispatchKeyText + "\n") + mGenericText);
    }

    private void printKeyText(String str) {
        // Debug output happens only while the debug view exists and is visible.
        if (mDebugView != null && mDebugView.getVisibility() == VISIBLE) {
            mDebugView.setKeyText(str);
        }
    }

    private void printTouchInfo(int localX, int localY, int remoteX, int remoteY) {
        if (mDebugView != null && mDebugView.getVisibility() == VISIBLE) {
            String text = "local: ";
            text += (localX + "," + localY) + "\n";
            text += "remote: ";
            text += (remoteX + "," + remoteY) + "\n";
            text += "cursor type:" + mCursorType + "\n";
            text += "cursor view: ";
            text += (cursorState()) + "\n";
            text += "remove cursor:";
            text += (mRemoteCursorShowing ? "visible" : "gone") + "\n";
            text += ("scale: ");
            text += mScaleType + "\n";
            mDebugView.setOtherText(text);
        }
    }

    /**
     * Recycles only the copy that handleMotion obtained; the event the framework delivered is not
     * recycled here.
     */
    private void recycleMotionEvent(MotionEvent event) {
        if (event != null) {
            event.recycle();
        }
    }

    /**
     * Types in which touch moves drive an accumulated pointer rather than following the finger
     * position.
     */
    private boolean relativeMove() {
        return mCursorType == CursorType.RELATIVE_TOUCH || mCursorType == CursorType.RELATIVE_MOVE;
    }

    private void resetCursorPos() {
        // Width and height are zero before the first layout, so the reset re-posts itself until
        // the view has a size, then centres the cursor view.
        if (getWidth() != 0 && getHeight() != 0) {
            updateCursorPos(getWidth() / 2, getHeight() / 2);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    resetCursorPos();
                }
            });
        }
    }

    private boolean resetPressState() {
        // Returns whether a second finger had been down. If so, it clears pointer tracking and the
        // scaling latch, so the finger left on screen starts fresh instead of producing movement
        // from stale samples.
        boolean wasPressed = mPressSecondFinger;
        mPressSecondFinger = false;
        if (wasPressed) {
            mTouchEvents.clear();
            mStartEvents.clear();
            mStartScaled = false;
            return true;
        }
        return false;
    }

    private void resetRemoteCursorPos() {
        // First sends minus one whole viewport as a delta, then half a viewport forward, and
        // records the viewport centre as the local position. With viewport 1280x720, remote
        // 1920x1080 and sensitivity 1, moveRelativeToInner sends (-1920, -1080) and then (960,
        // 540).
        int w = getViewPortWidth(), h = getViewPortHeight();
        String msg = "";
        if (w != 0 && h != 0) {
            TLog.d(TAG, "Reset remote cursor pos.");
            moveRelativeToInner(-w, -h);
            mLastX = w / 2f;
            mLastY = h / 2f;
            moveRelativeToInner(mLastX, mLastY);
        } else {
            msg = String.format(Locale.ENGLISH, "Cannot reset remote cursor pos, viewport:[%d,%d]", w, h);
        }
        if (!TextUtils.isEmpty(msg)) {
            TLog.e(TAG, msg);
        }
    }

    /**
     * Snapshot for setObj. The saved cursor position is the view's layout margins, which already
     * have the hotspot subtracted.
     */
    private GameViewStatus saveStatus() {
        GameViewStatus gameViewStatus = new GameViewStatus();
        gameViewStatus.enableDebugView = mEnableDebugView;
        gameViewStatus.remoteCursorShowing = mRemoteCursorShowing;
        gameViewStatus.cursorType = mCursorType;
        gameViewStatus.touchKey = mTouchKey;
        gameViewStatus.moveSensitivity = mMoveSensitivity;
        gameViewStatus.cursorBitmap = mCursorBitmap;
        gameViewStatus.hotSpotX = mHotSpotX;
        gameViewStatus.hotSpotY = mHotSpotY;
        gameViewStatus.scaleType = mScaleType;
        gameViewStatus.remoteLeft = mRemoteLeft;
        gameViewStatus.remoteTop = mRemoteTop;
        gameViewStatus.remoteWidth = mRemoteWidth;
        gameViewStatus.remoteHeight = mRemoteHeight;
        gameViewStatus.lastX = mLastX;
        gameViewStatus.lastY = mLastY;
        if (mCursor != null) {
            gameViewStatus.cursorX = ((RelativeLayout.LayoutParams) mCursor.getLayoutParams()).leftMargin;
            gameViewStatus.cursorY = ((RelativeLayout.LayoutParams) mCursor.getLayoutParams()).topMargin;
        }
        return gameViewStatus;
    }

    /**
     * Only called from sendEvents after its null check on mSDK; sendLeft, sendRight and sendUp
     * differ only in the key number.
     */
    private void sendDown(boolean down) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "gamepadkey");
        jsonObject.put("key", 2);
        jsonObject.put("down", down);
        mSDK.sendRawEvent(jsonObject.toString());
    }

    private void sendEvents(float dpadx, float dpady, float axislx, float axisly, float axisrx, float axisry, float lt, float rt) throws JSONException {
        if (mSDK == null) {
            TLog.w(TAG, "sdk is null!");
            return;
        }
        // D-pad axes become key events. A change away from zero presses the direction given by the
        // sign, and a change from non-zero releases the direction previously held: 0 to 1 presses
        // right, and 1 to 0 releases it. NumberUtil decides equality and zero.
        if (NumberUtil.isNoEqual(dpadx, mDpadX)) {
            if (NumberUtil.isZero(mDpadX)) {
                if (dpadx > 0) {
                    sendRight(true);
                } else {
                    sendLeft(true);
                }
            } else if (mDpadX > 0) {
                sendRight(false);
            } else {
                sendLeft(false);
            }
            mDpadX = dpadx;
        }
        if (NumberUtil.isNoEqual(dpady, mDpadY)) {
            if (NumberUtil.isZero(mDpadY)) {
                if (dpady > 0) {
                    sendDown(true);
                } else {
                    sendUp(true);
                }
            } else if (mDpadY > 0) {
                sendDown(false);
            } else {
                sendUp(false);
            }
            mDpadY = dpady;
        }
        // Each stick is sent as a pair when either of its axes changes, scaled by 32767 with y
        // inverted: x 0.5 and y -1.0 give 16383 and 32767.
        if (NumberUtil.isNoEqual(axislx, mAxisLx) || NumberUtil.isNoEqual(axisly, mAxisLy)) {
            mAxisLx = axislx;
            mAxisLy = axisly;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "axisleft");
            jsonObject.put("x", (int) (mAxisLx * 32767));
            jsonObject.put("y", (int) (-mAxisLy * 32767));
            mSDK.sendRawEvent(jsonObject.toString());
        }
        if (NumberUtil.isNoEqual(axisrx, mAxisRx) || NumberUtil.isNoEqual(axisry, mAxisRY)) {
            mAxisRx = axisrx;
            mAxisRY = axisry;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "axisright");
            jsonObject.put("x", (int) (mAxisRx * 32767));
            jsonObject.put("y", (int) (-mAxisRY * 32767));
            mSDK.sendRawEvent(jsonObject.toString());
        }
        // Triggers scale from 0..1 to 0..255, so 0.5 sends 127, with down true for any value above
        // 0.
        if (NumberUtil.isNoEqual(lt, mLt)) {
            mLt = lt;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "lt");
            jsonObject.put("x", (int) (mLt * 255));
            jsonObject.put("down", mLt > 0);
            mSDK.sendRawEvent(jsonObject.toString());
        }
        if (NumberUtil.isNoEqual(rt, mRt)) {
            mRt = rt;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "rt");
            jsonObject.put("x", (int) (mRt * 255));
            jsonObject.put("down", mRt > 0);
            mSDK.sendRawEvent(jsonObject.toString());
        }
    }

    private void sendLeft(boolean down) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "gamepadkey");
        jsonObject.put("key", 4);
        jsonObject.put("down", down);
        mSDK.sendRawEvent(jsonObject.toString());
    }

    private void sendRight(boolean down) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "gamepadkey");
        jsonObject.put("key", 8);
        jsonObject.put("down", down);
        mSDK.sendRawEvent(jsonObject.toString());
    }

    private void sendUp(boolean down) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "gamepadkey");
        jsonObject.put("key", 1);
        jsonObject.put("down", down);
        mSDK.sendRawEvent(jsonObject.toString());
    }

    /**
     * Also reports the pivot to mPinchZoomListener, as setScale does for the scale.
     */
    private void setPivot(float x, float y) {
        setPivotX(x);
        setPivotY(y);
        if (mPinchZoomListener != null) {
            mPinchZoomListener.onPivot(x, y);
        }
    }

    /**
     * Sends the enum's integer value; without an SDK it only logs.
     */
    private void setRemoteCursorType(RemoteCursorType type) {
        if (mSDK == null) {
            TLog.w(TAG, "sdk is null!");
            return;
        }
        TLog.d(TAG, "set Remote Cursor type " + type);
        mSDK.setRemoteCursorType(type.value);
    }

    private void setScale(float scaleX, float scaleY) {
        setScaleX(scaleX);
        setScaleY(scaleY);
        if (mPinchZoomListener != null) {
            mPinchZoomListener.onScale(scaleX, scaleY);
        }
    }

    /**
     * 根据图片扭曲的特点，设置自定义的中心点
     * set pivot as requires
     */
    private void setSelfPivot(float x, float y) {
        // Adds the pan offset to the current pivot and clamps it. Coordinates below zero stop at
        // minus the left or top of mPinchOffset, and larger ones stop at the view size plus its
        // right or bottom. With width 1000 and a right offset of 200, a pivot x of 1300 becomes
        // 1200. The pivot is set only when it changes.
        float setX = getPivotX() + x;
        float setY = getPivotY() + y;
        float maxPivotX = getWidth() + mPinchOffset.right;
        float maxPivotY = getHeight() + mPinchOffset.bottom;
        if ((setX < 0) && (setY < 0)) {
            setX = Math.max(-mPinchOffset.left, setX);
            setY = Math.max(-mPinchOffset.top, setY);
        } else if (setX > 0 && setY < 0) {
            setY = Math.max(-mPinchOffset.top, setY);
            setX = setX > maxPivotX ? maxPivotX : setX;
        } else if (setX < 0 && setY > 0) {
            setX = Math.min(Math.max(-mPinchOffset.left, setX), 0);
            setY = setY > maxPivotY ? maxPivotY : setY;
        } else {
            setX = setX > maxPivotX ? maxPivotX : setX;
            setY = setY > maxPivotY ? maxPivotY : setY;
        }
        if (setX != getPivotX() || setY != getPivotY()) {
            setPivot(setX, setY);
        }
    }

    /**
     * update cursor image, pos and visibility
     */
    private void updateCursor() {
        // The image comes first because that step may create the cursor view the other two steps
        // act on.
        updateCursorImg();
        updateCursorVisibility(mCursorType);
        updateCursorPos();
    }

    /**
     * update cursor pos by delta
     */
    private void updateCursorBy(float movementX, float movementY) {
        // Shifts the view's bounds directly rather than its layout margins, by the same local
        // delta as the relative move.
        if (mCursor != null) {
            mCursor.setLeft((int) (mCursor.getLeft() + movementX));
            mCursor.setTop((int) (mCursor.getTop() + movementY));
        }
    }

    /**
     * update cursor image and size
     * <p>
     * cursor position is reset when the cursor view is created
     */
    private void updateCursorImg() {
        // Cursor size applies the ratio of viewport to remote height to the bitmap height and uses
        // the result for both width and height: a 32 px bitmap with remote height 1080 and
        // viewport 720 gives 21. If the bitmap is missing or either height is zero, nothing is
        // updated.
        int viewPortHeight = getViewPortHeight();
        if (mCursorBitmap == null) {
            TLog.w(TAG, "cursor img is empty, cannot update.");
            return;
        } else if (mRemoteHeight == 0) {
            TLog.w(TAG, "remote height is zero, cannot update.");
            return;
        } else if (viewPortHeight == 0) {
            TLog.w(TAG, "view port height is zero, cannot update.");
            return;
        }
        int size = (int) (mCursorBitmap.getHeight() * 1.0 / mRemoteHeight * viewPortHeight);
        // First creation adds the view centred; later calls only resize it.
        if (mCursor == null) {
            TLog.d(TAG, "add Cursor to GameView[" + size + "]");
            mCursor = new View(getContext());
            mCursor.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
            resetCursorPos();
            addView(mCursor);
        } else {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mCursor.getLayoutParams();
            p.width = size;
            p.height = size;
            mCursor.setLayoutParams(p);
        }
        mCursor.setBackgroundDrawable(new BitmapDrawable(mCursorBitmap));
    }

    private void updateCursorPos() {
        // Reapplies the last absolute target only when both coordinates are positive, so a view
        // never moved by movePosTo keeps its position.
        if (mLastMovePosToX > 1e-7 && mLastMovePosToY > 1e-7) {
            updateCursorPos(mLastMovePosToX, mLastMovePosToY);
        }
    }

    private void updateCursorPos(float x, float y) {
        // Offset by the hotspot so that the hotspot pixel, not the image corner, sits at (x, y).
        x = x - mHotSpotX;
        y = y - mHotSpotY;
        if (mCursor != null) {
            ((RelativeLayout.LayoutParams) mCursor.getLayoutParams()).leftMargin = (int) x;
            ((RelativeLayout.LayoutParams) mCursor.getLayoutParams()).topMargin = (int) y;
            mCursor.setLayoutParams(mCursor.getLayoutParams());
        }
    }

    /**
     * update cursor image visibility accord different modes
     */
    private void updateCursorVisibility(CursorType mode) {
        // The NO_CURSOR types hide the view; the others show it only while the remote cursor is
        // shown.
        if (mCursor != null) {
            switch (mode) {
                case TOUCH:
                case RELATIVE_MOVE:
                case RELATIVE_TOUCH:
                    mCursor.setVisibility(mRemoteCursorShowing ? VISIBLE : GONE);
                    break;
                case NO_CURSOR_TOUCH:
                case NO_CURSOR:
                    mCursor.setVisibility(GONE);
                    break;
                default:
                    TLog.d(TAG, String.format(Locale.ENGLISH, "do not update cursor visibility for mode:%s", mode));
                    break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // do-while(false) lets each case break out once the result is decided; the superclass sees
        // the event only when done stays false.
        boolean result = false;
        boolean done = false;
        do {
            if (mSDK == null) {
                TLog.e(TAG, "tcgsdk is null!");
                result = false;
                done = true;
                break;
            }
            // A mouse's back key is consumed here without anything being sent to the remote side.
            if ((event.getSource() == InputDevice.SOURCE_MOUSE || event.getSource() == InputDevice.SOURCE_MOUSE_RELATIVE)
                    && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                result = true;
                done = true;
                break;
            }
            // Gamepad buttons become gamepadkey raw events with a per-button key number, with down
            // true on ACTION_DOWN and false otherwise. HOME, BACK, L2, R2 and unlisted buttons
            // leave the object empty. The event is consumed either way, and failures, including an
            // SDK that is not a TcgSdk2, are logged.
            if (KeyEvent.isGamepadButton(event.getKeyCode())) {
                TLog.d(TAG, String.format(Locale.ENGLISH, "Key:%d(%s) Action:%d)", event.getKeyCode(), key2char(event.getKeyCode()), event.getAction()));
                try {
                    JSONObject jsonObject = new JSONObject();
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HOME:
                        case KeyEvent.KEYCODE_BACK:
                            break;
                        case KeyEvent.KEYCODE_BUTTON_A:
                            jsonObject.put("type", "gamepadkey");
                            jsonObject.put("key", 4096);
                            jsonObject.put("down", event.getAction() == MotionEvent.ACTION_DOWN);
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            jsonObject.put("type", "gamepadkey");
                            jsonObject.put("key", 8192);
                            jsonObject.put("down", event.getAction() == MotionEvent.ACTION_DOWN);
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            jsonObject.put("type", "gamepadkey");
                            jsonObject.put("key", 16384);
                            jsonObject.put("down", event.getAction() == MotionEvent.ACTION_DOWN);
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            jsonObject.put("type", "gamepadkey");
                            jsonObject.put("key", 32768);
                            jsonObject.put("down", event.getAction() == MotionEvent.ACTION_DOWN);
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L1:
                            jsonObject.put("type", "gamepadkey");
                            jsonObject.put("key", 256);
                            jsonObject.put("down", event.getAction() == MotionEvent.ACTION_DOWN);
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L2:
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R1:
                            jsonObject.put("type", "gamepadkey");
                            jsonObject.put("key", 512);
                            jsonObject.put("down", event.getAction() == MotionEvent.ACTION_DOWN);
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R2:
                            break;
                        case KeyEvent.KEYCODE_BUTTON_THUMBL:
                            jsonObject.put("type", "gamepadkey");
                            jsonObject.put("key", 128);
                            jsonObject.put("down", event.getAction() == MotionEvent.ACTION_DOWN);
                            break;
                        case KeyEvent.KEYCODE_BUTTON_THUMBR:
                            jsonObject.put("type", "gamepadkey");
                            jsonObject.put("key", 64);
                            jsonObject.put("down", event.getAction() == MotionEvent.ACTION_DOWN);
                            break;
                        case KeyEvent.KEYCODE_BUTTON_START:
                            jsonObject.put("type", "gamepadkey");
                            jsonObject.put("key", 16);
                            jsonObject.put("down", event.getAction() == MotionEvent.ACTION_DOWN);
                            break;
                        case KeyEvent.KEYCODE_BUTTON_SELECT:
                            jsonObject.put("type", "gamepadkey");
                            jsonObject.put("key", 32);
                            jsonObject.put("down", event.getAction() == MotionEvent.ACTION_DOWN);
                            break;
                        default:
                            TLog.w(TAG, "event is not handled:" + event);
                            break;
                    }
                    ((TcgSdk2) mSDK).sendRawEvent(jsonObject.toString(), null);
                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage());
                }
                result = true;
                done = true;
                break;
            }
            TLog.d(TAG, "dispatchKeyEvent->" + event + "\n" + event.getRepeatCount());
        } while (false);
        if (!done) {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    public void enableScaling(boolean enable) {
        enableScaling(enable, 1.0f, 5.0f);
    }

    /**
     * set if view can scaling when fingers moving after taken effect
     */
    public void enableScaling(boolean enable, float min, float max) {
        TLog.i(TAG, "enable scaling [" + min + "," + max + "]");
        // Bounds change only when min > 0 and max > 1; (true, 0, 3) turns scaling on but keeps the
        // previous bounds.
        if (min > 0 && max > 1) {
            mMinScale = min;
            mMaxScale = max;
        }
        mEnableScaling = enable;
    }

    /**
     * @return current cursor type of game view.
     * @see CursorType
     */
    public CursorType getCurrentCursorType() {
        return mCursorType;
    }

    /**
     * @return move sensitivity
     */
    public float getMoveSensitivity() {
        return mMoveSensitivity;
    }

    /**
     * @return remote cursor visibility
     */
    public boolean getRemoteCursorVisibility() {
        return mRemoteCursorShowing;
    }

    public void handleMotion(MotionEvent event) {

        // With an outside touch listener and scaling on, a copy of the event is mapped through the
        // inverse of the view's transform matrix so that coordinates refer to the unscaled view.
        // The copy is recycled on both exits.
        MotionEvent inversed = null;
        if (mSetOnTouchListenerByUser && mEnableScaling) {
            inversed = MotionEvent.obtain(event);
            Matrix inverseMatrix = new Matrix();
            Matrix viewMatrix = getMatrix();
            viewMatrix.invert(inverseMatrix);
            inversed.transform(inverseMatrix);
            event = inversed;
        }
        int pointerNum = event.getPointerCount();
        // Only pointer 0 is forwarded as a mouse; extra pointer downs and ups are ignored when
        // scaling is off.
        // The pinch and the moves of the finger left after it stay with the gesture; its release
        // still ends the touch.
        boolean handledByScaling = mEnableScaling && (pointerNum > 1 || (mSkipMove && event.getActionMasked() == MotionEvent.ACTION_MOVE))
                && doScalingView(event);
        if (!handledByScaling && enableTouchEvent()) {
            // Any action other than down, move and pointer changes, such as ACTION_UP or
            // ACTION_CANCEL, is treated as the end of the touch.
            TouchEvent touchEvent = TouchEvent.TOUCH_END;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchEvent = TouchEvent.TOUCH_START;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchEvent = TouchEvent.TOUCH_MOVE;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    recycleMotionEvent(inversed);
                    return;
                default:
                    TLog.d(TAG, String.format(Locale.ENGLISH, "do not handle event for event:%d", event.getActionMasked()));
                    break;
            }
            // Only pointer index 0 is forwarded, and it is always passed as pointer id 0.
            float x = event.getX(0);
            float y = event.getY(0);
            TLog.d(TAG, "touch:" + event + " [" + this.getWidth() + "," + this.getHeight() + "] accumulate:[" + mAccumulatedX + "," + mAccumulatedY + "]"
                    + "move pointerID:" + 0 + " (" + x + "," + y + ") type:" + touchEvent);
            mouseMove(0, touchEvent, x, y);
        }
        recycleMotionEvent(inversed);
    }

    boolean isGamepad(InputDevice inputDevice) {
        // A device counts as a gamepad only if its sources include both the joystick and the
        // gamepad bits.
        if (inputDevice == null) {
            return false;
        }
        int sources = inputDevice.getSources();

        return (sources & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD))
                == (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * @param dx movement_x relative with last move pos,not absolute move pos,
     * like Android MotionEvent, its value of x is always 0("Hover Move")
     * @param dy movement_y relative with last move pos,not absolute move pos,
     * like Android MotionEvent, its value of y is always 0("Hover Move")
     */
    public void moveDelta(float dx, float dy) {
        // Sensitivity scales the delta before it is accumulated, and the result is sent as an
        // absolute position.
        mAccumulatedX += dx * mMoveSensitivity;
        mAccumulatedY += dy * mMoveSensitivity;
        // Clamped to the view, as touch moves are, so a move back from past an edge is not stuck.
        mAccumulatedX = Math.min(Math.max(mAccumulatedX, 0), getWidth());
        mAccumulatedY = Math.min(Math.max(mAccumulatedY, 0), getHeight());
        movePosTo(mAccumulatedX, mAccumulatedY);
    }

    protected void movePosTo(float x, float y) {
        // Maps a view coordinate to the remote screen. The viewport may be larger than the view
        // and is centred on it, so half the difference is added before scaling by remote size over
        // viewport size. With viewport 1200, view 1000 and remote 1920, x 500 becomes 600 and then
        // 960. The result is clamped to [0, remote size - 1], offset by the remote left and top,
        // and truncated.
        int w = getViewPortWidth();
        int h = getViewPortHeight();
        if (w != 0 && h != 0) {
            // Stored before conversion so that updateCursorPos() can later redraw the local cursor
            // at this view position.
            mLastMovePosToX = x;
            mLastMovePosToY = y;
            updateCursorPos(x, y);
            int offsetX = (w - getWidth()) / 2;
            int offsetY = (h - getHeight()) / 2;
            x = mRemoteWidth * (x + offsetX) / w;
            y = mRemoteHeight * (y + offsetY) / h;
            TLog.d(TAG, "x:" + x + ",y:" + y + " old(" + mLastMovePosToX + "," + mLastMovePosToY + ")offset[" + offsetX + "," + offsetY + "] remote[" + mRemoteWidth + "," + mRemoteHeight + "],local[" + w + "," + h + "],parent[" + getWidth() + "," + getHeight() + "]");
            x = Math.min(Math.max(0, x), mRemoteWidth - 1);
            y = Math.min(Math.max(0, y), mRemoteHeight - 1);
            x += mRemoteLeft;
            y += mRemoteTop;
            x = (int) x;
            y = (int) y;
            TLog.d(TAG, "remote left " + mRemoteLeft + " remote top " + mRemoteTop + " hotspot[" + mHotSpotX + "," + mHotSpotY + "] calculated:(" + x + "," + y + ")");
            TLog.d(TAG, "move to calculated (" + (int) x + "," + (int) y + "),origin:[" + mLastMovePosToX + "," + mLastMovePosToY + "]offset:[" + offsetX + "," + offsetY + "]");
            printTouchInfo((int) mLastMovePosToX, (int) mLastMovePosToY, (int) x, (int) y);
            if (mSDK != null) {
                mSDK.mouseMove((int) x, (int) y);
            } else {
                TLog.e(TAG, "tcgsdk is null!");
            }
        } else {
            TLog.e(TAG, String.format(Locale.ENGLISH, "Cannot calculate remote pos, viewport:[%d,%d]", w, h));
        }
    }

    protected void moveRelativeTo(float movementX, float movementY) {
        // Sends the scaled delta to the remote side and moves the local cursor view by the
        // unscaled local delta.
        moveRelativeToInner(movementX, movementY);
        updateCursorBy(movementX, movementY);
    }

    @Override
    public boolean onCapturedPointerEvent(MotionEvent motionEvent) {
        // Every captured event is consumed, even without an SDK.
        if (mSDK == null) {
            return true;
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_BUTTON_PRESS:
                mouseClickDown(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                mouseMove(motionEvent);
                break;
            case MotionEvent.ACTION_SCROLL:
                mouseScroll(motionEvent);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                mouseClickUp(motionEvent);
                break;
            default:
                TLog.d(TAG, String.format(Locale.ENGLISH, "do not handle capture pointer event action:%d", motionEvent.getAction()));
                break;
        }
        return true;
    }

    @Override
    public void onConnectionSuccess() {
        // Asks for the remote source cursor, then, in a posted runnable, centres the remote cursor
        // with resetRemoteCursorPos if an SDK is still set.
        super.onConnectionSuccess();
        setRemoteCursorType(RemoteCursorType.REMOTE_SRC);
        post(new Runnable() {
            @Override
            public void run() {
                if (mSDK != null) {
                    resetRemoteCursorPos();
                }
            }
        });
    }

    @Override
    public void onCursorPos(double x, double y) {
        // Inverse of movePosTo's mapping, without the remote left and top offset. With remote
        // width 1920, viewport 1200 and view 1000, remote x 960 gives 600, minus the offset 100,
        // so mLastX is 500. The result feeds the delta sent at the next hidden-cursor TOUCH_START.
        int w = getViewPortWidth();
        int h = getViewPortHeight();
        if (w != 0 && h != 0) {
            mLastX = (float) (w * x / mRemoteWidth);
            mLastY = (float) (h * y / mRemoteHeight);
            int offsetX = (w - getWidth()) / 2;
            int offsetY = (h - getHeight()) / 2;
            mLastX -= offsetX;
            mLastY -= offsetY;
            TLog.i(TAG, "on remote pos:(" + x + "," + y + ") local pos:(" + mLastX + "," + mLastY + ")");
        } else {
            TLog.e(TAG, String.format(Locale.ENGLISH, "Cannot update cursor pos, view:[%d,%d],viewport:[%d,%d]", getViewRendererLayoutWidth(), getViewRendererLayoutHeight(), w, h));
        }
    }

    @Override
    public void onCursorVisibility(boolean visibility) {
        // Visibility is applied with the current cursor type. One second after the cursor turns
        // visible, the bundled image is loaded if no remote bitmap has arrived.
        mRemoteCursorShowing = visibility;
        updateCursorVisibility(mCursorType);
        if (visibility) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadLocalCursor();
                }
            }, 1000L);
        }
    }

    @Override
    public void onDesktop(int left, int top, int width, int height, boolean cursorShowing) {
        onDesktopUpdated(left, top, width, height);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters from the SDK and stores the current state under TAG, where the next setSDK
        // call picks it up.
        super.onDetachedFromWindow();
        if (mSDK != null) {
            mSDK.unRegisterResolutionChangeListener(this);
            mSDK.unRegisterTcgListener(this);
            mSDK.unRegisterStatsListener(this);
            mSDK.unRegisterCursorVisibilityChangeListener(this);
            mSDK.unRegisterCursorVisibilityChangeListener(this);
            mSDK.unRegisterCursorBitmapListener(this);
            mSDK.unRegisterReconnectListener(this);
            mSDK.unRegisterRemoteCursorPosListener(this);
            mSDK.unRegisterRemoteDesktopChangeListener(this);
            mSDK.setObj(TAG, saveStatus());
        }
    }

    @Override
    public void onDrawFirstFrame() {
        if (mSDK == null) {
            TLog.w(TAG, "sdk is null!");
            return;
        }
        mSDK.checkCursorVisibility();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // getDevice is guarded: a failure is logged and treated like a missing device, which
        // leaves the event to the superclass.
        InputDevice device = null;
        try {
            device = event.getDevice();
        } catch (Exception e) {
            TLog.d(TAG, e.getMessage());
        }
        boolean handled = false;
        if (mSDK == null) {
            TLog.e(TAG, "tcgsdk is null!");
            handled = false;
        } else if (device == null) {
            TLog.e(TAG, "Cannot get device from MotionEvent: " + event);
            handled = super.onGenericMotionEvent(event);
        } else {
            TLog.i(TAG, "event:" + event + " isGamepad:" + isGamepad(device) + "　source:" + device.getSources());
            // Gamepad motion reads the d-pad, both sticks, and the brake and gas axes as triggers,
            // shows them in the debug view and sends the changes. The event is consumed even if
            // sending fails.
            if (isGamepad(device)) {

                try {
                    float dpAdx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
                    float dpAdy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
                    float axisLx = event.getAxisValue(MotionEvent.AXIS_X);
                    float axisLy = event.getAxisValue(MotionEvent.AXIS_Y);
                    float axisRx = event.getAxisValue(MotionEvent.AXIS_Z);
                    float axisRY = event.getAxisValue(MotionEvent.AXIS_RZ);
                    float lt = event.getAxisValue(MotionEvent.AXIS_BRAKE);
                    float rt = event.getAxisValue(MotionEvent.AXIS_GAS);
                    String text = String.format(Locale.ENGLISH, "dpadx:%f dpady:%f%naxislx:%f axisly:%f%naxisrx:%f axisry:%f%nlt:%f rt:%f", dpAdx, dpAdy, axisLx, axisLy, axisRx, axisRY, lt, rt);
                    printGenericText(text);
                    TLog.d(TAG, text);
                    sendEvents(dpAdx, dpAdy, axisLx, axisLy, axisRx, axisRY, lt, rt);
                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage());
                }
                handled = true;
            } else {
                handled = super.onGenericMotionEvent(event);
            }
        }
        return handled;
    }

    @Override
    public void onGetCursor(Bitmap bitmap, int hotSpotX, int hotSpotY) {
        // A null bitmap is ignored and the previous cursor kept; otherwise the hotspot and image
        // are stored before updateCursor uses them.
        if (bitmap != null) {
            TLog.v(TAG, "get cursor[" + bitmap.getHeight() + "," + bitmap.getHeight() + "] hotspot(" + hotSpotX + "," + hotSpotY + ")");
            mHotSpotX = hotSpotX;
            mHotSpotY = hotSpotY;
            mCursorBitmap = bitmap;
            updateCursor();
        } else {
            TLog.e(TAG, "bitmap is null!!!");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TLog.d(TAG, "onKeyDown->" + event);
        boolean handled = false;
        boolean done = false;
        do {
            // A mouse's back key is consumed. Any other key from SOURCE_MOUSE sends a right-button
            // press. Keys from other sources send a keyboard press and still pass on to the
            // superclass.
            if ((event.getSource() == InputDevice.SOURCE_MOUSE || event.getSource() == InputDevice.SOURCE_MOUSE_RELATIVE)
                    && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                handled = true;
                done = true;
                break;
            }

            if (mSDK == null) {
                TLog.e(TAG, "tcgsdk is null!");
                handled = false;
                done = true;
                break;
            }

            if (event.getSource() == InputDevice.SOURCE_MOUSE) {
                ((TcgSdk2) mSDK).sendRawEvent("{\"type\":\"mouseright\", \"down\":true}", null);
                handled = true;
                done = true;
                break;
            }
            sendKey(keyCode, true);
        } while (false);

        if (!done) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        TLog.d(TAG, "onKeyUp->" + event);
        boolean handled = false;
        // Mirrors onKeyDown: SOURCE_MOUSE releases the right button, and other sources send the
        // key release and continue to the superclass.
        if (mSDK == null) {
            TLog.e(TAG, "tcgsdk is null!");
            handled = false;
        } else if (event.getSource() == InputDevice.SOURCE_MOUSE) {
            ((TcgSdk2) mSDK).sendRawEvent("{\"type\":\"mouseright\", \"down\":false}", null);
            handled = true;
        } else {
            sendKey(keyCode, false);
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    /**
     * reset view scaling
     */
    public void resetScaling() {
        // Scale returns to 1 on both axes with the listener notified. The caller's pinch offset is
        // swapped for an empty Rect during the call and restored afterwards.
        Rect pinchOffset = mPinchOffset;
        setPinchOffset(new Rect());
        setScale(1.0f, 1.0f);
        mPinchOffset = pinchOffset;
    }

    public void sendKey(int keyCode, boolean down) {
        // Keyboard event carrying the Android key code unchanged, with down or up; errors and a
        // missing SDK are only logged.
        String msg = "";
        if (mSDK != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "keyboard");
                jsonObject.put("key", keyCode);
                jsonObject.put("down", down);
                ((TcgSdk2) mSDK).sendRawEvent(jsonObject.toString(), null);
            } catch (Exception e) {
                msg = "mouseDown->" + e.getMessage();
            }
        } else {
            msg = "tcgsdk is null!";
        }
        if (!TextUtils.isEmpty(msg)) {
            TLog.e(TAG, msg);
        }
    }

    /**
     * set any of type specified above
     *
     * @see CursorType
     */
    public void setCursorType(CursorType cursorType) {
        // Setting the current type again does nothing. Visibility follows the new type before the
        // type is stored. Switching to TOUCH with the remote cursor hidden re-centres the remote
        // cursor and then reaches the shared break. An enum value not listed throws
        // IllegalArgumentException.
        TLog.i(true, TAG, "set Cursor type " + cursorType);
        if (cursorType != mCursorType) {
            updateCursorVisibility(cursorType);
            switch (cursorType) {
                case TOUCH:
                    if (!mRemoteCursorShowing) {
                        resetRemoteCursorPos();
                    }
                case RELATIVE_TOUCH:
                case RELATIVE_MOVE:
                case NO_CURSOR_TOUCH:
                case NO_CURSOR:
                    break;
                default:
                    throw new IllegalArgumentException(String.format(Locale.ENGLISH, "CursorType:%s is no exists.", cursorType));
            }

            mCursorType = cursorType;
            if (mDebugView != null && mDebugView.getVisibility() == VISIBLE) {
                mDebugView.setOtherText("cursor:" + mCursorType);
            }
        }
    }

    /**
     * set the move distance can be moved of local cursor
     * clamped to [0.01,10.0]
     */
    public void setMoveSensitivity(float sensitivity) {
        // Clamped, so 20 becomes 10 and 0 becomes 0.01; the log shows the requested value.
        mMoveSensitivity = (float) Math.max(0.01, Math.min(10, sensitivity));
        TLog.d(TAG, " set move sensitivity " + sensitivity);
    }

    public void setOnGameViewTapListener(IOnGameViewTapListener listener) {
        this.mTouchModeListener = listener;
    }

    /**
     * @param listener the listener which will override the default listener when cursor type is CursorType.RELATIVE_TOUCH
     * @see CursorType#RELATIVE_TOUCH
     */
    public void setOnGameViewTouchListener(IOnGameViewTouchListener listener) {
        this.mRelativeTouchModeListener = listener;
    }

    public void setOnPinchZoomListener(IPinchZoomListener listener) {
        mPinchZoomListener = listener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Flags an outside listener for handleMotion's inverse mapping; init resets the flag after
        // installing its own listener.
        mSetOnTouchListenerByUser = true;
        super.setOnTouchListener(l);
    }

    public void setPinchOffset(Rect offset) {
        // Kept by reference, so later changes to the Rect affect pivot clamping.
        mPinchOffset = offset;
    }

    public void setSDK(ITcgSdk sdk) {
        // Registers every listener first, then restores any status a detached view saved under
        // TAG; loadStatus defers its SDK calls with post.
        mSDK = sdk;
        if (mSDK != null) {
            mSDK.registerStatsListener(this);
            mSDK.registerReconnectListener(this);
            mSDK.registerCursorVisibilityChangeListener(this);
            mSDK.registerCursorBitmapListener(this);
            mSDK.registerTcgListener(this);
            mSDK.registerRemoteDesktopChangeListener(this);
            mSDK.registerResolutionChangeListener(this);
            Object obj = mSDK.getObj(TAG);
            if (obj != null) {
                GameViewStatus savedState = (GameViewStatus) obj;
                loadStatus(savedState);
            }
        }
    }

    public void setTouchClickKey(CursorType.TouchClickKey key) {
        TLog.d(TAG, "set touch click key " + key);
        mTouchKey = key;
    }

    @Override
    protected void updateViewAccordingRemoteDesktop() {
        // Refreshes the cursor image and size for the new desktop, then centres the cursor view.
        updateCursor();
        resetCursorPos();
    }

    /**
     * State carried across detach and reattach through the SDK's object store; only saveStatus
     * creates instances.
     */
    static class GameViewStatus {
        public boolean enableDebugView;
        public boolean remoteCursorShowing;
        public CursorType cursorType;
        public Bitmap cursorBitmap;
        public int cursorX;
        public int cursorY;
        public CursorType.TouchClickKey touchKey;
        public float moveSensitivity;
        public int hotSpotX;
        public int hotSpotY;
        public ScaleType scaleType;
        public int remoteLeft;
        public int remoteTop;
        public int remoteWidth;
        public int remoteHeight;
        public float lastX;
        public float lastY;

        private GameViewStatus() {
        }

        @Override
        public String toString() {
            return "GameViewStatus{" +
                    "enableDebugView=" + enableDebugView +
                    ", remoteCursorShowing=" + remoteCursorShowing +
                    ", cursorType=" + cursorType +
                    ", cursorBitmap=" + cursorBitmap +
                    ", cursorX=" + cursorX +
                    ", cursorY=" + cursorY +
                    ", touchKey=" + touchKey +
                    ", moveSensitivity=" + moveSensitivity +
                    ", hotSpotX=" + hotSpotX +
                    ", hotSpotY=" + hotSpotY +
                    ", scaleType=" + scaleType +
                    ", remoteLeft=" + remoteLeft +
                    ", remoteTop=" + remoteTop +
                    ", remoteWidth=" + remoteWidth +
                    ", remoteHeight=" + remoteHeight +
                    '}';
        }
    }

    enum RemoteCursorType {
        /**
         * none for cursor
         */
        NONE(-1),
        /**
         * use native mouse pointer
         */
        LOCAL(0),
        /**
         * use remote system cursor
         */
        REMOTE_SRC(1),
        /**
         * use custom cursor
         */
        REMOTE_DRAW(2);
        /**
         * Integer passed to the SDK by setRemoteCursorType.
         */
        public final int value;

        RemoteCursorType(int value) {
            this.value = value;
        }
    }

    /**
     * One touch sample stamped with the wall-clock time from mouseMove. movementX and movementY
     * hold the change from the pointer's previous sample, or the initial centre offset on the very
     * first event.
     */
    static class MoveEvent {
        TouchEvent type;
        float x, y;
        float movementX, movementY;
        long eventTime;

        MoveEvent(TouchEvent type, float x, float y, float movementX, float movementY, long eventTime) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.movementX = movementX;
            this.movementY = movementY;
            this.eventTime = eventTime;
        }

        @Override
        public String toString() {
            return type.toString() + "(" + x + "," + y + ")[" + movementX + "," + movementY + "]" + eventTime;
        }
    }

    /**
     * Touch phases; toString pads the names to equal width so log lines line up.
     */
    enum TouchEvent {
        TOUCH_START {
            @Override
            public final String toString() {
                return "Touch Start";
            }
        },
        TOUCH_MOVE {
            @Override
            public final String toString() {
                return "Touch Move ";
            }
        },
        TOUCH_END {
            @Override
            public final String toString() {
                return "Touch End  ";
            }
        },
    }

}
