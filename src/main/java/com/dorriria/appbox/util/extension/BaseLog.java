/*
 * Writes a message to the Android log in pieces of at most 4000 characters: printDefault splits
 * the text, and printSub sends each piece to the log level chosen by an integer type code.
 */
package com.dorriria.appbox.util.extension;

import android.util.Log;

public class BaseLog {
    public static void printDefault(int type, String tag, String msg) {
        int index = 0;
        int maxLength = 4000;
        // For a 9500-character message this is 2, so the loop prints characters 0 to 4000 and 4000
        // to 8000, and the call after the loop prints the last 1500; a null msg throws here.
        int countOfSub = msg.length() / maxLength;

        if (countOfSub > 0) {
            for (int i = 0; i < countOfSub; i++) {
                String sub = msg.substring(index, index + maxLength);
                printSub(type, tag, sub);
                index += maxLength;
            }
            printSub(type, tag, msg.substring(index, msg.length()));
        } else {
            printSub(type, tag, msg);
        }
    }

    // 1 verbose, 2 debug, 3 info, 4 warn, 5 error, 6 wtf
    private static void printSub(int type, String tag, String sub) {
        // Codes outside 1 to 6 fall through to default and log nothing.
        switch (type) {
            case 4:
                Log.w(tag, sub);
                break;
            case 3:
                Log.i(tag, sub);
                break;
            case 2:
                Log.d(tag, sub);
                break;
            case 5:
                Log.e(tag, sub);
                break;
            case 6:
                Log.wtf(tag, sub);
                break;
            case 1:
                Log.v(tag, sub);
                break;
            default:
                break;
        }
    }
}
