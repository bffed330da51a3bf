package com.tencent.tcgsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapUtil {
    /**
     * Decodes a Base64 encoded image; null when the text or the image does not decode.
     */
    public static Bitmap string2bitmap(String data) {
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            // Bytes that are not an image give null here; bad Base64 throws instead and is caught
            // below.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
