/*
 * Saves cursor bitmaps as PNG files on a background thread. Constructing the object starts a
 * HandlerThread, and once its looper is ready, onLooperPrepared creates the Handler. Each message
 * sent to that Handler carries a Bitmap in obj and a number in what, which becomes the file-name
 * prefix. The handler field stays null until that callback has run on the new thread, so a caller
 * must check it before posting.
 */
package com.tencent.tcgsdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.tencent.tcgsdk.TLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CursorDumper {
    final Context context;

    public CursorDumper(Context context) {
        this.context = context;
        dumperThread.start();
    }

    public Handler handler;

    public final HandlerThread dumperThread = new HandlerThread("CursorDumperThread") {
        @Override
        protected final void onLooperPrepared() {
            super.onLooperPrepared();
            Looper looper = getLooper();

            if (looper != null) {
                handler = new Handler(looper) {
                    @Override
                    public final void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // The cast throws ClassCastException if obj is not a Bitmap, and a null
                        // obj makes compress throw NullPointerException; neither is caught here.
                        Bitmap cursor = (Bitmap) msg.obj;
                        // Files go under the app's external files dir in a "cursors" subfolder;
                        // getExternalFilesDir returns null when external storage is unavailable,
                        // and then the dump is skipped.
                        File dir = context.getExternalFilesDir(null);
                        if (dir == null) {
                            TLog.w("cursor", "external storage is unavailable, skip dump.");
                            return;
                        }
                        String path = dir.getAbsolutePath() +
                                File.separator + "cursors";
                        File folder = new File(path);
                        if (!folder.exists()) {
                            // mkdir creates only the last directory level. If it fails, opening
                            // the stream below throws FileNotFoundException, which is caught and
                            // printed.
                            if (folder.mkdir()) {
                                TLog.d("cursor", "create folder:" + path);
                            }
                        }
                        FileOutputStream fos = null;
                        try {
                            // The name is what plus whole seconds: what 3 at 5,999 ms gives
                            // 3_5.png, so two dumps with the same what within one second overwrite
                            // each other.
                            fos = new FileOutputStream(new File(folder.getAbsolutePath() +
                                    File.separator + msg.what + "_" +
                                    (System.currentTimeMillis() / 1000) + ".png"));
                            // PNG is lossless, so the quality value 100 is ignored by compress.
                            cursor.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
            }
        }
    };
}
