/*
 * Robolectric tests that call the NativeStorage bridge module by name, as the JavaScript side
 * does. They check the results against the SQLite tables of the game SDK's DAOs, the clipboard,
 * the location service, the package manager and the log. AppHost.start gives each test a fresh
 * ReactContext. Asynchronous answers come back through cb, which appends each callback's first
 * argument to results in call order.
 */
package com.dorriria.appbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorriria.appbox.storage.HdyyPhoneUtil;
import com.dorriria.appbox.util.extension.JsonLog;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.game.sdk.db.DBHelper;
import com.game.sdk.db.impl.UserLoginAndPackagedao;
import com.game.sdk.db.impl.UserLoginInfodao;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.util.Des3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeStorageTest {
    private ReactContext rc;
    /**
     * Holds answers in the order the callbacks fire; tests index into it by call count.
     */
    private final List<Object> results = new ArrayList<>();
    private final Callback cb = args -> results.add(args[0]);

    @Before
    public void start() {
        rc = AppHost.start();
    }

    /**
     * Returns the native method's return value, which the synchronous getters use.
     */
    private Object call(String method, Object... args) {
        return rc.callNativeMethod("NativeStorage", method, args);
    }

    @Test
    public void saveLoginInfoKeepsTheLastAccountEncoded() {
        // saveLoginInfo also stores the postfix in HdyyPhoneUtil.Postfix, so the second call
        // leaves "/v2".
        call("saveLoginInfo", JavaOnlyMap.of("username", "alice", "password", "pw1", "postfix", "/v1"));
        call("saveLoginInfo", JavaOnlyMap.of("username", "bob", "password", "pw2", "postfix", "/v2"));
        UserInfo last = UserLoginInfodao.getInstance(rc).getUserInfoLast();
        assertEquals("bob", last.username);
        assertEquals("pw2", last.password);
        assertEquals("/v2", HdyyPhoneUtil.Postfix);
        // Opens the SDK's database directly with version 2 to read the raw columns.
        try (SQLiteDatabase db = new DBHelper(rc, null, 2).getReadableDatabase();
             Cursor c = db.rawQuery("select username,password from userlogin", null)) {
            // Each save adds a row, so two saves give two rows and the last one is bob's.
            assertEquals(2, c.getCount());
            c.moveToLast();
            // The username column decodes with Des3 to the plain name, while the password column
            // does not hold the plain text.
            assertEquals("bob", Des3.decode(c.getString(0)));
            assertNotEquals("pw2", c.getString(1));
        }
    }

    @Test
    public void accountPerPackageIsReadBackDecoded() {
        UserInfo u = new UserInfo();
        u.username = "";
        u.password = "secret";
        u.packageName = "com.example.game";
        UserLoginAndPackagedao dao = UserLoginAndPackagedao.getInstance(rc);
        // First saved with an empty username, then for the same package with carol: the lookup
        // must return the later account.
        dao.saveUserInfoAndPackageName(Collections.singletonList(u));
        u.username = "carol";
        dao.saveUserInfoAndPackageName(Collections.singletonList(u));
        UserInfo found = dao.findUserInfoByPackageName("com.example.game");
        assertEquals("carol", found.username);
        assertEquals("secret", found.password);
        assertEquals("com.example.game", found.packageName);
        // An unknown package gives a UserInfo whose username is null, not a null UserInfo.
        assertNull(dao.findUserInfoByPackageName("com.example.other").username);
    }

    @Test
    public void agentInfoIsOneRowAPackage() {
        // p1 is saved twice and must keep only its second values, c2 and a2; the postfix does not
        // appear in the result.
        call("saveAgentInfo", JavaOnlyMap.of("packageName", "p1", "installCode", "c1", "agent", "a1", "postfix", "/x"));
        call("saveAgentInfo", JavaOnlyMap.of("packageName", "p1", "installCode", "c2", "agent", "a2", "postfix", "/x"));
        call("saveAgentInfo", JavaOnlyMap.of("packageName", "p2", "installCode", "c3", "agent", "a3", "postfix", "/x"));
        JSONObject info = (JSONObject) call("getAgentInfo");
        assertEquals(JSON.parseObject("{\"p1\":{\"installCode\":\"c2\",\"agent\":\"a2\"},"
                + "\"p2\":{\"installCode\":\"c3\",\"agent\":\"a3\"}}"), info);
    }

    @Test
    public void clipboardRoundTrip() {
        call("setClipboard", JavaOnlyMap.of("text", "邀请码 42"));
        assertEquals("邀请码 42", call("getClipboard"));
        ((ClipboardManager) rc.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri(null, Uri.parse("content://media/external/images/1")));
        // A clip holding only a URI has no text, so getClipboard answers with an empty string.
        assertEquals("", call("getClipboard"));
    }

    @Test
    public void deviceInfoHasLocationOnlyWhenAProviderIsOn() {
        LocationManager lm = (LocationManager) rc.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.5);
        here.setLongitude(120.25);
        // A GPS fix at 31.5, 120.25 is what getDeviceInfo should report, as strings.
        shadowOf(lm).simulateLocation(here);
        call("getDeviceInfo", cb);
        JSONObject info = JSON.parseObject((String) results.get(0));
        assertEquals(Build.MANUFACTURER, info.get("device-brand"));
        assertEquals("android", info.get("device-os"));
        assertEquals("com.dorriria.appbox", info.get("game-pkg_name"));
        assertEquals("1.5.1", info.get("game-app_ver"));
        // The screen size comes as width x height digits.
        assertTrue(info.getString("device-screen").matches("\\d+x\\d+"));
        assertEquals("31.5", info.get("device-latitude"));
        assertEquals("120.25", info.get("device-longitude"));

        // With location switched off, the latitude key is left out entirely.
        shadowOf(lm).setLocationEnabled(false);
        call("getDeviceInfo", cb);
        assertFalse(JSON.parseObject((String) results.get(1)).containsKey("device-latitude"));
    }

    @Test
    public void installedCheckAndChannel() {
        call("CheckApkIsInstall", "com.dorriria.appbox", cb);
        call("CheckApkIsInstall", "com.example.absent", cb);
        call("getMetaInfo", cb);
        // The app's own package is installed and the absent one is not; the channel falls back to
        // "default".
        assertEquals(List.of(true, false, "default"), results);
    }

    @Test
    public void printJsonLogsPrettyJsonIn4000CharEntriesBetweenTwoLines() throws Exception {
        StringBuilder json = new StringBuilder("{\"list\":[");
        // 400 items make the pretty JSON far longer than 4000 characters, so it must be split over
        // several entries.
        for (int i = 0; i < 400; i++) {
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append("}");
        }
        json.append("]}");
        ShadowLog.clear();
        JsonLog.printJson("J", json.toString(), "head");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("J");
        assertTrue(logs.get(0).msg.startsWith("╔"));
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("╚"));
        StringBuilder body = new StringBuilder();
        // Entries between the top and bottom border lines are logged at error level, each up to
        // 4000 characters.
        for (ShadowLog.LogItem item : logs.subList(1, logs.size() - 1)) {
            assertEquals(Log.ERROR, item.type);
            assertTrue(item.msg.length() <= 4000);
            body.append(item.msg);
        }
        assertTrue(logs.size() > 4);
        // Joined back, the chunks give the header, a line separator and the JSON indented by 4, so
        // the split neither loses nor adds text.
        assertEquals("head" + System.lineSeparator() + new org.json.JSONObject(json.toString()).toString(4),
                body.toString());
    }
}
