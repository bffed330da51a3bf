/*
 * Side drawer popup for a running game. Its progress button starts a Timer that posts a message to
 * a Handler every two seconds; the Handler reads the game's task from TasksManager and shows its
 * progress until it completes or an exception occurs. The exit button asks for confirmation, sends
 * a logout GET request on a background thread, finishes the host Activity and closes the drawer.
 * setTimeOut and setDelay update labels from outside. The timer field is shared by the click
 * listener, the Handler and dismiss, and progressButton stays null until onCreate runs.
 */
package com.dorriria.appbox.util.floatview.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.DrawerPopupView;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.dorriria.appbox.R;
import com.dorriria.appbox.down.TasksManager;
import com.dorriria.appbox.down.TasksManagerModel;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CustomDrawerPopupView extends DrawerPopupView {
    // 是否点击下载按钮了
    Boolean isDown = true;
    /**
     * Assigned in onCreate; the Handler checks it for null before its first update.
     */
    ProgressButton progressButton;

    // 游戏id
    String gameId;
    String userToken;
    String baseUrl;

    // 任务
    Timer timer = new Timer();

    LocalBroadcastManager localBroadcastManager;
    private static final String TAG = "HDYY_GAME";

    TextView drawerTextView;

    /**
     * One Intent is reused for every click, its data extra is overwritten each time, and it
     * reaches only receivers registered with the local broadcast manager for this action.
     */
    Intent intent = new Intent("com.example.hdyy");

    public CustomDrawerPopupView(Context context, String gameId, String userToken, String baseUrl) {
        super(context);
        this.gameId = gameId;
        this.userToken = userToken;
        this.baseUrl = baseUrl;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // The cast requires the popup to be built with an Activity context, otherwise a
        // ClassCastException is thrown.
        localBroadcastManager = LocalBroadcastManager.getInstance((Activity) getContext());
        ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin = 0;

        // 下载进度按钮
        progressButton = findViewById(R.id.button_progress);
        progressButton.setMaxProgress(100);
        // Every click broadcasts, but polling starts only on the first click.
        progressButton.setOnClickListener(view -> {

            intent.putExtra("data", "点击了下载");
            localBroadcastManager.sendBroadcast(intent);
            // Guard keeps polling to a single start.
            if (isDown) {
                gameDownStart();
                isDown = false;
            }
        });

        // 退出按钮
        View exitBtn = findViewById(R.id.exitBtn);
        exitBtn.setOnClickListener(view -> {
            // 这里顶层activity会结束 所以设置true销毁弹窗
            XPopup.Builder builder = new XPopup.Builder(getContext()).isDestroyOnDismiss(true);
            ConfirmPopupView confirmPopupView = builder.asConfirm("提示", "确定要退出吗？",
                    () -> {
                        // The logout request runs on its own thread, so it is not waited for
                        // before the Activity finishes and the drawer is dismissed.
                        stopGameToService();
                        ((Activity) getContext()).finish();
                        dismiss();
                    });
            confirmPopupView.show();
        });

        // 会员卡按钮
        findViewById(R.id.vip_card).setOnClickListener(view -> {
            Toast.makeText(getContext(), "此功能尚未开放，敬请期待！", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Bound to the Looper of the thread that constructed the popup, so the Timer thread's messages
     * are handled there and can touch the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                TasksManagerModel taskModelByGameId = TasksManager.getImpl().getTaskModelByGameId(gameId);
                int progressByTaskId = TasksManager.getImpl().getProgress(taskModelByGameId.getId());
                // 获取描述
                String descText = TasksManager.getImpl().getDescText(gameId);

                if (progressButton != null) {
                    progressButton.setText(descText + progressByTaskId + "%");
                    progressButton.setProgress(progressByTaskId);
                }
                // Progress 99 counts as done: a task reporting 99 shows the completed text at 100
                // and stops the timer.
                if (progressByTaskId == 99 || "下载完成".equals(descText)) {
                    progressButton.setText("下载完成");
                    progressButton.setProgress(100);
                    timer.cancel();
                }

            } catch (Exception ignored) {
                // Any exception while reading the task stops polling silently, leaving the button
                // at its last value.
                timer.cancel();
            }

        }
    };

    // 下载开始
    protected void gameDownStart() {
        // First poll after 1 second, then every 2 seconds. A fresh Timer, as dismiss() may have
        // cancelled the first one.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                // A new empty Message is sent on each tick; the Handler ignores its contents and
                // reads the progress itself.
                handler.sendMessage(message);
            }
        }, 1000, 2 * 1000);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stops polling when the drawer closes.
        timer.cancel();
    }

    TextView delayTextView;

    public void setTimeOut(String timeOut) {
        if (drawerTextView == null) {
            drawerTextView = (TextView) findViewById(R.id.drawer_timeOut);
        }
        // The view is looked up once and cached; timeOut is shown exactly as given.
        drawerTextView.setText("剩余体验时间：" + timeOut);
    }

    public void setDelay(long delay) {
        if (delayTextView == null) {
            delayTextView = findViewById(R.id.drawer_delay);
        }
        delayTextView.setText("延迟：" + delay + "ms");
        // Only values above 80 ms turn red: 81 is red, 80 is green.
        if (delay > 80) {
            delayTextView.setTextColor(Color.rgb(255, 0, 0));
        } else {
            delayTextView.setTextColor(Color.rgb(0, 255, 0));
        }
    }

    // 退出
    protected void stopGameToService() {
        // The blocking OkHttp execute call has to stay off the main thread, where Android rejects
        // network access.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                // Only the token is URL-encoded as UTF-8; gameId is appended as it is.
                String requestUrl = baseUrl + "/game/tencentCloudOut" + "?token=" + URLEncoder.encode(userToken, "UTF-8") + "&game_id=" + gameId;
                Request getOutReq;
                getOutReq = new Request.Builder()
                        .url(requestUrl)
                        .get()
                        .build();

                Call gameGetOutCall = client.newCall(getOutReq);

                Response response = gameGetOutCall.execute();
                // The body is read fully into a string only for the debug log; an IOException here
                // or from the request just logs a generic error.
                String responseText = response.body().string();
                Log.d(TAG, "退出游戏responseText: " + responseText);

            } catch (IOException e) {
                Log.e(TAG, "请求出错");
            }
        }).start();

    }

    @Override
    protected int getImplLayoutId() {
        // DrawerPopupView inflates this layout as the drawer content; it must hold the ids looked
        // up in onCreate and in the label setters.
        return R.layout.custom_drawer_popup2;
    }
}
