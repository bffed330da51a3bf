/*
 * Bridges download events for one game to React Native. getGameStatus records the game's id, url,
 * name and icon and registers this view with TasksManager. The task callbacks then turn each state
 * change into a map with one "status" string and emit it as event "EventReminder" plus the id.
 * prepareDown and onClickDownLoad start downloads through DownloadHelper, and deleteTaskByModel
 * removes the task and emits a reset text. Every emit goes through one static React context that
 * setReactContext must set first.
 */
package com.dorriria.appbox.down;

import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import javax.annotation.Nullable;

public class GameDownView extends BaseDownView {

    private String status;
    /**
     * Set by getGameStatus; it forms the event name suffix, so "7" gives "EventReminder7", and it
     * seeds the models built in prepareDown.
     */
    private String gameId;
	private String downUrl;
	private String gameName;
	private String gameIcon;
	private int layoutResId;
	private TextView textView;
	/**
	 * Static, so every instance emits through the last context passed to setReactContext, and it
	 * stays null until that call is made.
	 */
	private static ReactApplicationContext reactContext;

    //接收传递的上下文参数
    public void setReactContext(ReactApplicationContext context){
        reactContext=context;
    }

    //向RN发送事件
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        // A null context makes getJSModule throw, and the exception is caught and only logged, so
        // events sent before setReactContext are dropped.
        try{
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }catch (Exception e){
            LogUtils.e("HDYY",String.valueOf(e));
        }
    }


    /**
     * 获取游戏下载状态
     * @param gameId
     * @param downUrl
     * @param gameName
     * @param gameIcon
     * @return
     */
    public String getGameStatus(String gameId, String downUrl, String gameName, String gameIcon) {
        // Fields are stored before the listener is registered, so callbacks and a later
        // prepareDown use this game's values.
        this.gameId = gameId;
        this.downUrl = downUrl;
        this.gameName = gameName;
        this.gameIcon = gameIcon;
        String status=TasksManager.getImpl().getStatusText(gameId);
        TasksManager.getImpl().addDownloadListenerById(gameId, this);
        return status;
    }


    public Boolean deleteTaskByModel(String uniquekey) {
        TasksManagerModel model=TasksManager.getImpl().getTaskModelByGameId(uniquekey);
        // Unregisters before deleting; the reset event below is keyed by the argument, not the
        // stored gameId.
        TasksManager.getImpl().removeDownloadListenerById(uniquekey,this);
        Boolean flag=TasksManager.getImpl().deleteTaskByModel(model);
        WritableMap params=Arguments.createMap();
        params.putString("status","重新下载");
        sendEvent(reactContext,"EventReminder"+uniquekey,params);
        return flag;
    }

    /**
     * 下载等待的回调
     * @param model
     * @param soFarBytes
     * @param totalBytes
     */
    @Override
    public void pending(TasksManagerModel model, final int soFarBytes, final int totalBytes) {
        // Byte counts are ignored; only a fixed waiting text is sent.
        WritableMap params=Arguments.createMap();
        params.putString("status","等待中");
        sendEvent(reactContext,"EventReminder"+gameId,params);
    }

    /**
     * 下载进度的回调
     * @param model
     * @param soFarBytes
     * @param totalBytes
     */
    @Override
    public void progress(TasksManagerModel model, final int soFarBytes, int totalBytes) {
        // Progress comes from TasksManager by the model's int id; a result of 42 is sent as the
        // string "42".
        status=""+TasksManager.getImpl().getProgress(model.getId());
        WritableMap params=Arguments.createMap();
        params.putString("status",status);
        sendEvent(reactContext,"EventReminder"+gameId,params);
    }

    /**
     * 下载成功的回调
     * @param model
     */
    @Override
    public void completed(TasksManagerModel model) {
        status="安装";
        WritableMap params=Arguments.createMap();
        // Two events go out in order: "100", then the install text.
        params.putString("status","100");
        sendEvent(reactContext,"EventReminder"+gameId,params);

        WritableMap installParams=Arguments.createMap();
        installParams.putString("status","安装");
        sendEvent(reactContext,"EventReminder"+gameId,installParams);
    }

    /**
     * 下载暂停的回调
     * @param model
     * @param soFarBytes
     * @param totalBytes
     */
    @Override
    public void paused(TasksManagerModel model, int soFarBytes, int totalBytes) {
        status="继续";
        WritableMap params=Arguments.createMap();
        params.putString("status",status);
        sendEvent(reactContext,"EventReminder"+gameId,params);

    }

    /**
     * 下载出错的回调
     * @param model
     * @param throwable
     */
    @Override
    public void error(TasksManagerModel model, Throwable throwable) {
        // Only refreshes the stored status from TasksManager; no event is emitted on error.
        status=TasksManager.getImpl().getStatusText(gameId);
    }

    /**
     * 准备下载的回调覆盖于基类
     * @param model
     * @param onlyWifi
     */
    @Override
    public void prepareDown(TasksManagerModel model, boolean onlyWifi) {
        // With no existing model, a new one is built from the fields saved by getGameStatus, with
        // onlyWifi stored as 1 or 0 and the save path derived from the url.
        if (model == null) {
            model = new TasksManagerModel();
            model.setGameId(gameId);
            model.setGameIcon(gameIcon);
            model.setGameName(gameName);
            model.setOnlyWifi(onlyWifi ? 1 : 0);
            model.setGameType("");
            model.setUrl(downUrl);
            model.setPath(FileDownloadUtils.getDefaultSaveFilePath(downUrl));
            DownloadHelper.start(model);
        } else {
            // An existing model is started unchanged, so onlyWifi is ignored here.
            DownloadHelper.start(model);
        }
    }

    public void onClickDownLoad() {
        // Uses the gameId stored by getGameStatus.
        DownloadHelper.onClick(gameId, this);
    }
}
