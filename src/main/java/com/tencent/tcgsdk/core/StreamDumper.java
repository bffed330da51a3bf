/*
 * When the log.tag.dump-stream system property equals true in any case, prepares a tcg_streams
 * directory under the app's external files directory and keeps its path in dumpDir. Otherwise
 * dumpDir stays null.
 */
package com.tencent.tcgsdk.core;

import android.content.Context;

import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.util.SystemUtil;

import java.io.File;

public final class StreamDumper
{
    String dumpDir;

    public StreamDumper(Context ctx)
    {
        if (isDumpEnabled())
        {
            File externalDir = ctx.getExternalFilesDir(null);
            dumpDir = externalDir.getAbsolutePath() + File.separator + "tcg_streams";
            File dir = new File(dumpDir);
            // mkdir creates only the last path level; an existing directory is reused without a
            // log line.
            if (!dir.exists() &&
                dir.mkdir()) {
                TLog.d("dump-stream", "create dir:" + dumpDir + " success.");
            }
        }
    }

    public static boolean isDumpEnabled() {
        return "true".equalsIgnoreCase(SystemUtil.getSysProperty("log.tag.dump-stream", ""));
    }
}
