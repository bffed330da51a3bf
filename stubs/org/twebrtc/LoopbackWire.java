/*
 * The wire of the org.twebrtc media-engine stand-in: what a PeerConnection and its remote end (the
 * game-server and peer stand-ins) send each other over one TCP connection on loopback, in place of
 * ICE, DTLS, SCTP and RTP.
 *
 * Once both descriptions are set, the PeerConnection connects to the address and port of the remote
 * description's candidate line (a=candidate:1 1 tcp 2122260223 127.0.0.1 <port> typ host) and sends
 * a hello record whose text is "<remote ice-ufrag>:<local ice-ufrag>", as an ICE check names its
 * pair; the remote end answers with a hello (acceptHello does both reads and writes for it). Then
 * each side sends records until it closes the connection. A record is the kind (writeUTF) followed
 * by its fields, written with DataOutputStream:
 *   hello  text (UTF)
 *   open   label (UTF)                                a data channel was opened
 *   close  label (UTF)                                a data channel was closed
 *   msg    label (UTF), binary (boolean), length (int), bytes    a data channel message
 *   frame  width, height, rotation, sei length (ints), sei bytes a video frame (SEI may be empty)
 *   bye    (no fields)                                the sender leaves and closes
 * The write helpers lock the stream, flush, and return the number of bytes written.
 */
package org.twebrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LoopbackWire {
    public static final String HELLO = "hello";
    public static final String OPEN = "open";
    public static final String CLOSE = "close";
    public static final String MSG = "msg";
    public static final String FRAME = "frame";
    public static final String BYE = "bye";
    private static final int MAX_LENGTH = 16 << 20;

    /** One record as read. label is the hello's text or the data channel's label; data is a message's bytes or a frame's SEI. */
    public static final class Record {
        public final String kind;
        public final String label;
        public final boolean binary;
        public final byte[] data;
        public final int width;
        public final int height;
        public final int rotation;
        /** The record's size on the wire, in bytes. */
        public final int size;

        Record(String kind, String label, boolean binary, byte[] data, int width, int height, int rotation, int size) {
            this.kind = kind;
            this.label = label;
            this.binary = binary;
            this.data = data;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.size = size;
        }
    }

    private LoopbackWire() {
    }

    public static int writeHello(DataOutputStream out, String text) throws IOException {
        return writeText(out, HELLO, text);
    }

    public static int writeOpen(DataOutputStream out, String label) throws IOException {
        return writeText(out, OPEN, label);
    }

    public static int writeClose(DataOutputStream out, String label) throws IOException {
        return writeText(out, CLOSE, label);
    }

    public static int writeMessage(DataOutputStream out, String label, boolean binary, byte[] data) throws IOException {
        synchronized (out) {
            int start = out.size();
            out.writeUTF(MSG);
            out.writeUTF(label);
            out.writeBoolean(binary);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            return out.size() - start;
        }
    }

    public static int writeFrame(DataOutputStream out, int width, int height, int rotation, byte[] sei) throws IOException {
        synchronized (out) {
            int start = out.size();
            out.writeUTF(FRAME);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(rotation);
            out.writeInt(sei.length);
            out.write(sei);
            out.flush();
            return out.size() - start;
        }
    }

    public static int writeBye(DataOutputStream out) throws IOException {
        synchronized (out) {
            int start = out.size();
            out.writeUTF(BYE);
            out.flush();
            return out.size() - start;
        }
    }

    private static int writeText(DataOutputStream out, String kind, String text) throws IOException {
        synchronized (out) {
            int start = out.size();
            out.writeUTF(kind);
            out.writeUTF(text);
            out.flush();
            return out.size() - start;
        }
    }

    /** Reads the next record; EOFException when the other end closed. */
    public static Record read(DataInputStream in) throws IOException {
        String kind = in.readUTF();
        int size = utfSize(kind);
        switch (kind) {
            case HELLO:
            case OPEN:
            case CLOSE: {
                String text = in.readUTF();
                return new Record(kind, text, false, null, 0, 0, 0, size + utfSize(text));
            }
            case MSG: {
                String label = in.readUTF();
                boolean binary = in.readBoolean();
                byte[] data = readBytes(in);
                return new Record(kind, label, binary, data, 0, 0, 0, size + utfSize(label) + 5 + data.length);
            }
            case FRAME: {
                int width = in.readInt();
                int height = in.readInt();
                int rotation = in.readInt();
                byte[] sei = readBytes(in);
                return new Record(kind, null, false, sei, width, height, rotation, size + 16 + sei.length);
            }
            case BYE:
                return new Record(kind, null, false, null, 0, 0, 0, size);
            default:
                throw new IOException("unknown record kind: " + kind);
        }
    }

    /** The remote end's side of the opening: reads the hello, answers it, returns its text. */
    public static String acceptHello(DataInputStream in, DataOutputStream out) throws IOException {
        Record hello = read(in);
        if (!HELLO.equals(hello.kind)) {
            throw new IOException("expected hello, got " + hello.kind);
        }
        writeHello(out, hello.label);
        return hello.label;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_LENGTH) {
            throw new IOException("bad record length: " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private static int utfSize(String text) {
        int size = 2;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            size += (c >= 1 && c <= 0x7f) ? 1 : (c <= 0x7ff ? 2 : 3);
        }
        return size;
    }
}
