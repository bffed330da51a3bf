/*
 * Runs one Tencent cloud-game session full screen with a time limit, taking its settings from a
 * JSON string in the "params" intent extra. onCreate parses the settings, builds the surface, a
 * loading popup and the SDK. The SDK's init callback passes its client session to
 * queryGameSession, which asks the backend for a server session and starts the stream with it.
 * Once the stream connects, a Timer thread sends the remaining seconds each second to a
 * main-thread Handler, which updates a label, warns at 15 and 3 seconds and closes the screen at
 * 0.
 */
package com.dorriria.appbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.enums.PopupPosition;
import com.dorriria.appbox.util.floatview.view.CustomDrawerPopupView;
import com.tencent.tcgsdk.api.IJitterListener;
import com.tencent.tcgsdk.api.LogLevel;
import com.tencent.tcgsdk.api.ScaleType;
import com.tencent.tcgsdk.api.TcgErrorType;
import com.tencent.tcgsdk.api.mobile.Configuration;
import com.tencent.tcgsdk.api.mobile.ITcgMobileListener;
import com.tencent.tcgsdk.api.mobile.ITcgSdk;
import com.tencent.tcgsdk.api.mobile.MobileSurfaceView;
import com.tencent.tcgsdk.api.mobile.MobileTcgSdk;

