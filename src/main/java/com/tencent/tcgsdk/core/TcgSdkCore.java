/*
 * Runs one streaming client session. The constructor builds the preference store, a Volley request
 * queue, the metric and log reporters, the network monitor and the WebRTC client. It then queues
 * peer-connection setup on the client's executor and registers a connectivity receiver. A
 * ServerSession, given as plain JSON or Base64 JSON, fills the reporting parameters, and its
 * answer SDP is applied to the peer connection. The PerfSession and ClientSession callbacks then
 * track timings, heartbeats, frame rate and disconnections and pass them on to the listener. Peer
 * work goes through webRtcClient.executor, metric work through perfMonitor's executor, and
 * reconnection state is touched on the main thread; stop() releases everything once and nulls
 * webRtcClient, which most methods check first.
 */
package com.tencent.tcgsdk.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.tencent.tcgsdk.BuildConfig;
import com.tencent.tcgsdk.ServerProvider;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.api.IViewRenderer;
import com.tencent.tcgsdk.api.LogLevel;
import com.tencent.tcgsdk.api.PerfValue;
import com.tencent.tcgsdk.bean.ServerSession;
import com.tencent.tcgsdk.util.NetUtils;
import com.tencent.tcgsdk.util.NetworkMonitor;
import com.tencent.tcgsdk.util.PrefManager;
import com.tencent.tcgsdk.util.RedirectableRequest;
import com.tencent.tcgsdk.util.SdpUtil;
import com.tencent.tcgsdk.util.StringUtil;
import com.tencent.tcgsdk.util.SystemUtil;
import com.tencent.tcgsdk.util.log.LogWriter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.twebrtc.DataChannel;
import org.twebrtc.SessionDescription;
import org.twebrtc.ThreadUtils;

public final class TcgSdkCore implements PerfSession, ClientSession {

  static {
    // Integer.parseInt throws on a non-numeric build value, and because this runs in a static
    // initializer, loading the class would then fail.
    TLog.setInternalLogLevel(Integer.parseInt(BuildConfig.DEBUG_LEVEL));
  }

  /**
   * Set by onAnswerSdp and used as the origin for every elapsed-time metric: first packets, first
   * frame, ICE, peer connection and the played time reported by stop.
   */
  protected long connectStartMs = 0L;
  /**
   * Becomes true only in onConnectionReady and is cleared on reconnect start and on stop.
   * sendData, sendRequest, sendKeyEvent, sendCursorEvent, setVolume and setMicVolume refuse to act
   * while it is false.
   */
  protected boolean peerConnected = false;
  /**
   * When this is null, the handle*Message methods return false, except handleSvMessage, which can
   * still consume a metric_sig_key message.
   */
  public MessageHandler messageRouter;
  public ClientSession.Listener listener;
  /**
   * Kept between 0 and 10 by setVolume and set to 0 by stop.
   */
  public float volume = 1.0f;
  /**
   * Read only by the zero-fps watchdog in report; the reconnects for disconnection and network
   * recovery do not check it.
   */
  private final boolean reconnectEnabled;
  /**
   * Cleared by onDisconnected and by network loss, and set again in onPeerConnected. While it is
   * false the fps watchdog only resets zeroFpsSeconds.
   */
  private boolean active = true;
  private Handler mainHandler;
  /**
   * Set by onFirstFrameRendered; the fps checks in report start only after the first frame.
   */
  private boolean firstFrameReceived = false;
  protected MetricReporter perfMonitor;
  private boolean background = false;
  private ReconnectionManager reconnection;
  protected ServerSession serverSession;
  /**
   * Installed on the ReconnectionManager in the constructor, so reconnect progress feeds back into
   * this session.
   */
  private final ReconnectionManager.ReconnectListener reconnectListener =
      new ReconnectionManager.ReconnectListener() {
        @Override
        public final void onReconnectStart() {
          listener.onReconnecting();
          // Clearing this makes every send method refuse input until onConnectionReady runs for
          // the new connection.
          peerConnected = false;
        }

        @Override
        public final void onSdpReceived(String data) {
          // A reconnect answer that arrives after stop() is dropped, so a released client is not
          // restarted.
          if (stopped) {
            return;
          }
          TLog.i(true, "TcgSdkInternal", "Init for reconnection.");
          // The reconnect answer takes the same parse and onServerSession path as the first start;
          // if parsing fails, onInitFailure(100) is sent.
          onServerSession(parseServerSession(data));
        }

        @Override
        public final void onReconnectFailed() {
          listener.onDisconnection("节点连接异常: 连接断开");
          stop();
        }
      };
  private final RequestQueue requestQueue;
  private final PrefManager prefs;
  private final NetworkMonitor networkMonitor;
  /**
   * Time of the last fps check in report; 0 means no check has run yet, which lets the first check
   * run at once.
   */
  private long lastFpsCheckMs = 0L;
  /**
   * Counts consecutive once-a-second checks that found a sampled fps of 0; reaching 5 triggers a
   * reconnect attempt.
   */
  private int zeroFpsSeconds = 0;
  /**
   * Counts consecutive checks where fps was above 0 but below lowFpsThreshold.
   */
  private int lowFpsCount;
  /**
   * Latest heartbeat round trip, copied into the "rtt" field of each heartbeat stats object.
   */
  private long rtt;
  /**
   * The default is always replaced by the constructor argument, as is lowFpsSeconds.
   */
  private int lowFpsThreshold = 25;
  private int lowFpsSeconds = 5;
  private NetworkChangeReceiver networkReceiver;
  /**
   * Last network state string; the connectivity receiver compares it with the new one to decide
   * whether to report a network change.
   */
  private String networkState;
  /**
   * Starts as CONNECTED. The disconnection callbacks set a terminal value before calling stop(),
   * and getStopReasonCode maps that value to the reason sent in the session report.
   */
  public ConnectionState state = ConnectionState.CONNECTED;
  /**
   * Connectivity seen at the last broadcast; the receiver acts only when this value changes.
   */
  private boolean netConnected = false;
  protected Context context;
  private final IViewRenderer renderer;
  private StreamDumper streamDumper;
  protected WebRtcClient webRtcClient;
  protected LogReporter logReporter;
  /**
   * Set once by stop() on the main thread; posted runnables and reconnect callbacks check it so
   * they do nothing after release.
   */
  protected boolean stopped = false;

