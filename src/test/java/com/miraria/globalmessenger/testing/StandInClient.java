package com.miraria.globalmessenger.testing;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.server.MessengerServer;

/**
 * Another user's messenger on the stand-in (the other side of a chat): it logs in over the
 * packet protocol (4-byte little-endian length, UTF-8 XML), sends packets and keeps what the
 * server sends it.
 */
public final class StandInClient implements Closeable {
    private final Socket socket;
    /**
     * Written by the reader thread and scanned by await on the test's thread. The copy-on-write
     * list lets a scan iterate over a snapshot while packets keep arriving, so no
     * ConcurrentModificationException can occur.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    private StandInClient(Socket socket) {
        this.socket = socket;
        Thread reader = new Thread(this::read, "stand-in-client");
        // A daemon thread does not keep the JVM alive if a test forgets to close the client.
        reader.setDaemon(true);
        reader.start();
    }

    /** Logs the user in from a device of its own; fails unless the server accepts. */
    public static StandInClient login(MessengerServer server, String id, String password) throws IOException {
        // The constructor starts the reader before the login packet goes out, so the server's
        // answer cannot arrive unread.
        StandInClient c = new StandInClient(new Socket(server.getDomain(), server.getTcpPort()));
        // The device id is built from the user id, so every user logged in this way gets a device
        // of its own.
        c.send("<USER><LOGIN ID=\"" + id + "\" PASS=\"" + password + "\" DEVICEID=\"device-" + id + "\" DEVICE=\"PC\" PUSHTOKEN=\"\" ZIP=\"0\"/></USER>");
        // On a timeout await returns "", which fails this contains check, so both a refusal and
        // silence within 20 s end in the IOException.
        if (!c.await("<LOGIN RESULT=\"1\"", 20000).contains("RESULT=\"1\"")) throw new IOException("login refused");
        return c;
    }

    public void send(String body) throws IOException {
        // The length written below counts the UTF-8 bytes of the wrapped packet, including the
        // <XML> envelope, not the characters of body.
        byte[] bytes = ("<XML>" + body + "</XML>").getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        // Little-endian length, low byte first. For example, 300 bytes (0x12C) goes out as 0x2C,
        // 0x01, 0x00, 0x00. The casts keep only the low 8 bits of each shift.
        out.write(new byte[]{(byte) bytes.length, (byte) (bytes.length >> 8), (byte) (bytes.length >> 16), (byte) (bytes.length >>> 24)});
        out.write(bytes);
        out.flush();
    }

    /** The first packet received that contains the text, waiting up to ms; "" if none came. */
    public String await(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // Scans in arrival order and never removes anything, so it returns the earliest match.
            // Asking twice for the same text returns the same packet.
            for (String p : received) {
                if (p.contains(text)) return p;
            }
            try {
                // Polls every 20 ms. With ms 0 the do-while still scans once and sleeps once
                // before the deadline check ends it, which is how a single non-waiting look is
                // made.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is answered like a timeout, with "".
                return "";
            }
        } while (System.currentTimeMillis() < end);
        return "";
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] head = new byte[4];
                in.readFully(head);
                // Each byte is masked with 255 before shifting, so a byte of 128 or more is not
                // sign-extended. A length of 200 arrives as the byte -56 and is read back as 200.
                byte[] body = new byte[(head[0] & 255) | (head[1] & 255) << 8 | (head[2] & 255) << 16 | (head[3] & 255) << 24];
                // readFully blocks until the whole body is there, so a packet split across TCP
                // reads is still kept whole.
                in.readFully(body);
                received.add(new String(body, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** POSTs to the stand-in's HTTP side with the given headers; returns the answer's bytes. */
    public static byte[] post(MessengerServer server, String path, java.util.Map<String, String> headers, byte[] body) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://" + server.getDomain() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Each map entry becomes a request header; the messenger file routes read their file key,
        // sender and mode from these.
        for (java.util.Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        // HttpURLConnection throws an IOException here when the server answers with an error
        // status, so a failed upload or download fails the calling test.
        try (java.io.InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