import gdut.bsx.view.FloatDragLayout;
import gdut.bsx.view.utils.DisplayUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GameCloud extends Activity {
    //腾讯云游，包名对应的游戏id
    protected int APP_ID;
    protected String TAG = "HDYY_GAME";
    private MobileSurfaceView mGameView;
    private ITcgSdk mSDK;
    /**
     * Used by createTimeOutView to schedule the countdown, and cancelled by onDestroy and by the
     * tick itself; a cancelled Timer cannot be scheduled again.
     */
    Timer timer = new Timer();
    private TextView pingTextView;
    private TextView timeOutTextView;
    /**
     * The first createTimeOutView call clears this, so the countdown label and the timer are set
     * up only once, even if onConnectionSuccess fires again.
     */
    private Boolean isInit = true;
    /**
     * The loading popup from initView; it is dismissed when the first frame is drawn or when
     * handlerErrAndExit closes the screen.
     */
    BasePopupView popupView;
    //游戏需要的参数
    private String userToken, baseUrl, gameId, game_id;

    /**
     * Seconds of play left, 600 unless the "secs" key sets it; the timer thread decrements it and
     * sends its current value in each message, so the main thread reads only the copy in msg.arg1.
     */
    private int timeOut = 600;
    //悬浮窗
    private CustomDrawerPopupView drawerPopupView;

    private final IJitterListener jitterListener = new IJitterListener() {
        @Override
        public void onJitter(long delay) {
            // The first jitter callback creates the ping label. Each callback displays the delay,
            // in red above 80 ms and green otherwise.
            if (pingTextView == null) {
                addPingChild();
            }
            pingTextView.setText(delay + "ms");
            if (delay > 80) {
                pingTextView.setTextColor(Color.rgb(255, 0, 0));
            } else {
                pingTextView.setTextColor(Color.rgb(0, 255, 0));
            }
            // The drawer gets the delay only while it is showing; otherwise only the on-screen
            // label changes.
            if (drawerPopupView.isShow()) {
                drawerPopupView.setDelay(delay);
            }
        }
    };

    private final ITcgMobileListener mTcgLifeCycleImpl = new ITcgMobileListener() {
        @Override
        public void onConnectionTimeout() {
            Toast.makeText(GameCloud.this, "云游戏连接超时,请稍后再试！！", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onInitSuccess(String clientSession) {
            // Continues the start-up chain: the SDK's client session must be exchanged for a
            // server session before mSDK.start can run.
            queryGameSession(clientSession);
        }

        @Override
        public void onInitFailure(int errorCode) {
            //接入方处理错误
            Log.e(TAG, String.format(Locale.CHINESE, "onInitFailure:%d", errorCode));
            Toast.makeText(GameCloud.this, "云游戏初始化失败失败,请稍后再试！", Toast.LENGTH_LONG).show();
            finish();

        }

        @Override
        public void onConnectionFailure(int errorCode, String errString) {
            //接入方处理错误
            Log.e(TAG, String.format(Locale.CHINESE, "onConnectionFailure:%d %s", errorCode, errString));
            Toast.makeText(GameCloud.this, "云游戏已退出！", Toast.LENGTH_LONG).show();
            // The user logout is the backend's stop that the countdown asks for at 3 s; the
            // countdown then closes the screen at 0.
            if (errorCode != TcgErrorType.CONN_ERROR_USER_LOGOUT) finish();
        }

        @Override
        public void onConnectionSuccess() {
            //接入方处理
            Log.e(TAG, "云游戏连接成功");
            // The countdown starts only after the stream connects, so loading time does not count
            // against the limit.
            createTimeOutView();
        }

        // The loading popup stays up until the first video frame arrives, not just until the
        // connection succeeds.
        @Override
        public void onDrawFirstFrame() {
            //接入方处理
            if (popupView.isShow()) popupView.dismiss();
        }

        @Override
        public void onConfigurationChanged(Configuration configuration) {
            //接入方处理
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //竖屏
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //横屏
            }
        }
    };

    /**
     * Built during construction on the main thread, so its messages run there. Worker threads use
     * it to end the screen, and every message does the same, whatever its what value.
     */
    private Handler handlerErrAndExit = new Handler(){
        @SuppressLint("ShowToast")
        public void handleMessage(android.os.Message msg) {
            Toast.makeText(GameCloud.this,"云游戏服务器繁忙 请稍后重试",Toast.LENGTH_SHORT).show();
            if (popupView.isShow()) popupView.dismiss();
            finish();
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is a JSON object with the keys CloudGameAppID, token, baseUrl, gameId, game_id
        // and secs.
        String params = getIntent().getStringExtra("params");

        // Each key must be present, because opt returns null for a missing key and the toString
        // call would then throw. A JSONException from malformed JSON is only printed, and later
        // fields keep their defaults, such as timeOut 600.
        try {
            APP_ID = Integer.valueOf(new JSONObject(params).opt("CloudGameAppID").toString());
            userToken =  new JSONObject(params).opt("token").toString();
            baseUrl = new JSONObject(params).opt("baseUrl").toString();
            gameId = new JSONObject(params).opt("gameId").toString();
            game_id = new JSONObject(params).opt("game_id").toString();
            timeOut =  Integer.parseInt(new JSONObject(params).opt("secs").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // initView must run before initSdk, because the SDK builder takes the renderer of the
        // surface that initView creates.
        initView();
        initSdk();
        drawerPopupView = new CustomDrawerPopupView(this, game_id, userToken, baseUrl);

        //悬浮窗
        ViewGroup contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        // The 50 dp draggable button is added to the content view after setContentView, so it sits
        // above the game surface at the bottom edge.
        FloatDragLayout floatDragLayout = new FloatDragLayout(this);
        floatDragLayout.setBackgroundResource(R.mipmap.ic_launcher_round);
        int space = DisplayUtil.dp2px(this, 50);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(space, space);
        floatDragLayout.setLayoutParams(layoutParams);
        // The gravity is set on the same params object that setLayoutParams already holds, and the
        // object is passed again to addView, so the gravity takes effect.
        layoutParams.gravity = Gravity.BOTTOM;
        contentView.addView(floatDragLayout, layoutParams);

        //点击事件
        floatDragLayout.setOnClickListener(v -> {
            // Each click builds a new XPopup around the single drawer instance created in
            // onCreate, sliding in from the right.
            new XPopup.Builder(this)
                    .isDestroyOnDismiss(true)
                    .popupPosition(PopupPosition.Right)
                    .hasStatusBarShadow(true)
                    .asCustom(drawerPopupView)
                    .show();
        });
    }

    private void initView() {
        mGameView = new MobileSurfaceView(this);
        mGameView.setScaleType(ScaleType.ASPECT_FILL);
        // The surface becomes the activity's content, so android.R.id.content later holds it
        // together with the overlay labels and the button.
        setContentView(mGameView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            /// 设置以下属性是为了适配刘海屏全面屏手机，如果不适配刘海屏手机，可以不加以下代码
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flag);

            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }

        // Shown at once and kept until onDrawFirstFrame or handlerErrAndExit dismisses it.
        popupView = new XPopup.Builder(this).asLoading("正在加载中").show();
    }


    private void initSdk() {
        // APP_ID has been parsed from the intent by onCreate before initSdk runs.
        MobileTcgSdk.Builder builder = new MobileTcgSdk.Builder(getApplicationContext(), APP_ID, mTcgLifeCycleImpl, mGameView.getViewRenderer());
        builder.logLevel(LogLevel.INFO);
        mSDK = builder.build();
        mGameView.setSDK(mSDK);
        // Delays are reported from here on; the first one creates the ping label.
        mSDK.registerJitterListener(jitterListener);
    }


    protected void queryGameSession(String clientModeSession) {
        // The session query blocks on network I/O, so it runs on a plain thread. On any failure,
        // whether a non-200 HTTP status, a non-"200" body code, or an I/O or JSON error, it posts
        // to handlerErrAndExit, which shows a toast, closes the loading popup and finishes the
        // screen on the main thread.
        new Thread(() -> {
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                String serverSession = null;
                // Only the token and the client session are URL-encoded; gameId and game_id are
                // appended as they are.
                String url = this.baseUrl
                        + "/game/tencentCloud?gameId="+gameId+"&token="+URLEncoder.encode(userToken, "UTF-8")
                        + "&clientSession="+URLEncoder.encode(clientModeSession, "UTF-8")+"&game_id="+game_id;
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                Call call = okHttpClient.newCall(request);
                Response response = call.execute();
                if (response.code() == 200) {
                    // body().string() reads the whole body and closes the response, so only the
                    // non-200 branch closes it by hand.
                    String responseText = response.body().string();
                    Log.d(TAG, "responseText: " + responseText);
                    String data = new JSONObject(responseText).optString("data");
                    String code = new JSONObject(responseText).optString("code");
                    if(code.equals("200")) {
                        // The data field holds a nested JSON object whose ServerSession value
                        // starts the stream. If data is absent, optString gives an empty string,
                        // new JSONObject throws, and the catch ends the screen.
                        serverSession = new JSONObject(data).get("ServerSession").toString();
                        // start is called from this worker thread, not from the main thread.
                        mSDK.start(serverSession);
                    }else {
                        handlerErrAndExit.sendEmptyMessage(0);
                    }
                }else {
                    response.close();
                    handlerErrAndExit.sendEmptyMessage(0);
                }
            } catch (IOException | JSONException e) {
                handlerErrAndExit.sendEmptyMessage(0);
            }
        }).start();
    }

    //退出云服务器
    protected void stopGameToService() {
        // Fire-and-forget: the reply is only logged, and so is a failed request, so the screen
        // still closes at 0 either way.
        new Thread(() -> {
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                String url = this.baseUrl+ "/game/tencentCloudOut?token="+URLEncoder.encode(userToken, "UTF-8")+"&game_id="+game_id;
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                Call call = okHttpClient.newCall(request);
                Response response = call.execute();
                String responseText = response.body().string();
                Log.d(TAG, "退出游戏responseText: " + responseText);
            } catch (IOException e) {
                Log.e(TAG, "请求出错");
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the stream and the countdown however the screen closes, including a finish from
        // the error handler or a failed init.
        mSDK.stop();
        timer.cancel();
    }



    /**
     * The first tick comes 1 s after scheduling, then one every 1 s; with timeOut 600 the messages
     * carry 600, 599, 598 and so on.
     */
    private void createTimeOutView(){
        if(isInit) {
            isInit = false;
            addTimeOutChild();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.arg1 = timeOut;
                    if (timeOut != -1) {
                        timeOut--;
                    } else {
                        timer.cancel();
                    }
                    handler.sendMessage(msg);
                }

            }, 1000, 1000);
        }
    }

    /**
     * Places the ping label 300 px from the left, to the right of the countdown label at 100 px,
     * both at the top of the content view.
     */
    private void addPingChild(){
        ViewGroup contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        if(pingTextView == null ) pingTextView = new TextView(GameCloud.this);
        pingTextView.setX(300);
        pingTextView.setTextSize(12);
        contentView.addView(pingTextView);
    }

    private void addTimeOutChild(){
        ViewGroup contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        if(timeOutTextView == null ) timeOutTextView = new TextView(GameCloud.this);
        timeOutTextView.setX(100);
        timeOutTextView.setTextSize(12);
        contentView.addView(timeOutTextView);
    }


    /**
     * Created on the main thread like handlerErrAndExit, so updates coming from the timer thread
     * are applied there.
     */
    Handler handler = new Handler(){
        @SuppressLint("ShowToast")
        public void handleMessage(android.os.Message msg) {
            int timeOut_msg = msg.arg1;
            // At 15, 3 and 0 only the matching action runs, and the label is not updated for that
            // second.
            if(timeOut_msg == 15) {
                Toast.makeText(getApplication(), "体验时间鸡酱结束！", Toast.LENGTH_LONG).show();
            }else if(timeOut_msg == 3){
                Toast.makeText(getApplication(), "体验时间结束, 请下次再来", Toast.LENGTH_LONG).show();
                // Asking the backend to stop at 3 leaves time for its logout to arrive before the
                // screen closes at 0.
                stopGameToService();
            }else if (timeOut_msg == 0) {
                stopGame();
                finish();
            } else{
                // This formats the message's value: 125 seconds shows as "2:05", 130 as "2:10".
                int secTimeOut = timeOut_msg % 60;//秒
                int minTimeOut = timeOut_msg / 60;
                String timeOut_ = secTimeOut < 10 ? minTimeOut + ":0" + secTimeOut : minTimeOut +":"+ secTimeOut;
                if (timeOutTextView != null) {
                    timeOutTextView.setText(timeOut_);
                }
                // The drawer gets the same text only while it is open.
                if (drawerPopupView.isShow()) {
                    drawerPopupView.setTimeOut(timeOut_);
                }
            }
        }
    };



    /**
     * Ends the stream when the countdown reaches 0; the finish that follows leads to onDestroy,
     * which stops the SDK as well.
     */
    private void stopGame(){
        mSDK.stop();
    }

    /**
     * With back ignored, the screen ends only through finish, called from the countdown, a failure
     * callback or the error handler.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }
}