  /**
   * Order matters here: the reporters exist before TLog.setReporter, the perf parameters are set
   * before perfMonitor.start, and the dump directory is placed in options before WebRtcClient is
   * built. SetEventsTask, the optional local audio and CreatePeerConnectionTask are queued on the
   * client's executor in that order. The ReconnectionManager needs webRtcClient, and
   * attachRenderer needs the manager, so those two come last.
   */
  public TcgSdkCore(
      Context context,
      Handler handler,
      IViewRenderer renderer,
      Options options,
      long appId,
      boolean reconnectEnabled,
      int lowFpsThreshold,
      int lowFpsSeconds,
      LogLevel logLevel) {
    prefs = new PrefManager(context);
    requestQueue = Volley.newRequestQueue(context);
    perfMonitor = new MetricReporter(requestQueue);
    networkMonitor = new NetworkMonitor(context);
    logReporter = new LogReporter(requestQueue);
    networkReceiver = new NetworkChangeReceiver();
    mainHandler = handler;
    streamDumper = new StreamDumper(context);
    // The device id is set before the reporter is handed to TLog, so log entries can carry it from
    // the start.
    logReporter.deviceId = SystemUtil.getDeviceId(context);
    TLog.setReporter(logReporter);
    this.context = context;
    this.renderer = renderer;
    this.reconnectEnabled = reconnectEnabled;
    this.lowFpsThreshold = lowFpsThreshold;
    this.lowFpsSeconds = lowFpsSeconds;
    // Connectivity is read before the receiver is registered, so the receiver reacts only to a
    // later change from this value.
    netConnected = NetUtils.isNetConnected(context);
    TLog.i("TcgSdkInternal", String.format("init version %s(%s)(%s)", BuildConfig.VERSION, BuildConfig.BUILD_TIME, BuildConfig.GIT_COMMIT));
    TLog.setExternalLogLevel(logLevel);
    TLog.setUploadLogger(LogWriter.getInstance());
    LogWriter.getInstance().start(context);
    // The same state string goes to the network monitor, the "network_type" parameter and the
    // receiver's change check.
    networkMonitor.setNetworkType(networkState = NetUtils.getNetworkState(this.context));
    // The receiver is unregistered in stop(), which must happen before context is nulled there.
    this.context.registerReceiver(
        networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    perfMonitor.setLongParam("app_id", Long.valueOf(appId));
    perfMonitor.setStringParam("version", BuildConfig.VERSION);
    perfMonitor.setLongParam("platform", LongConstants.ONE);
    perfMonitor.setStringParam("build_time", BuildConfig.BUILD_TIME);
    perfMonitor.setStringParam("commit_hash", BuildConfig.GIT_COMMIT);
    perfMonitor.setStringParam(
        "pkg_name", this.context.getApplicationContext().getApplicationInfo().packageName);
    perfMonitor.setStringParam("device_id", SystemUtil.getDeviceId(this.context));
    perfMonitor.setStringParam(
        "client_cpu", SystemUtil.getSysProperty("ro.board.platform", Build.BOARD));
    perfMonitor.setLongParam("client_cpu_core", Long.valueOf(SystemUtil.getCpuCores()));
    perfMonitor.setStringParam("brand", Build.BRAND);
    perfMonitor.setLongParam("memory", Long.valueOf(SystemUtil.getTotalMemoryInGb(this.context)));
    perfMonitor.setStringParam("model", Build.MODEL);
    perfMonitor.setStringParam("network_operator", NetUtils.getOperator(this.context));
    perfMonitor.setStringParam("network_type", networkState);
    perfMonitor.start();
    // The dump directory has to be in options before the WebRtcClient below is built with them.
    if (StreamDumper.isDumpEnabled()) {
      options.dumpDir = streamDumper.dumpDir;
    }
    webRtcClient = new WebRtcClient(prefs, options, this.context, renderer);
    webRtcClient.executor.execute(
        new SetEventsTask(webRtcClient, this));
    if (webRtcClient.options.localAudioEnabled) {
      webRtcClient.enableLocalAudio(true);
    }
    webRtcClient.executor.execute(new CreatePeerConnectionTask(webRtcClient));
    // Created after webRtcClient because it is constructed with it; the reconnect listener is
    // attached right away.
    reconnection = new ReconnectionManager(webRtcClient, requestQueue);
    reconnection.reconnectListener = reconnectListener;
    attachRenderer(renderer);
  }

  /**
   * Builds the stats object that each report() sends as a heartbeat. fps and the packet counters
   * are put as strings. The bitrate is divided by 1000 and twice by 1024, so 8,388,608,000 gives
   * "8.0". If an exception is thrown, it is logged and the object is returned with only the fields
   * put so far.
   */
  private JSONObject buildStatsJson(PerfValue value) {
    JSONObject stats = new JSONObject();
    try {
      stats.put("fps", "" + value.fps);
      stats.put("delay", value.googCurrentDelayMs);
      stats.put("rtt", this.rtt);
      stats.put("cpu", value.cpu);
      stats.put("load_cost_time", value.loadCostTime);
      String bitRate = String.valueOf(value.bitrate / 1000.0 / 1024.0 / 1024.0);
      stats.put("bit_rate", bitRate);
      stats.put("packet_lost", "" + value.packetsLost);
      stats.put("nack", "" + value.nackCount);
      stats.put("packet_received", "" + value.packetsRecved);
      stats.put("gpu", value.gpu);
      stats.put("input_delay", value.ackCost);
      // Adds a client rtt_detect probe whose send time is the current clock; parseRttDetect reads
      // the matching entries from SEI data.
      stats.put("rtt_detect", buildRttDetect());
    } catch (Exception e) {
      TLog.e("TcgSdkInternal", e.getMessage());
    }
    return stats;
  }

  /**
   * Tries Gson on the raw text first. If that throws, it Base64-decodes the text with flag 2
   * (NO_WRAP), parses the result as JSON and logs the decoded session. If both attempts fail it
   * logs the error and returns null, which onServerSession turns into onInitFailure(100).
   */
  public static ServerSession parseServerSession(String json) {
    TLog.i(true, "TcgSdkInternal", "parse session:".concat(String.valueOf(json)));
    ServerSession serverSession = null;
    try {
      serverSession = new Gson().fromJson(json, ServerSession.class);
    } catch (Exception e) {
      // Not plain JSON, the session may be Base64 encoded.
      try {
        byte[] bytesData = Base64.decode(json.getBytes(Charset.forName("UTF-8")), 2);
        json = new String(bytesData, Charset.forName("UTF-8"));
        TLog.i(true, "TcgSdkInternal", "decoded session:".concat(String.valueOf(json)));
        serverSession = new Gson().fromJson(json, ServerSession.class);
      } catch (Exception ex) {
        TLog.e(true, "TcgSdkInternal", "decoded session failed:".concat(String.valueOf(ex)));
      }
    }
    return serverSession;
  }

  /**
   * Finds the Activity that hosts the renderer's view and lets the reconnection manager watch it.
   * A null renderer, or a view with no Activity, leaves the manager unchanged.
   */
  private void attachRenderer(IViewRenderer renderer) {
    if (renderer != null) {
      Activity activity = SystemUtil.getActivityFor(renderer.get());
      if (activity != null) {
        reconnection.watchActivity(activity);
      }
    }
  }

  /**
   * Sends a non-empty key to both the metric reporter and the log reporter, each on its own
   * executor. It is used for the session's metricKey and for metric_sig_key messages.
   */
  private void reportSigKey(final String key) {
    MetricReporter metricReporter = this.perfMonitor;
    if (StringUtil.isNotEmpty(key)) {
      metricReporter.executor.execute(new SetSignKeyTask(metricReporter, key));
    }
    LogReporter logReporter = this.logReporter;
    if (StringUtil.isNotEmpty(key)) {
      logReporter.executor.execute(new SignKeyUpdater(logReporter, key));
    }
  }

  /**
   * Reads the rtt_detect array. The first entry must carry a non-zero "base", and its receive time
   * is taken as now. Later entries use r + base, and every entry's send time is base + s. Example:
   * base 1000; a cli entry with s 0 read at 1300 gives cliSend 1000 and cliRecv 1300; a srv entry
   * with s 250 and r 50 gives srvSend 1250 and srvRecv 1050. The transmit time is then 300 - 200 =
   * 100.
   */
  private void parseRttDetect(final String data) {
    long srvSend = 0L;
    long srvRecv = 0L;
    long cliSend = 0L;
    long cliRecv = 0L;
    long base = 0L;
    try {
      JSONArray entries = (JSONArray)new JSONObject(data).get("rtt_detect");
      for (int index = 0; index < entries.length(); index++) {
        JSONObject entry = entries.getJSONObject(index);
        long send = entry.getLong("s");
        long recv;
        // The base is read only while it is still 0, so it comes from the first entry alone; a
        // missing base there ends parsing with no metric.
        if (base == 0L) {
          base = entry.getLong("base");
          if (base == 0L) {
            TLog.w("TcgSdkInternal", "rttInfo has no base ts");
            return;
          }
          recv = System.currentTimeMillis();
        } else {
          recv = entry.getLong("r") + base;
        }
        long sendTime = base + send;
        String id = entry.getString("id");
        if ("cli".equals(id)) {
          cliSend = sendTime;
          cliRecv = recv;
        } else if ("srv".equals(id)) {
          srvSend = sendTime;
          srvRecv = recv;
        }
      }
    } catch (JSONException e) {
      TLog.w("TcgSdkInternal", "unsupported rttDetection:" + data + "\n\terror:" + e.toString());
    }
    // cliRecv is not tested here; it is set together with cliSend from the same cli entry.
    if ((cliSend != 0L) && (srvRecv != 0L) && (srvSend != 0L)) {
      // Round trip of the client minus the time the server held the packet.
      int clientRoundTrip = (int)(cliRecv - cliSend);
      int serverHold = (int)(srvSend - srvRecv);
      MetricReporter metricReporter = this.perfMonitor;
      metricReporter.executor.execute(
          new SetTotalTransTask(metricReporter, clientRoundTrip - serverHold));
    }
  }

  /**
   * Maps the terminal state to the reason code for the session report: stop game 0, duplicate
   * connect 1, server 2, SDK 3, first-frame timeout 4. Any other state, CONNECTED included, gives
   * 9; this happens for example when stop() follows a reconnect failure or an SDP failure.
   */
  private long getStopReasonCode() {
    long result;
    switch (this.state) {
      case BY_DUP_CONNECT:
        result = 1L;
        break;
      case BY_STOP_GAME:
        result = 0L;
        break;
      case BY_STOP_SDK:
        result = 3L;
        break;
      case BY_SERVER:
        result = 2L;
        break;
      case FIRST_FRAME_TIMEOUT:
        result = 4L;
        break;
      default:
        result = 9L;
        break;
    }
    return result;
  }

  /**
   * Returns -1 for more than 1200 bytes and -2 when the peer is not connected. It returns 0 both
   * when the data is queued and when the session is stopped, so 0 alone does not show that the
   * data was sent.
   */
  public final int sendData(String label, byte[] data) {
    if (this.webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return 0;
    }
    TLog.i(true, "TcgSdkInternal", "send data for label:".concat(String.valueOf(label)));
    if (data.length > 1200) {
      TLog.e("TcgSdkInternal", "Send data failed, due to Max data length is 1200");
      return -1;
    }
    if (!peerConnected) {
      TLog.e("TcgSdkInternal", "Peer is not connected, send data for " + label + " failed.");
      return -2;
    }
    WebRtcClient webRtcClient = this.webRtcClient;
    webRtcClient.executor.execute(
        new SendDataTask(webRtcClient, label, data));
    return 0;
  }

  @Override
  public final void onDisconnectedByStopGame() {
    // The state is set before stop() so the session report carries reason code 0; error 10003 is
    // reported first.
    state = ConnectionState.BY_STOP_GAME;
    TLog.i(true, "TcgSdkInternal", "disconnect by user.");
    perfMonitor.reportError(10003);
    ClientSession.Listener sessionListener = this.listener;
    if (sessionListener != null) {
      sessionListener.onDisconnectedByStopGame();
    }
    stop();
  }

  /**
   * The volume is queued to the client only while connected; otherwise the call is logged and
   * dropped, not kept for later.
   */
  public final void setMicVolume(float micVolume) {
    TLog.i(true, "TcgSdkInternal", "setMicVolume:".concat(String.valueOf(micVolume)));
    if ((this.webRtcClient != null) && (this.peerConnected)) {
      this.webRtcClient.executor.execute(
          new SetMicVolumeTask(this.webRtcClient, micVolume));
      return;
    }
    TLog.w("TcgSdkInternal", "TcgSdkInternal is not ready.");
  }

  @Override
  public final void onVideoSizeChanged(final int oldWidth, final int oldHeight, final int width, final int height) {
    if (listener != null) {
      listener.onRectChange(oldWidth, oldHeight, width, height);
    }
  }

  /**
   * Stored as ackCost, which buildStatsJson sends as "input_delay".
   */
  @Override
  public final void onLatency(final long ackCost) {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    webRtcClient.perfSampler.perfData.ackCost = ackCost;
  }

  /**
   * The listener is told at once, but the token update is posted to the main thread, where the
   * reconnection manager's fields are handled. An empty token keeps the previous sessionToken. The
   * rtt is stored for later heartbeat stats and also sent to the metric reporter.
   */
  @Override
  public final void onHeartbeatResponse(final long rttMs, final String token) {
    ClientSession.Listener sessionListener = this.listener;
    if (sessionListener != null) {
      sessionListener.onHeartbeat(rttMs);
    }
    mainHandler.post(new Runnable() {
      @Override
      public final void run() {
        if (TcgSdkCore.this.reconnection != null) {
          ReconnectionManager manager = TcgSdkCore.this.reconnection;
          String newToken = token;
          ThreadUtils.checkIsOnMainThread();
          if (!TextUtils.isEmpty(newToken)) {
            manager.sessionToken = newToken;
          } else {
            TLog.d("ReconnectionManager", "heart beat token is empty.");
          }
        }
      }
    });
    MetricReporter metricReporter = perfMonitor;
    metricReporter.executor.execute(
        new SetRttTask(metricReporter, rttMs));
    rtt = rttMs;
  }

  @Override
  public final void addResponseCallback(DataChannelMessageHandler.ResponseCallback callback) {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
    } else {
      webRtcClient.executor.execute(
          new AddCallbackTask(webRtcClient, callback));
    }
  }

