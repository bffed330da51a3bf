/*
 * Exposes native helpers to JavaScript as the NativeUtils module: game download tasks and their
 * status, APK install and download path, the hot-update bundle folder, and launching the
 * cloud-game screen. Calls take ReadableMap or string arguments and mostly answer through optional
 * callbacks, with plain strings or JSON text; most failures are caught and only logged. The
 * constructor also listens for a local broadcast and forwards it to JavaScript as a DOWN_GAME
 * event.
 */
package com.dorriria.appbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.game.sdk.db.impl.UserLoginAndPackagedao;
import com.game.sdk.db.impl.UserLoginInfodao;
import com.game.sdk.domain.UserInfo;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.dorriria.appbox.down.GameDownView;
import com.dorriria.appbox.down.TasksManager;
import com.dorriria.appbox.down.TasksManagerModel;
import com.dorriria.appbox.util.BaseAppUtil;
import com.dorriria.appbox.util.BaseFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeUtilsModel extends ReactContextBaseJavaModule {
    public String TAG = "HDYY";
    /**
     * Static, so every instance and every call shares the context of the most recently constructed
     * module.
     */
    private static ReactApplicationContext reactContext;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Only broadcasts with this action reach downGameReceiver.
     */
    IntentFilter intentFilter = new IntentFilter("com.example.hdyy");
    public NativeUtilsModel(ReactApplicationContext rc) {
        super(rc);
        reactContext = rc;
        localBroadcastManager = LocalBroadcastManager.getInstance(reactContext);

        BroadcastReceiver downGameReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WritableMap eventData = Arguments.createMap();
                eventData.putString("status", "下载游戏");
                // Each matching broadcast emits DOWN_GAME with a fixed status; the intent's extras
                // are not read.
                sendEvent(reactContext, "DOWN_GAME", eventData);

            }
        };
        localBroadcastManager.registerReceiver(downGameReceiver,intentFilter);

    }
    private void sendEvent(ReactContext reactContext,String eventName, @Nullable WritableMap params){
        // Emits through RCTDeviceEventEmitter, so JavaScript receives the event through a device
        // event listener registered under eventName.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName,params);
    }
    //初始化和清除游戏
    @ReactMethod
    public void InitDownloadTask()
    {
        // Prepares the shared TasksManager and gives GameDownView the React context through a
        // throwaway instance.
        TasksManager.getImpl().init();
        new GameDownView().setReactContext(reactContext);
    }

    @ReactMethod
    public void gotoLoadGame(ReadableMap params){
        try{
            GameDownView game = new GameDownView();
            String gameId;
            try {
                // JavaScript may pass gameId as a string or a number; getString throws on a
                // number, so the fallback turns 42 into "42".
                gameId = params.getString("gameId");
            } catch (Exception e) {
                gameId = String.valueOf(params.getInt("gameId"));
            }
            String downUrl = params.getString("downUrl");
            String gameName = params.getString("gameName");
            String gameIcon = params.getString("gameIcon");
            String packageName = params.getString("packageName");


            //获取游戏当前状态

            String gameStatus = game.getGameStatus(gameId,downUrl,gameName,gameIcon);
            // getGameStatus is given the game's URL, name and icon on this instance before
            // onClickDownLoad is called on the same instance.
            Log.e(TAG,"当前游戏状态"+gameStatus+"packageName"+packageName);

            //开始下载游戏
            game.onClickDownLoad();

            //保存用户名和包名
            saveUsernameAndPackageName(packageName);

        }catch (Exception e){
          // Any failure, including a missing key or a failed save of the user and package, is only
          // logged, and JavaScript gets no reply.
          Log.i(TAG,String.valueOf(e));
        }
    }
    @ReactMethod
    public void getGameStatus(ReadableMap params, @Nullable Callback successBack){
        GameDownView game = new GameDownView();
        String gameId;
        try {
            gameId = params.getString("gameId");
        } catch (Exception e) {
            gameId = String.valueOf(params.getInt("gameId"));
        }
        String downUrl = params.getString("downUrl");
        String gameName = params.getString("gameName");
        String gameIcon = params.getString("gameIcon");

        //获取游戏当前状态

        String status = game.getGameStatus(gameId,downUrl,gameName,gameIcon);

        // The callback may be null; the status is then computed and dropped.
        if (successBack != null) {
            successBack.invoke(status);
        }
    }

    @ReactMethod
    public void getAllTaskList(Callback successBack){

        // Each task becomes an object with gameId, currentProgress, gameName, gameIcon, downUrl
        // and status; a task whose fields fail to serialise is skipped.
        List<TasksManagerModel> taskList = TasksManager.getImpl().getAllTasks();
        JSONArray jsonArray = new JSONArray();
        for (TasksManagerModel task : taskList) {
            JSONObject item = new JSONObject();
            String gameId = task.getGameId();
            try {
                item.put("gameId", gameId);
                item.put("currentProgress", TasksManager.getImpl().getProgress(task.getId()));
                item.put("gameName",  task.getGameName());
                item.put("gameIcon", task.getGameIcon());
                item.put("downUrl", task.getUrl());
                item.put("status", TasksManager.getImpl().getStatusText(gameId));
                jsonArray.put(item);
            }catch (Exception e) {
                Log.i(TAG,String.valueOf(e));

            }
        }

        // The array is returned as JSON text, so JavaScript has to parse it; with no tasks it is
        // "[]".
        successBack.invoke(jsonArray.toString());
    }

    @ReactMethod
    public void deleteGameTask(ReadableMap params, @Nullable Callback successBack){
        try {
            String gameId;
            try {
                gameId = params.getString("gameId");
            } catch (Exception e) {
                gameId = String.valueOf(params.getInt("gameId"));
            }
            GameDownView game = new GameDownView();
            JSONObject item = new JSONObject();
            // The reply is JSON text such as {"delete":true}, holding the result of
            // deleteTaskByModel.
            Boolean del = game.deleteTaskByModel(gameId);
            item.put("delete", del);
            if (successBack != null) {
                successBack.invoke(item.toString());
            }
        }catch(Exception e){
            Log.e(TAG,String.valueOf(e));
        }
    }

    //安装游戏

    @ReactMethod
    public void installApkForPath(ReadableMap params){

        try {
            String apkPath = params.getString("apkPath");

            // Uses the application instance as context, so MainApplication.onCreate must already
            // have run.
            BaseAppUtil.installApk(MainApplication.getInstance(),new File(apkPath));

        } catch (Exception e) {
            Log.e(TAG,String.valueOf(e));
        }
    }
    @ReactMethod
    public void getApkDownloadPath(Callback successBack){
        try {
            Context context = FileDownloadHelper.getAppContext();
            // Resolves the 1tsdkDownload folder under the app path that BaseFileUtil returns.
            String apkFileDownPath = BaseFileUtil.getApplicationPath(context, "1tsdkDownload");
            if (successBack != null) {
                successBack.invoke(apkFileDownPath);
            }
        }catch(Exception e){
            Log.e(TAG,String.valueOf(e));
        }
    }
    @Override
    public String getName() {
        // JavaScript reaches these methods as NativeModules.NativeUtils.
        return "NativeUtils";
    }

    @ReactMethod
    public void saveJsBundlePath(String pathName) {
        try {
            SharedPreferences preferences = reactContext.getSharedPreferences("themeFileName", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("pathName", pathName);
            // commit writes synchronously; MainApplication.getJsBundlePath reads this value when
            // ReactNativeHost next asks for the bundle file.
            edit.commit();
        } catch (Exception e) {
            Log.e(TAG,String.valueOf(e));
        }
    }

    //保存用户名和包名到本地，用于登录账号
    protected void saveUsernameAndPackageName(String packageName){
      // Copies the username and password of the last logged-in user, pairs them with the game's
      // package name and saves them as a one-item list.
      UserInfo  lastUserInfo = UserLoginInfodao.getInstance(reactContext).getUserInfoLast();
        UserInfo userInfo = new UserInfo();
        userInfo.username = lastUserInfo.username;
        userInfo.password = lastUserInfo.password;
        userInfo.packageName = packageName;
        List<UserInfo> ulist = new ArrayList<UserInfo>();
        ulist.add(userInfo);
        UserLoginAndPackagedao.getInstance(reactContext).saveUserInfoAndPackageName(ulist);
    }

    //打开云游戏页面
    @ReactMethod
    public void startActivityFromJS(String param){
        String packageName = reactContext.getPackageName();
        try {
            Activity currentActivity = getCurrentActivity();

            // With no current activity, nothing is launched and no error is reported.
            if (null != currentActivity) {
                // The application id matches this package here, so the name resolves to GameCloud;
                // param becomes the "params" JSON that GameCloud.onCreate parses.
                Class toActivity = Class.forName(packageName+".GameCloud");
                Intent intent = new Intent(currentActivity, toActivity);
                intent.putExtra("params",param);
                currentActivity.startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, such as a missing class, reaches JavaScript as an illegal-argument
            // error carrying the cause's message.
            throw new JSApplicationIllegalArgumentException("不能打开Activity : " + e.getMessage());
        }
    }

}
