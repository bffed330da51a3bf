/*
 * Exposes a React Native module named NativeStorage through which JavaScript saves login and agent
 * data, reads agent data back as JSON keyed by package name, reads and writes the clipboard, and
 * gathers device, app, channel and location details. The constructor stores the React context in a
 * static field that most methods later use for system services and database helpers, so the module
 * must be constructed before any call. Agent data goes through the tagent table, written by
 * setAgentInfo and read by getAgentInfos, with one row per package name.
 */
package com.dorriria.appbox.storage;

import static android.content.ContentValues.TAG;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.hume.readapk.HumeSDK;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.game.sdk.db.DBHelper;
import com.game.sdk.db.impl.UserLoginInfodao;
import com.game.sdk.domain.UserInfo;
import com.dorriria.appbox.MainApplication;
import com.dorriria.appbox.util.BaseAppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NativeStorage extends ReactContextBaseJavaModule {

    /**
     * Static, so each newly constructed module replaces the context seen by all instances.
     */
    private static ReactApplicationContext reactContext;

    public NativeStorage(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * getName 是模块的名称，名称是JS模块获取 NativeModules 中已注册的原生模块的方法
     */
    @Override
    public String getName() {
        return "NativeStorage";
    }

    /**
     * 存储账号密码
     */
    @ReactMethod
    public void saveLoginInfo(ReadableMap params) {
        Log.e(TAG, "storageUserInfo");
        String account = params.getString("username");//获取账号
        String password = params.getString("password");//获取密码
        // Both save methods overwrite this shared static before persisting, so it holds the
        // postfix from whichever save call ran last.
        HdyyPhoneUtil.Postfix = params.getString("postfix");//获取接口后缀
        UserLoginInfodao.getInstance(reactContext).saveUserLoginInfo(account, password);
    }

    /**
     * 存储广告信息(安装码、代理商)
     */
    @ReactMethod
    public void saveAgentInfo(ReadableMap params) {
        Log.e(TAG, "setAgentInfo--" + params);
        HdyyPhoneUtil.Postfix = params.getString("postfix");//获取接口后缀
        // Wraps the single entry in a one-element list so it goes through the same batch path that
        // setAgentInfo offers for several entries.
        HashMap<String, String> agentInfo = new HashMap<>();
        agentInfo.put("packageName", params.getString("packageName"));
        agentInfo.put("installCode", params.getString("installCode"));
        agentInfo.put("agent", params.getString("agent"));

        List<HashMap<String, String>> agentList = new ArrayList<>();
        agentList.add(agentInfo);
        setAgentInfo(agentList);
    }

    /**
     * Writes each map as a tagent row, deleting any existing row for the same packageName before
     * inserting, so a package keeps at most one row. Example: saving package a with installCode 1
     * and then with installCode 2 leaves only the row with 2. There is no transaction, so when an
     * SQLException stops the loop it is only printed and the rows already written stay.
     */
    public void setAgentInfo(List<HashMap<String, String>> agentInfo) {
        try {
            // Opens a new writable connection for each call, closed once the loop ends.
            SQLiteDatabase db = new DBHelper(reactContext, null, 2).getWritableDatabase();
            for (HashMap<String, String> values : agentInfo) {
                String packageName = values.get("packageName");
                String installCode = values.get("installCode");
                String agent = values.get("agent");

                // The open check runs per entry, so a closed database skips that entry's delete
                // and insert without any error.
                if (db.isOpen()) {
                    db.execSQL("delete from tagent where packageName=?", new String[]{packageName});
                    db.execSQL("insert into tagent(packageName,installCode,agent) values(?,?,?)", new Object[]{packageName, installCode, agent});
                }
            }
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取安装码、代理商
     */
    @ReactMethod
    public JSONObject getAgentInfo() {
        return getAgentInfos();
    }

    /**
     * Builds one JSON object mapping each packageName to an object holding its installCode and
     * agent. Rows with a null packageName are skipped, and if two rows share a name the one read
     * later replaces the earlier. An empty table gives an empty object.
     */
    public JSONObject getAgentInfos() {
        JSONObject data = new JSONObject();
        SQLiteDatabase db = new DBHelper(reactContext, null, 2).getReadableDatabase();
        UserInfo userInfo = new UserInfo();

        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from  tagent", null);
            // moveToFirst is false for an empty result, so the do-while body runs only when at
            // least one row exists.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (cursor.getString(cursor.getColumnIndex("packageName")) != null){
                        JSONObject valuesData = new JSONObject();
                        valuesData.put("installCode", cursor.getString(cursor.getColumnIndex("installCode")));
                        valuesData.put("agent", cursor.getString(cursor.getColumnIndex("agent")));
                        data.put(cursor.getString(cursor.getColumnIndex("packageName")), valuesData);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();

        return data;
    }

    @ReactMethod
    public String getClipboard() {
        // Returns the text of the first clip item, or an empty string when there is no primary
        // clip or that item has no text.
        ClipboardManager clipboardManager = (ClipboardManager) reactContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        return clipData == null || clipData.getItemAt(0).getText() == null ? "" : ((clipData.getItemAt(0)).getText()).toString();
    }

    @ReactMethod
    public void setClipboard(ReadableMap params) {
        ClipboardManager clipboardManager = (ClipboardManager) reactContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current primary clip with plain text under a null label.
        ClipData clipData = ClipData.newPlainText(null, params.getString("text"));
        clipboardManager.setPrimaryClip(clipData);
    }

    @ReactMethod
    public JSONObject getDeviceInfo(Callback callback) {
        Log.e(TAG, "获得当前设备的信息");
        JSONObject device_info = new JSONObject();
        device_info.put("device-brand", HdyyPhoneUtil.getDeviceManufacturer());
        device_info.put("device-device_id", HdyyPhoneUtil.getDeviceId(reactContext));
        device_info.put("device-idfv", HdyyPhoneUtil.getAndroidID(reactContext));
        device_info.put("device-imsi", HdyyPhoneUtil.getIMSI(reactContext));
        device_info.put("device-ip", HdyyPhoneUtil.getHostIP());
        device_info.put("device-mac", HdyyPhoneUtil.getLocalMac(reactContext));
        device_info.put("device-model", HdyyPhoneUtil.getDeviceModel());
        device_info.put("device-net", HdyyPhoneUtil.getNetworkType(reactContext));
        device_info.put("device-open_time", HdyyPhoneUtil.getOpenTime() + "");
        device_info.put("device-os", HdyyPhoneUtil.getOS());
        device_info.put("device-os_version", HdyyPhoneUtil.getOSVersion());
        device_info.put("device-screen", HdyyPhoneUtil.getResolution(reactContext));
        device_info.put("device-screen_luminance", HdyyPhoneUtil.getBrightness(reactContext) + "");
        device_info.put("game-pkg_name", reactContext.getPackageName() + "");//包名
        device_info.put("game-app_ver", HdyyPhoneUtil.getAppVersionName(reactContext));
        // Sent as an empty string so the key is still present.
        device_info.put("game-h_ver", "");
        device_info.put("agent-sub_douyinchannel", HumeSDK.getChannel(reactContext));//抖音渠道号
        device_info.put("agent-sub_douyinversion", HumeSDK.getVersion());//抖音版本
        // Latitude and longitude are added only when a last known fix exists; otherwise both keys
        // are left out.
        if (getLocation(reactContext) != null) {
            device_info.put("device-latitude", getLocation(reactContext).getLatitude() + "");//纬度
            device_info.put("device-longitude", getLocation(reactContext).getLongitude() + "");//经度
        }
        Log.e(TAG, "getDeviceInfo--" + device_info);
        callback.invoke(JSONObject.toJSONString(device_info));
        return device_info;
    }

    /**
     * 获取经纬度
     */
    public Location getLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); // 获取位置服务
        List<String> providers = locationManager.getProviders(true); // 获取所有可用的位置提供器
        if (providers == null || providers.isEmpty()) {
            return null;
        }

        String provider;
        if (providers.contains(LocationManager.GPS_PROVIDER)) { // 如果GPS可用
            provider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) { // 否则如果网络定位可用
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            return null;
        }
        return locationManager.getLastKnownLocation(provider);
    }

    /**
     * 判断某个包名是否已安装
     */
    @ReactMethod
    public void CheckApkIsInstall(String appPackage, Callback success) {
        // The lookup uses the application instance rather than the stored React context, and the
        // boolean result is passed to the callback.
        boolean installApp = BaseAppUtil.isInstallApp(MainApplication.getInstance(), appPackage);
        success.invoke(installApp);
    }


    @ReactMethod
    public void getMetaInfo(Callback success) {
        // The channel string is delivered only through the callback.
        String channel = ChannelNewUtil.getChannel(reactContext);
        success.invoke(channel);
    }

}