  /**
   * Besides swapping the renderer, this re-attaches the reconnection manager to the Activity that
   * hosts the new view.
   */
  public final void setRenderer(IViewRenderer renderer) {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    webRtcClient.setRenderer(renderer);
    attachRenderer(renderer);
  }

  /**
   * The stats are forwarded at once to the network monitor, the heartbeat, the listener and the
   * metric reporter. A frame-rate watchdog runs on the main thread. The watchdog reads the
   * client's sampled fps, not perf.fps, and ignores calls that come sooner than 1000 ms after the
   * last check, so its counters count roughly seconds.
   */
  @Override
  public final void report(final PerfValue perf) {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public final void run() {
        if (!TcgSdkCore.this.stopped) {
          // Inactive or background sessions reset only the zero-fps count; lowFpsCount keeps its
          // value until a later check.
          if ((!TcgSdkCore.this.active) || (TcgSdkCore.this.background)) {
            TcgSdkCore.this.zeroFpsSeconds = 0;
            return;
          }
          if (TcgSdkCore.this.firstFrameReceived) {
            // Check the frame rate at most once a second.
            if ((TcgSdkCore.this.lastFpsCheckMs != 0L)
                && (System.currentTimeMillis() - TcgSdkCore.this.lastFpsCheckMs < 1000L)) {
              return;
            }
            TcgSdkCore.this.lastFpsCheckMs = System.currentTimeMillis();
            if (TcgSdkCore.this.webRtcClient == null) {
              TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
            } else if (TcgSdkCore.this.webRtcClient.perfSampler.perfData.fps == 0L) {
              TcgSdkCore.this.zeroFpsSeconds += 1;
              // Example: five checks in a row with fps 0 reach the limit; if reconnection is
              // enabled and reconnectOrDefer returns true, the reconnection counter is recorded
              // with value 2. The count resets whether or not a reconnect started.
              if (TcgSdkCore.this.zeroFpsSeconds >= 5) {
                TLog.i(
                    "TcgSdkInternal",
                    "frameRate is zero in " + TcgSdkCore.this.zeroFpsSeconds + " seconds.");
                if ((TcgSdkCore.this.reconnectEnabled)
                    && (TcgSdkCore.this.reconnection.reconnectOrDefer())) {
                  TLog.i(true, "TcgSdkInternal", "reconnect for zero fps");
                  TcgSdkCore.this.perfMonitor
                      .recordLongCounter("reconnection", Long.valueOf(2L));
                }
                TcgSdkCore.this.zeroFpsSeconds = 0;
              }
            } else {
              TcgSdkCore.this.zeroFpsSeconds = 0;
            }
            // An fps of 0 or at least the threshold resets the count. Example with threshold 25
            // and lowFpsSeconds 5: six checks in a row at 20 fps make the count 6, which is above
            // 5, so onLowFps fires and the count goes back to 0.
            if ((TcgSdkCore.this.webRtcClient.perfSampler.perfData.fps <= 0L)
                || (TcgSdkCore.this.webRtcClient.perfSampler.perfData.fps
                  >= TcgSdkCore.this.lowFpsThreshold)) {
              TcgSdkCore.this.lowFpsCount = 0;
            } else if (++TcgSdkCore.this.lowFpsCount > TcgSdkCore.this.lowFpsSeconds) {
              TLog.i(
                  "TcgSdkInternal",
                  "low framerate in " + TcgSdkCore.this.lowFpsCount + " seconds.");
              ClientSession.Listener sessionListener = TcgSdkCore.this.listener;
              if (sessionListener != null) {
                sessionListener.onLowFps();
              }
              TcgSdkCore.this.lowFpsCount = 0;
            }
            if (perf.fps == 0L) {
              TLog.w("TcgSdkInternal", "fps is zero!!");
            }
          }
        }
      }
    });
    networkMonitor.updatePerf(perf);
    WebRtcClient webRtcClient = this.webRtcClient;
    JSONObject stats = buildStatsJson(perf);
    webRtcClient.executor.execute(
        new HbSendTask(webRtcClient, stats));
    ClientSession.Listener sessionListener = this.listener;
    if (sessionListener != null) {
      sessionListener.onStatsDelivered(perf);
    }
    MetricReporter metricReporter = this.perfMonitor;
    metricReporter.executor.execute(
        new ReportPerfTask(metricReporter, perf));
  }

  /**
   * A session is accepted only when both code and codeOnlyForReconnection are 0. A null session
   * reports 100. codeOnlyForReconnection 1 only logs and returns. Any other failure reports code,
   * or codeOnlyForReconnection when code is 0; for example code 0 and codeOnlyForReconnection 3
   * give onInitFailure(3).
   */
  public final void onServerSession(final ServerSession serverSess) {
    if (serverSess == null) {
      TLog.e(true, "TcgSdkInternal", "ServerSession is null!!");
      ClientSession.Listener sessionListener = this.listener;
      if (sessionListener != null) {
        sessionListener.onInitFailure(100);
      }
    } else {
      final int code = serverSess.code;
      if ((code == 0) && (serverSess.codeOnlyForReconnection == 0)) {
        if (webRtcClient == null) {
          TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
          return;
        }
        this.serverSession = serverSess;
        LogReporter logReporter = this.logReporter;
        String requestId = serverSess.requestID;
        String serverIp = serverSess.serverIp;
        String userId = serverSess.userID;
        logReporter.requestId = requestId;
        logReporter.serverIp = serverIp;
        logReporter.userId = userId;
        // Logs queued before the session was known are then passed to addLog in their original
        // order, and the queue is cleared.
        logReporter.ready = true;
        if (!logReporter.queuedLogs.isEmpty()) {
          for (int i = 0; i < logReporter.queuedLogs.size(); i++) {
            logReporter.addLog(logReporter.queuedLogs.get(i));
          }
          logReporter.queuedLogs.clear();
        }
        reportSigKey(serverSession.metricKey);
        // A positive server appId replaces the one given to the constructor.
        if (serverSess.appId > 0L) {
          perfMonitor.setLongParam("app_id", Long.valueOf(serverSess.appId));
        }
        perfMonitor.setStringParam("oc_ip", serverSess.getOcIp());
        perfMonitor.setStringParam("server_ip", serverSess.getServerIp());
        webRtcClient.perfSampler.perfData.others.put("OcIp", serverSess.getOcIp());
        if (StringUtil.isNotEmpty(serverSess.hostUserID)) {
          perfMonitor.setStringParam("host_user_id", serverSess.hostUserID);
          webRtcClient.perfSampler.perfData.others.put(
              "HostUserID", serverSess.hostUserID);
        }
        if (StringUtil.isNotEmpty(serverSess.userDistance)) {
          perfMonitor.setStringParam("user_distance", serverSess.userDistance);
        }
        if (StringUtil.isNotEmpty(serverSess.userIp)) {
          perfMonitor.setStringParam("user_ip", serverSess.userIp);
        }
        perfMonitor.setStringParam("user_id", serverSess.userID);
        perfMonitor.setStringParam("game_id", serverSess.gameID);
        perfMonitor.setStringParam("region", serverSess.region);
        perfMonitor.setStringParam("request_id", serverSess.requestID);
        perfMonitor.setStringParam("instance_type", serverSess.instanceType);
        perfMonitor.setStringParam("server_version", serverSess.serverVersion);
        PrefManager prefManager;
        int decodingThreadsNum;
        // Stores the decoding settings in preferences for the decoder to read. Without a
        // softwareDecoding block, software decoding is turned off and 5 threads is stored.
        if ((serverSess.sdkConfig != null) && (serverSess.sdkConfig.softwareDecoding != null)) {
          prefs.put("soft_decoding_enabled", serverSess.sdkConfig.softwareDecoding.enabled);
          prefManager = this.prefs;
          decodingThreadsNum = serverSess.sdkConfig.softwareDecoding.decodingThreadsNum;
        } else {
          prefs.put("soft_decoding_enabled", false);
          prefManager = this.prefs;
          decodingThreadsNum = 5;
        }
        prefManager.put("soft_decoding_threads_num", decodingThreadsNum);
        // Records a report flagged with game_start; the temp param marks only this report.
        perfMonitor.setTempLongParam("game_start", 1L);
        perfMonitor.recordReport();
        TLog.i(
            true,
            "TcgSdkInternal",
            "server_ip:" + serverSess.serverIp + "\n"
                + "region:" + serverSess.region + "\n"
                + "request_id:" + serverSess.requestID + "\n"
                + "user_id:" + serverSess.userID + "\n"
                + "server_version:" + serverSess.serverVersion + "\n"
                + "version:" + BuildConfig.VERSION + "\n"
                + "build:" + BuildConfig.BUILD_TIME + "\n"
                + "commit:" + BuildConfig.GIT_COMMIT + "\n"
                + "pkg:" + this.context.getApplicationContext().getApplicationInfo().packageName + "\n"
                + "device_id:" + SystemUtil.getDeviceId(this.context) + "\n"
                + "client_cpu:" + SystemUtil.getSysProperty("ro.board.platform", Build.BOARD) + "\n"
                + "client_cpu_core:" + SystemUtil.getCpuCores() + "\n"
                + "brand:" + Build.BRAND + "\n"
                + "model:" + Build.MODEL + "\n"
                + "mem:" + SystemUtil.getTotalMemoryInGb(this.context) + "\n"
                + "operator:" + NetUtils.getOperator(this.context) + "\n"
                + "net:" + NetUtils.getNetworkState(this.context));
        LogWriter.getInstance().setLogHead(SystemUtil.sysInfo());
        // The answer is applied only after all reporting fields are set; onAnswerSdp also restarts
        // connectStartMs, so every later timing is measured from this point.
        onAnswerSdp(serverSess.sdp);
        listener.onServerSessionParsed();
        webRtcClient.perfSampler.perfData.others.put(
            "InstanceType", serverSess.instanceType);
        webRtcClient.perfSampler.perfData.others.put(
            "RequestID", serverSess.requestID);
        webRtcClient.perfSampler.perfData.others.put(
            "ServerVersion", serverSess.serverVersion);
      } else {
        if (serverSess.codeOnlyForReconnection == 1) {
          TLog.i(true, "TcgSdkInternal", "Server busy, wait for next try");
          return;
        }
        TLog.i(
            true,
            "TcgSdkInternal",
            "Init failure code:"
                + code + " codeOnlyForReconnection:"
                + serverSess.codeOnlyForReconnection + " "
                + serverSess.message);
        ClientSession.Listener failureListener = listener;
        if (failureListener != null) {
          failureListener.onInitFailure(code == 0 ? serverSess.codeOnlyForReconnection : code);
        }
      }
    }
  }

  /**
   * The level is clamped, so 12 becomes 10 and -1 becomes 0. The label "." means the game audio
   * track. The call works only while the peer is connected; the clamped value is kept in volume.
   */
  public final void setVolume(String label, float level) {
    TLog.i(true, "TcgSdkInternal", "setVolume:" + level + " for " + label);
    if ((this.webRtcClient != null) && (this.peerConnected)) {
      this.volume = Math.max(0.0F, Math.min(level, 10.0F));
      if (".".equals(label)) {
        this.webRtcClient.setVolume(this.webRtcClient.gameAudioTrackId, this.volume);
        return;
      }
      this.webRtcClient.setVolume(label, this.volume);
      return;
    }
    TLog.w("TcgSdkInternal", "TcgSdkInternal is not ready2.");
  }

  /**
   * These strings come back in the "cpu" and "gpu" fields of each heartbeat built by
   * buildStatsJson.
   */
  public final void setCpuGpuInfo(String cpu, String gpu) {
    if (this.webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    this.webRtcClient.perfSampler.perfData.cpu = cpu;
    this.webRtcClient.perfSampler.perfData.gpu = gpu;
  }

  /**
   * The description is only logged; data and callback go to the client's executor, and only while
   * connected.
   */
  @Override
  public final void sendRequest(
      String description, final String data, final DataChannelMessageHandler.TimeoutCallback callback) {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    if (!peerConnected) {
      TLog.e("TcgSdkInternal", "Peer is not connected yet!!! data:".concat(String.valueOf(data)));
      return;
    }
    TLog.i("TcgSdkInternal", "ack:(" + description + ")");
    webRtcClient.executor.execute(
        new AckSendTask(webRtcClient, data, callback));
  }

  /**
   * Decodes the whole backing array of the buffer as UTF-8 and parses from the first occurrence of
   * the rtt_detect object, skipping any bytes before it.
   */
  @Override
  public final void onSeiReceived(final ByteBuffer byteBuffer) {
    final String buf = new String(byteBuffer.array(), Charset.forName("UTF-8"));
    parseRttDetect(buf.substring(buf.indexOf("{\"rtt_detect\"")));
  }

  /**
   * Newlines are escaped so the whole SDP fits on one log line before it is applied as the remote
   * description.
   */
  @Override
  public final void setDescription(
      final SessionDescription.Type type, final String description) {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
    } else {
      TLog.i(
          true,
          "TcgSdkInternal",
          String.format(
              "_SDP set remote(%s):%s",
              new Object[] {
                type,
                description
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
              }));
      webRtcClient.setRemoteSdp(type, description);
    }
  }

  /**
   * Unlike the volume setters, this does not need a connected peer.
   */
  public final void setMicEnabled(boolean enabled) {
    if (this.webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
    } else {
      this.webRtcClient.enableLocalAudio(Boolean.valueOf(enabled));
    }
  }

  /**
   * Handled on the main thread. During reconnection the failure goes to the reconnection manager.
   * Otherwise the listener is told, error 10000 is reported and the session stops with reason 9 if
   * no terminal state was set.
   */
  @Override
  public final void onRemoteDescriptionFailure(final boolean reconnecting, final String error) {
    TLog.i(true, "TcgSdkInternal", "set remote desc failed:" + error + " reconnecting:" + reconnecting);
    mainHandler.post(new Runnable() {
      @Override
      public final void run() {
        if (reconnecting) {
          TcgSdkCore.this.reconnection.notifyFailure();
        } else {
          if (TcgSdkCore.this.listener != null) {
            listener.onSetRemoteDescriptionFailed(error);
          }
          perfMonitor.reportError(10000);
          stop();
        }
      }
    });
  }

  @Override
  public final boolean handleKmMessage(String message) {
    if (messageRouter != null) {
      return messageRouter.handleKmMessage(message);
    }
    return false;
  }

  /**
   * Returns false when stopped, when there is no peer connection, when the label already exists,
   * or when creation returns null. A new channel is stored in pcClient.dataChannels under its
   * label, which is how closeDataChannel finds it.
   */
  public final boolean createDataChannel(
      String label,
      PeerConnectionClient.DataChannelStatusListener dataChannelStatusListener) {
    if (this.webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return false;
    }
    if (this.webRtcClient.pcClient == null) {
      TLog.i("[WebRtcClient]", "PeerConnection is not ready.");
      return false;
    }
    PeerConnectionClient pcClient = this.webRtcClient.pcClient;
    TLog.i(true, "[PeerConnectionClient]", "create new DataChannel ".concat(String.valueOf(label)));
    if (pcClient.dataChannels.keySet().contains(label)) {
      TLog.i(true, "[PeerConnectionClient]", "create data channel failed, label " + label + " is exists.");
      return false;
    }
    DataChannel dataChannel = pcClient.createDataChannel(label, dataChannelStatusListener);
    if (dataChannel == null) {
      TLog.e("[PeerConnectionClient]", "createDataChannel failed.");
      return false;
    }
    pcClient.dataChannels.put(label, dataChannel);
    return true;
  }

  /**
   * Returns true even when there is no listener, so the message always counts as handled.
   */
  @Override
  public final boolean handleBufferMessage(String label, DataChannel.Buffer buffer) {
    ClientSession.Listener sessionListener = this.listener;
    if (sessionListener != null) {
      sessionListener.onUserDefineMessage(label, buffer);
    }
    return true;
  }

  @Override
  public final void onDupConnect() {
    // The state is set before stop() so the session report gets reason code 1; error 10004 is also
    // reported.
    state = ConnectionState.BY_DUP_CONNECT;
    TLog.i(true, "TcgSdkInternal", "disconnect by duplicate connect.");
    ClientSession.Listener sessionListener = this.listener;
    if (sessionListener != null) {
      sessionListener.onDupConnect();
    }
    perfMonitor.reportError(10004);
    stop();
  }

  /**
   * Resets the state to CONNECTED so that a terminal state left by an earlier session cannot block
   * disconnection handling or change the stop reason of this one.
   */
  public final void startSession(ServerSession ssObj) {
    TLog.i(true, "TcgSdkInternal", "start internal sdk:".concat(String.valueOf(ssObj)));
    state = ConnectionState.CONNECTED;
    onServerSession(ssObj);
  }

  /**
   * Going to the background pauses the fps watchdog in report; the foreground flag is also passed
   * to the metric reporter.
   */
  public final void setForeground(boolean foreground) {
    boolean isBackground = false;
    if (!foreground) {
      isBackground = true;
    }
    this.background = isBackground;
    MetricReporter metricReporter = this.perfMonitor;
    metricReporter.executor.execute(
        new SetDetailedStatsTask(metricReporter, foreground));
  }

  @Override
  public final boolean handleHbMessage(String message) {
    if (this.messageRouter != null) {
      return this.messageRouter.handleHbMessage(message);
    }
    return false;
  }

  /**
   * Wraps the local SDP in JSON with type, payload type and profile, SDK version and board
   * platform. isPlanB is true when any of the mid:video, mid:audio or mid:data strings appears.
   * Errors are logged and whatever JSON was built is returned. It returns "" when stopped or when
   * there is no local description. rawFormat gives the JSON text, used for reconnection; otherwise
   * the text is Base64 NO_WRAP encoded, used for onInitSuccess.
   */
  protected final String buildLocalSdp(final boolean rawFormat) {
    if (this.webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return "";
    }
    SessionDescription localDescription = this.webRtcClient.pcClient.peerConnection.getLocalDescription();
    if (localDescription == null) {
      return "";
    }
    String description = localDescription.description;
    JSONObject h264Info = SdpUtil.getH264Info(description);
    JSONObject deviceInfo = new JSONObject();
    JSONObject session = new JSONObject();
    String platform = SystemUtil.getSysProperty("ro.board.platform", Build.BOARD);
    try {
      session.put("sdkType", "Android");
      session.put("type", localDescription.type);
      session.put("sdp", description);
      session.put(
        "isPlanB",
        (description.contains("mid:video"))
          || (description.contains("mid:audio"))
          || (description.contains("mid:data")));
      session.put("payloadType", h264Info.getInt("payloadType"));
      session.put("profile", h264Info.getString("profile"));
      session.put("sdkVersion", BuildConfig.VERSION);
      deviceInfo.put("client_cpu", platform);
      session.put("deviceInfo", deviceInfo);
    } catch (Exception e) {
      TLog.e("TcgSdkInternal", "create description failed " + e.getMessage());
    }
    String sdp = session.toString();
    TLog.d("TcgSdkInternal", "h264 info:" + h264Info.toString());
    TLog.d("TcgSdkInternal", "_SDP local:".concat(String.valueOf(sdp)));
    TLog.post("TcgSdkInternal", "ClientSession:".concat(String.valueOf(sdp)));
    if (rawFormat) {
      return sdp;
    }
    return Base64.encodeToString(sdp.getBytes(Charset.forName("UTF-8")), 2);
  }

  @Override
  public final void onDisconnectedByServer() {
    // The state is set before stop() so the session report gets reason code 2; error 10008 is
    // reported.
    state = ConnectionState.BY_SERVER;
    TLog.i(true, "TcgSdkInternal", "disconnect by remote peer.");
    ClientSession.Listener sessionListener = this.listener;
    if (sessionListener != null) {
      sessionListener.onDisconnectedByServer();
    }
    perfMonitor.reportError(10008);
    stop();
  }

  @Override
  public final boolean handleAckMessage(String message) {
    if (this.messageRouter != null) {
      return this.messageRouter.handleAckMessage(message);
    }
    return false;
  }

  @Override
  public final ServerSession getServerSession() {
    return serverSession;
  }

  /**
   * Posted to the main thread. When reconnecting, it sends a Volley request with the raw local-SDP
   * JSON, signed with md5(token + timestamp + token). Any pending request is cancelled first. The
   * retry policy starts at 5000 ms, allows 3 retries and doubles with multiplier 2, so the
   * timeouts are 5000, 15000, 45000 and 135000 ms. Otherwise the Base64 session description goes
   * to onInitSuccess.
   */
  @Override
  public final void onLocalSdpCreated(final boolean reconnecting) {
    mainHandler.post(new Runnable() {
      @Override
      public final void run() {
        if (reconnecting) {
          if (TcgSdkCore.this.stopped) {
            TLog.i(true, "TcgSdkInternal", "Stop reconnection.");
            return;
          }
          TLog.i(true, "TcgSdkInternal", "Got Local SDP for reconnection.");
          ReconnectionManager manager = TcgSdkCore.this.reconnection;
          String userId = TcgSdkCore.this.serverSession.userID;
          String serverIp = TcgSdkCore.this.serverSession.serverIp;
          String localSdp = TcgSdkCore.this.buildLocalSdp(true);
          ThreadUtils.checkIsOnMainThread();
          if (manager.reconnectStopped) {
            TLog.d("ReconnectionManager", "Reconnection is stopped.");
            return;
          }
          if (manager.webRtcClient != null) {
            try {
              // If URL encoding fails, the raw userId is used in the URL.
              userId = URLEncoder.encode(userId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
              TLog.e("ReconnectionManager", "encode:" + userId + " failed:" + e.getMessage());
            }
            String timestamp = String.valueOf(new Date().getTime());
            String sign = StringUtil.md5(manager.sessionToken + timestamp + manager.sessionToken);
            String url = ServerProvider.get().reconnectUrl(
                serverIp, manager.sessionToken, manager.sessionToken, timestamp, sign, userId);
            TLog.d("ReconnectionManager", "reconnect:".concat(String.valueOf(url)));
            if (manager.pendingRequest != null) {
              manager.pendingRequest.cancel();
            }
            RedirectableRequest request = new ReconnectRequest(
                manager,
                manager.requestQueue,
                url,
                new ReconnectSdpListener(manager),
                new ReconnectErrorListener(manager),
                localSdp);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 2.0F));
            manager.pendingRequest = request;
            manager.requestQueue.add(manager.pendingRequest);
          }
          return;
        }
        if (TcgSdkCore.this.listener != null) {
          String sdp = TcgSdkCore.this.buildLocalSdpJson();
          TcgSdkCore.this.listener.onInitSuccess(sdp);
        }
      }
    });
  }

  @Override
  public final boolean handleSvMessage(String svMsg) {
    // The router gets the message first. If there is no router or it declines, the method looks
    // for type metric_sig_key and forwards data.sig_key. It returns true only when the router
    // handles the message or a non-empty key is found.
    if (this.messageRouter == null || !messageRouter.handleSvMessage(svMsg)) {
      String sigKey = null;
      try {
        final JSONObject message = new JSONObject(svMsg);
        if ("metric_sig_key".equals(message.getString("type"))) {
          final JSONObject payload = message.getJSONObject("data");
          sigKey = payload.optString("sig_key");
        }
      } catch (JSONException e) {
        TLog.e("TcgSdkInternal", "parse result from remote cursor pos failed:" + e.getMessage());
      }
      if (!TextUtils.isEmpty(sigKey)) {
        reportSigKey(sigKey);
        return true;
      }
    } else {
      // The router handled it.
      return true;
    }
    return false;
  }

  /**
   * Like onAnswerFailure, this does not change state, so stop() reports reason 9 when the state is
   * still CONNECTED.
   */
  @Override
  public final void onAnswerSetFailure() {
    this.listener.onDisconnection("节点连接异常: 多人云游设置SDP失败");
    stop();
  }

  /**
   * Runs on the main thread. Reconnect failures go to the manager. A first-connect failure tells
   * the listener, reports error 10001 and stops.
   */
  @Override
  public final void onLocalOfferFailure(final boolean reconnect) {
    TLog.i(true, "TcgSdkInternal", "Set Local SDP failure, reconnect:".concat(String.valueOf(reconnect)));
    mainHandler.post(new Runnable() {
      @Override
      public final void run() {
        if (reconnect) {
          TcgSdkCore.this.reconnection.notifyFailure();
          return;
        }
        if (TcgSdkCore.this.listener != null) {
          listener.onSetLocalDescriptionFailure();
        }
        TcgSdkCore.this.perfMonitor.reportError(10001);
        TcgSdkCore.this.stop();
      }
    });
  }

  @Override
  public final boolean handleCdMessage(String message) {
    if (this.messageRouter != null) {
      return this.messageRouter.handleCdMessage(message);
    }
    return false;
  }

  @Override
  public final void onAnswerFailure() {
    this.listener.onDisconnection("节点连接异常: 多人云游创建SDP失败");
    stop();
  }

  /**
   * Example: an answer applied at 10,000 ms and the first audio at 10,450 ms store 450 in both the
   * sampler and the "1st_audio_pkt_received" metric.
   */
  @Override
  public final void onFirstAudioPacket() {
    if (this.webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    long elapsed = System.currentTimeMillis() - this.connectStartMs;
    TLog.i(true, "TcgSdkInternal", "First Audio Packet Received: ".concat(String.valueOf(elapsed)));
    this.webRtcClient.perfSampler.perfData.firstAudioPacketReceived = elapsed;
    this.perfMonitor.setLongParam("1st_audio_pkt_received", Long.valueOf(elapsed));
  }

  /**
   * The start time is stamped before the answer is applied. Reconnect answers pass through here
   * too, so timings restart on each reconnect.
   */
  public final void onAnswerSdp(String answerSdp) {
    connectStartMs = System.currentTimeMillis();
    setDescription(SessionDescription.Type.ANSWER, answerSdp);
  }

  @Override
  public final void onFirstVideoPacket() {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    // Measured from connectStartMs, as for audio, and stored in both the sampler and the
    // "1st_video_pkt_received" metric.
    long elapsed = System.currentTimeMillis() - connectStartMs;
    TLog.i(true, "TcgSdkInternal", "First Video Packet Received: ".concat(String.valueOf(elapsed)));
    webRtcClient.perfSampler.perfData.firstVideoPacketReceived = elapsed;
    perfMonitor.setLongParam("1st_video_pkt_received", Long.valueOf(elapsed));
  }

  /**
   * Disposes the channel and removes it from the map. Returns false when stopped, when there is no
   * peer connection or when the label is unknown.
   */
  public final boolean closeDataChannel(String label) {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return false;
    }
    if (webRtcClient.pcClient == null) {
      TLog.i("[WebRtcClient]", "PeerConnection is not init.");
    } else {
      PeerConnectionClient pcClient = webRtcClient.pcClient;
      TLog.i(true, "[PeerConnectionClient]", "close DataChannel ".concat(String.valueOf(label)));
      if (pcClient.dataChannels.containsKey(label)) {
        TLog.i(true, "[PeerConnectionClient]", "do close DataChannel ".concat(String.valueOf(label)));
        pcClient.dataChannels.get(label).dispose();
        pcClient.dataChannels.remove(label);
        return true;
      }
    }
    return false;
  }

  /**
   * Runs only on the main thread and only once, guarded by stopped. The receiver is unregistered
   * before context is nulled. The session report, with played time and reason code, is sent only
   * if webRtcClient was still present. The listener's onStopped comes after all flags are cleared.
   */
  public final void stop() {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      if (stopped) {
        TLog.i(true, "TcgSdkInternal", "TcgSdk is stopped.");
        return;
      }
      long elapsed = System.currentTimeMillis() - connectStartMs;
      TLog.i(true, "TcgSdkInternal", "stop TcgSdk, played:" + elapsed + "ms");
      if ((networkReceiver != null) && (context != null)) {
        context.unregisterReceiver(networkReceiver);
        networkReceiver = null;
      }
      if (reconnection != null) {
        reconnection.release();
        reconnection = null;
      }
      if (webRtcClient != null) {
        webRtcClient.release();
        webRtcClient = null;
        TLog.stop();
        perfMonitor.reportSession(elapsed, getStopReasonCode());
        networkMonitor.stop();
      }
      stopped = true;
      peerConnected = false;
      volume = 0.0F;
      listener.onStopped();
      logReporter.ready = false;
      context = null;
    } else {
      // Stopping has to happen on the main thread.
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          stop();
        }
      });
    }
  }

  public final void sendKeyEvent(final String event) {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    if (!peerConnected) {
      TLog.e("TcgSdkInternal", "Peer is not connected yet!!! event(km):".concat(String.valueOf(event)));
      return;
    }
    webRtcClient.executor.execute(
        new KmSendTask(webRtcClient, event));
  }

  /**
   * Counter value 0 marks a manual reconnect, 1 a disconnection and 2 zero fps. It is recorded
   * only when reconnectOrDefer returns true.
   */
  public final void reconnectManually() {
    TLog.i(true, "TcgSdkInternal", "manual reconnect");
    if (reconnection == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    if (reconnection.reconnectOrDefer()) {
      perfMonitor.recordLongCounter("reconnection", Long.valueOf(0L));
    }
  }

  /**
   * Events sent before the peer is connected are logged and dropped, not queued.
   */
  public final void sendCursorEvent(final String event) {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    if (!peerConnected) {
      TLog.e("TcgSdkInternal", "Peer is not connected yet!!! event(cd):".concat(String.valueOf(event)));
    } else {
      webRtcClient.executor.execute(
          new CdSendTask(webRtcClient, event));
    }
  }

  /**
   * Only logs the timing and updates state on the main thread; peerConnected itself is set by
   * onConnectionReady. This re-enables the reconnection manager, which the network receiver
   * checks, and marks the session active for the fps watchdog.
   */
  @Override
  public final void onPeerConnected() {
    long elapsed = System.currentTimeMillis() - connectStartMs;
    TLog.i(true, "TcgSdkInternal", "Peer Connected cost: ".concat(String.valueOf(elapsed)));
    mainHandler.post(new Runnable() {
      @Override
      public final void run() {
        if (stopped) {
          return;
        }
        listener.onPeerConnected();
        networkMonitor.start();
        ReconnectionManager manager = reconnection;
        ThreadUtils.checkIsOnMainThread();
        TLog.d("ReconnectionManager", "on connected foreground:" + manager.inForeground);
        manager.reconnectEnabled = true;
        manager.reconnecting = false;
        active = true;
      }
    });
  }

  @Override
  public final void onIceConnected() {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    long elapsed = System.currentTimeMillis() - connectStartMs;
    TLog.i(true, "TcgSdkInternal", "Peer ready cost: ".concat(String.valueOf(elapsed)));
    // Stored as loadCostTime, which buildStatsJson sends as "load_cost_time".
    webRtcClient.perfSampler.perfData.loadCostTime = elapsed;
  }

  /**
   * Error 10002 is always reported and the session becomes inactive. A reconnect is tried only
   * while the state is still CONNECTED, so terminal states end here. If a reconnect is already
   * running, nothing new starts and no counter is recorded. In the foreground doReconnect decides;
   * in the background the reconnect is marked pending and the counter is still recorded.
   */
  @Override
  public final void onDisconnected() {
    TLog.i(true, "TcgSdkInternal", "Disconnection:" + state);
    mainHandler.post(new Runnable() {
      @Override
      public final void run() {
        perfMonitor.reportError(10002);
        if (state == ConnectionState.CONNECTED) {
          ReconnectionManager manager = reconnection;
          ThreadUtils.checkIsOnMainThread();
          boolean reconnected = true;
          if (manager.reconnecting) {
            TLog.d("ReconnectionManager", "It's reconnecting, ignore disconnected.");
            reconnected = false;
          } else {
            // Reconnection is disabled until onPeerConnected re-enables it. The network
            // receiver uses this flag to decide whether to restart a reconnect when the network
            // comes back.
            manager.reconnectEnabled = false;
            if (manager.inForeground) {
              TLog.i(true, "ReconnectionManager", "reconnect for disconnection.");
              reconnected = manager.doReconnect();
            } else {
              TLog.d("ReconnectionManager", "Connection is disconnected, reconnect later.");
              manager.reconnectPending = true;
            }
          }
          if (reconnected) {
            perfMonitor.recordLongCounter("reconnection", Long.valueOf(1L));
          }
        }
        active = false;
      }
    });
  }

  /**
   * The only place peerConnected becomes true, which allows the send methods to work.
   */
  public final void onConnectionReady() {
    peerConnected = true;
    TLog.i("TcgSdkInternal", "Connection ready cost:".concat(String.valueOf(System.currentTimeMillis() - connectStartMs)));
  }

  public final boolean isDisconnected() {
    return !peerConnected;
  }

  /**
   * Besides timing, this sets firstFrameReceived, which starts the fps watchdog in report.
   */
  @Override
  public final void onFirstFrameRendered() {
    if (webRtcClient == null) {
      TLog.w("TcgSdkInternal", "TcgSdkInternal is stopped.");
      return;
    }
    long elapsed = System.currentTimeMillis() - connectStartMs;
    TLog.i(true, "TcgSdkInternal", "First frame Received: ".concat(String.valueOf(elapsed)));
    webRtcClient.perfSampler.perfData.firstFrameRenderDelay = elapsed;
    if (listener != null) {
      listener.onFirstFrameDraw();
    }
    perfMonitor.setLongParam("first_frame", Long.valueOf(elapsed));
    firstFrameReceived = true;
  }

  @Override
  public final void onFirstFrameTimeout() {
    TLog.i(true, "TcgSdkInternal", "First frame timeout ");
    if (listener != null) {
      listener.onFirstFrameTimeout();
    }
    // The state is set before stop() so the session report carries reason code 4.
    state = ConnectionState.FIRST_FRAME_TIMEOUT;
    stop();
  }

  /**
   * Base64 form of buildLocalSdp, as delivered to onInitSuccess.
   */
  protected final String buildLocalSdpJson() {
    return buildLocalSdp(false);
  }

  /**
   * Puts base at now - 300 and s at 300, so base + s equals now. For example, at 10,000 ms the
   * entry holds base 9,700 and s 300, and parseRttDetect's base + s formula gives a send time of
   * 10,000.
   */
  private static JSONArray buildRttDetect() {
    JSONArray jsonArray = new JSONArray();
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("base", System.currentTimeMillis() - 300L);
      jsonObject.put("id", "cli");
      jsonObject.put("s", 300);
      jsonArray.put(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonArray;
  }

  /**
   * CONNECTED is the only non-terminal value; getStopReasonCode and onDisconnected switch on the
   * value, so the order here does not matter.
   */
  public enum ConnectionState {
    FIRST_FRAME_TIMEOUT,
    BY_DUP_CONNECT,
    BY_STOP_GAME,
    BY_STOP_SDK,
    BY_SERVER,
    CONNECTED
  }

  /**
   * Acts only when connectivity differs from netConnected. On recovery it reports a changed
   * network type and operator, updates the monitor and, if the reconnection manager is disabled
   * after a disconnection, stops any running attempt and starts a new one. On loss it reports
   * error 10010 and marks the session inactive. netConnected is updated last, after either branch.
   */
  final class NetworkChangeReceiver extends BroadcastReceiver {
    private NetworkChangeReceiver() {
    }

    @Override
    public final void onReceive(final Context receiverContext, final Intent intent) {
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
        boolean connected = NetUtils.isNetConnected(receiverContext);
        if (connected != netConnected) {
          if (connected) {
            TLog.i(true, "TcgSdkInternal", "network recovery.");
            String newState = NetUtils.getNetworkState(context);
            // The report is sent only when the state string actually changed; the monitor below
            // gets the new state every time.
            if ((!TextUtils.equals(newState, networkState)) && (perfMonitor != null)) {
              networkState = newState;
              TLog.i(true, "TcgSdkInternal", "network change to " + networkState + " " + NetUtils.getOperator(context));
              perfMonitor.setTempStringParam("network_operator", NetUtils.getOperator(context));
              perfMonitor.setTempStringParam("network_type", networkState);
              perfMonitor.recordReport();
            }
            networkMonitor.setNetworkType(newState);
            ReconnectionManager manager = reconnection;
            ThreadUtils.checkIsOnMainThread();
            // reconnectEnabled is false from onDisconnected until onPeerConnected, so recovery
            // restarts a reconnect only for a session that lost its connection.
            if (!manager.reconnectEnabled) {
              TLog.i(true, "ReconnectionManager", "reconnect for network recovery.");
              manager.stopReconnecting();
              manager.reconnectOrDefer();
            }
          } else {
            TLog.i(true, "TcgSdkInternal", "network disconnected.");
            perfMonitor.reportError(10010);
            active = false;
          }
          netConnected = connected;
        }
      }
    }
  }
}
