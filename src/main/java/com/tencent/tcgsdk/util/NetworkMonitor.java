/*
 * Measures network round-trip times on a background schedule by running shell commands and parsing
 * their text output. setNetworkType decides whether a gateway address is looked up with "ip route
 * get". start then runs a ping task once a second on a single-thread executor; the task pings that
 * gateway when one is known, pings a fixed host, and stores both results in fields. updatePerf
 * copies those fields into a PerfValue, and stop zeroes them and cancels the schedule; stop is
 * called by the owner, or by the task itself when ping is unavailable.
 */
package com.tencent.tcgsdk.util;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.api.PerfValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkMonitor {
    private static final String mTAG = "NetworkMonitor";
    private final Context mContext;
    /**
     * Empty or null means no gateway is known, and the ping task then reports a gateway RTT of 0;
     * only a WIFI network type leads to a lookup.
     */
    private String gGateWayIpAddress = null;
    private int mGatewayRTTMS;
    private int mBaiduRTTMS;
    /**
     * pingHost returns these values in place of a time: -2 means the ping command or network is
     * unavailable and stops monitoring, -1 means an unresolved host, 0 means no usable result, and
     * 9999 means a ping that did not finish within doExec's wait.
     */
    private static final int   PING_CMD_DISABLE = -2;
    private static final int   PING_HOST_UNKNOWN = -1;
    private static final int   PING_INVALID_MS   = 0;
    private static final int   EXEC_CMD_TIMEOUT = 9999;
    /* the probed hosts are settings, so that a run can point them at this machine */
    private static final String PING_HOST = System.getProperty("tcgsdk.ping_host", "www.baidu.com");
    private static final String ROUTE_PROBE = System.getProperty("tcgsdk.route_probe", "8.8.8.8");
    private int mSignalStrength;
    private PhoneStateListener mSignalListener;

    public NetworkMonitor(Context context){
        mContext = context;
    }

    /* need start pingThread*/
    private final ScheduledExecutorService gPingExecutor = Executors.newScheduledThreadPool(1);

    /**
     * Holds the current periodic ping task and is null when stopped. The single-thread executor
     * above keeps ping runs from overlapping, and because stop keeps the executor, start can
     * schedule again.
     */
    private ScheduledFuture<?> gPingTask;

    /* run cmd with default timeout
       return the output lines concatenated, or only the first line containing keyword
    */
    private String doExec(final String cmd, final String keyword) {
        // 350 ms is the wait used for pings; resetGateway passes 100 ms instead.
        return doExec(cmd, keyword, 350);
    }
    /**
     * Runs cmd as a process and reads its standard output. If a line contains keyword, only that
     * line is returned; otherwise all lines are joined with no separator. Returns null when
     * nothing was read, including after an exception, which is only logged.
     */
    private String doExec(final String cmd, final String keyword, final int timeout) {
        if (TextUtils.isEmpty(cmd)) return null;
        Process p = null;
        StringBuilder ret = new StringBuilder();
        BufferedReader in = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            // On Android O and above the process gets at most timeout ms. A process still running
            // is reported as the literal "timeout", and the finally block still closes the reader
            // and destroys the process. On older versions there is no limit, and reading blocks
            // until the output ends.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                p.waitFor(timeout, TimeUnit.MILLISECONDS);
                if (p.isAlive())
                    return "timeout";
            }
            String line = null;
            while ((line = in.readLine()) != null) {
                 if (keyword!= null && line.contains(keyword)) {
                     // Replacing the builder drops any lines read before the match.
                     ret = new StringBuilder(line);
                     break;
                 }
                ret.append(line);
            }
        } catch (Exception e) {
            TLog.d(mTAG, e.getMessage());
        } finally {
            try {
                if (in != null)
                    in.close();
                if (p!=null)
                    p.destroy();
            } catch (Exception e) {
                TLog.d(mTAG, e.getMessage());
            }
        }
        return !TextUtils.isEmpty(ret) ?ret.toString() : null;
    }
    private void doPingTask() {
        // With no gateway known the gateway RTT is 0, and only the fixed host is pinged.
        mGatewayRTTMS = (!TextUtils.isEmpty(gGateWayIpAddress)) ? pingHost(gGateWayIpAddress) : 0;
        if (mGatewayRTTMS == PING_CMD_DISABLE) {
            // Returning after stop keeps the values stop just zeroed, instead of writing a new
            // host RTT over them.
            stop();
            return;
        }
        mBaiduRTTMS = pingHost(PING_HOST);
    }
    /**
     * Sends one ping with a one-second deadline and keeps only the reply line containing icmp_seq.
     */
    private int pingHost(final String host) {
        int ms = 0;
        String output = doExec("ping -c 1 -w 1 " + host, "icmp_seq");
        if (TextUtils.isEmpty(output)) return ms;
        if (output.contains("unknown host")) {
            ms = PING_HOST_UNKNOWN;
        } else if (output.contains("inaccessible or not found") || output.contains("Network is unreachable")) {
            ms = PING_CMD_DISABLE;
        } else if (output.contentEquals("timeout")) {
            ms = EXEC_CMD_TIMEOUT;
        } else if (output.endsWith("ms")){
            Pattern p = Pattern.compile("(?<==)([\\.0-9\\s]+)(?=ms)");
            Matcher m = p.matcher(output);
            float f =  m.find() ? Float.parseFloat(m.group().trim()) : 0;
            ms = (int)f;
        }
        return ms;
    }
    private void resetGateway() {
        gGateWayIpAddress = "";
        // Asks the routing table how the probe address would be reached. The keyword keeps only
        // the line that names a next hop.
        String output = doExec("ip route get " + ROUTE_PROBE, ROUTE_PROBE + " via", 100);
        if (TextUtils.isEmpty(output)) return;
        // Any failure leaves the gateway as the empty string set above, including the "timeout"
        // marker from doExec.
        if (output.contains("Error")) return;
        if (output.contains("timeout")) return;
        if (output.contains("inaccessible or not found")) return;
        if (!output.contains("dev")) return;
        Pattern p = Pattern.compile("(?<=via)([\\.0-9\\s]+)(?=dev)");
        Matcher m = p.matcher(output);
        String ip = m.find() ? m.group().trim() : "";
        if (ip.length() < 7) return;
        gGateWayIpAddress = ip;
    }
    private void startSignalMonitor() {
        // Registers at most one listener; stopSignalMonitor clears the field so a later call can
        // register again.
        if (mSignalListener != null) return;
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mSignalListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
            }
        };
        manager.listen(mSignalListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
    private void stopSignalMonitor() {
        if (mSignalListener == null) return;
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
        mSignalListener = null;
    }
    /**
     * WIFI runs the route lookup synchronously on the calling thread. Any other type, or null,
     * clears the gateway.
     */
    public void setNetworkType(final String type) {
        if (StringUtil.equals(type,"WIFI")) {
            resetGateway();
        } else {
            gGateWayIpAddress=null;
        }
    }
    public synchronized void start() {
        // Ignores repeated calls while a task is still scheduled. Being synchronized with stop
        // keeps the two from changing gPingTask at the same time.
        if (gPingTask != null && !gPingTask.isDone()) return;
        // Runs at once and then every second. With fixed-rate scheduling, a run that overruns
        // delays the next run rather than overlapping it.
        gPingTask = gPingExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                doPingTask();
            }
        }, 0, 1, TimeUnit.SECONDS);
    }
    public synchronized void stop() {
        mBaiduRTTMS = 0;
        mSignalStrength = 0;
        mGatewayRTTMS = 0;
        gGateWayIpAddress = null;
        stopSignalMonitor();
        if (gPingTask == null) return;
        // Passing true interrupts a run in progress; when stop is called from the ping task
        // itself, this interrupts that same thread.
        gPingTask.cancel(true);
        gPingTask = null;
    }
    public void updatePerf(PerfValue pv) {
        // Reads values written by the ping thread; they are 0 before the first run and after stop.
        pv.gateRtt = mGatewayRTTMS;
        pv.baiduRtt = mBaiduRTTMS;
        pv.signalStrength = mSignalStrength;
    }

}
