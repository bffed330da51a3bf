/*
 * Logs a message at error level between two Util.printLine calls, with headString on its own line
 * above it. The message is re-indented with four spaces when it parses as a JSON object or array.
 */
package com.dorriria.appbox.util.extension;

import com.dorriria.appbox.util.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonLog {
    public static void printJson(String tag, String msg, String headString) {
        String message;
        try {
            // Only the first character decides, so text with leading whitespace is logged
            // unformatted.
            if (msg.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(msg);
                //最重要的方法，就一行，返回格式化的json字符串，其中的数字4是缩进字符数
                message = jsonObject.toString(4);
            } else if (msg.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(msg);
                message = jsonArray.toString(4);
            } else {
                message = msg;
            }
        } catch (JSONException e) {
            // Malformed JSON is not reported; the raw text is logged instead.
            message = msg;
        }
        Util.printLine(tag, true);
        message = headString + L.LINE_SEPARATOR + message;
        BaseLog.printDefault(5, tag, message);
        Util.printLine(tag, false);
    }
}
