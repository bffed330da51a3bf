/*
 * A remote streaming peer stand-in: the media server that the lebwebrtcsdk engine streams with,
 * which can't be had here. It listens on 127.0.0.1, answers the engine's SDP offer (the same
 * m-lines and mids, each direction mirrored, its own ICE credentials and the candidate line of its
 * own port), then speaks the org.twebrtc stand-in's LoopbackWire: it checks the engine's hello
 * against its ICE ufrag, sends video frames of its size at its frame rate, and counts the frames
 * that the engine publishes to it.
 */
package streaming;

import org.twebrtc.LoopbackWire;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class LebPeer implements Closeable {
    private static final int ACCEPT_TIMEOUT_MS = 30000;
    /** The peer stops sending after this long, whatever happens. */
    private static final long MAX_STREAM_MS = 120000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket server;
    private final int width;
    private final int height;
    private final int fps;
    private final String iceUfrag = randomHex(4);
    private final String icePwd = randomHex(12);
    private final Thread thread;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean closed;
    private volatile boolean byeReceived;
    private volatile int framesSent;
    private volatile int framesReceived;
    private volatile int lastWidth;
    private volatile int lastHeight;

    /** Starts listening on a free loopback port; frames of width x height at fps once connected. */
    public LebPeer(int width, int height, int fps) throws IOException {
        this.width = width;
        this.height = height;
        this.fps = fps;
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(ACCEPT_TIMEOUT_MS);
        thread = new Thread(this::serve, "LebPeer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The answer to an offer: each m-section mirrored, codecs of the offer kept. */
    public String answer(String offer) {
        List<List<String>> sections = new ArrayList<>();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            if (!sections.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        if (sections.isEmpty()) {
            throw new IllegalArgumentException("the offer has no m-line");
        }
        StringBuilder mids = new StringBuilder("a=group:BUNDLE");
        for (List<String> section : sections) {
            mids.append(' ').append(value(section, "a=mid:"));
        }
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + (RANDOM.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        line(sdp, mids.toString());
        line(sdp, "a=msid-semantic: WMS lebpeer");
        for (int i = 0; i < sections.size(); i++) {
            List<String> section = sections.get(i);
            String mLine = section.get(0);
            String kind = mLine.substring(2, mLine.indexOf(' '));
            line(sdp, mLine);
            line(sdp, "c=IN IP4 127.0.0.1");
            line(sdp, "a=ice-ufrag:" + iceUfrag);
            line(sdp, "a=ice-pwd:" + icePwd);
            line(sdp, "a=setup:active");
            line(sdp, "a=mid:" + value(section, "a=mid:"));
            if (i == 0) {
                line(sdp, "a=candidate:1 1 tcp 2122260223 127.0.0.1 " + getPort() + " typ host");
            }
            if (kind.equals("application")) {
                line(sdp, "a=sctp-port:5000");
                continue;
            }
            String direction = mirror(section);
            line(sdp, "a=" + direction);
            if (direction.startsWith("send")) {
                line(sdp, "a=msid:lebpeer " + kind + i);
            }
            line(sdp, "a=rtcp-mux");
            for (String codec : section) {
                if (codec.startsWith("a=rtpmap:") || codec.startsWith("a=fmtp:") || codec.startsWith("a=rtcp-fb:")) {
                    line(sdp, codec);
                }
            }
        }
        return sdp.toString();
    }

    public int getFramesSent() {
        return framesSent;
    }

    public int getFramesReceived() {
        return framesReceived;
    }

    /** The size of the last frame the engine sent, as "WxH". */
    public String getLastReceivedSize() {
        return lastWidth + "x" + lastHeight;
    }

    /** True once the engine said bye (its PeerConnection was disposed). */
    public boolean isByeReceived() {
        return byeReceived;
    }

    @Override
    public void close() {
        closed = true;
        DataOutputStream o = out;
        if (o != null) {
            try {
                LoopbackWire.writeBye(o);
            } catch (IOException e) {
                // the engine is gone already
            }
        }
        closeQuietly(socket);
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        try (Socket s = server.accept()) {
            socket = s;
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            String pair = LoopbackWire.acceptHello(in, o);
            // Only the ufrag prefix of the hello is checked, and the ice-pwd given in the answer
            // is never used, whereas a real ICE agent authenticates connectivity checks with that
            // password.
            if (!pair.startsWith(iceUfrag + ":")) {
                throw new IOException("hello for another peer: " + pair);
            }
            out = o;
            Thread sender = new Thread(this::sendFrames, "LebPeer-frames");
            sender.setDaemon(true);
            sender.start();
            while (!closed) {
                LoopbackWire.Record record = LoopbackWire.read(in);
                if (LoopbackWire.BYE.equals(record.kind)) {
                    byeReceived = true;
                    break;
                }
                if (LoopbackWire.FRAME.equals(record.kind)) {
                    lastWidth = record.width;
                    lastHeight = record.height;
                    framesReceived++;
                }
            }
        } catch (IOException e) {
            // the link ended, or nobody connected in time
        } finally {
            out = null;
        }
    }

    private void sendFrames() {
        long end = System.currentTimeMillis() + MAX_STREAM_MS;
        try {
            while (!closed && System.currentTimeMillis() < end) {
                DataOutputStream o = out;
                if (o == null) {
                    return;
                }
                // Each frame carries only its size and an empty payload, whereas a real media
                // server sends encoded video.
                LoopbackWire.writeFrame(o, width, height, 0, new byte[0]);
                framesSent++;
                Thread.sleep(1000L / fps);
            }
        } catch (IOException | InterruptedException e) {
            // the link ended
        }
    }

    private static String mirror(List<String> section) {
        for (String line : section) {
            switch (line) {
                case "a=sendrecv":
                    return "sendrecv";
                case "a=sendonly":
                    return "recvonly";
                case "a=recvonly":
                    return "sendonly";
                case "a=inactive":
                    return "inactive";
                default:
                    break;
            }
        }
        return "sendrecv";
    }

    private static String value(List<String> section, String prefix) {
        for (String line : section) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        throw new IllegalArgumentException("the offer's m-section has no " + prefix);
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
