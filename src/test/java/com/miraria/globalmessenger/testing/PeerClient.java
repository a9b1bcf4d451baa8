package com.miraria.globalmessenger.testing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import stub.server.MessengerServer;

/**
 * A second messenger user for tests: a raw TCP client of the stand-in speaking the app's packet
 * protocol (4-byte little-endian length, then the XML), logged in with its id and password. It
 * keeps every packet it receives.
 */
public final class PeerClient implements AutoCloseable {
    private final Socket socket;
    private final List<String> received = new CopyOnWriteArrayList<String>();

    private PeerClient(Socket socket) {
        this.socket = socket;
        Thread t = new Thread(this::readLoop, "peer-client");
        t.setDaemon(true);
        t.start();
    }

    /** Connects to the stand-in and logs the user in; fails unless the server accepts. */
    public static PeerClient login(MessengerServer server, String id, String password) throws IOException {
        PeerClient peer = new PeerClient(new Socket(InetAddress.getByName(server.getDomain()), server.getTcpPort()));
        peer.send("<USER><LOGIN ID=\"" + id + "\" PASS=\"" + password + "\" DEVICEID=\"peer-" + id + "\"/></USER>");
        if (peer.await(p -> p.contains("<LOGIN RESULT=\"1\""), 5000) == null) {
            peer.close();
            throw new IOException(id + " was not logged in");
        }
        return peer;
    }

    public void send(String body) throws IOException {
        byte[] bytes = ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><XML><VER>20150915</VER>" + body + "</XML>")
                .getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        synchronized (this) {
            out.write(new byte[]{(byte) bytes.length, (byte) (bytes.length >> 8), (byte) (bytes.length >> 16), (byte) (bytes.length >>> 24)});
            out.write(bytes);
            out.flush();
        }
    }

    /** The first packet received (now or within ms) that matches, or null. */
    public String await(Predicate<String> match, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            for (String p : received) {
                if (match.test(p)) return p;
            }
            if (System.currentTimeMillis() > end) return null;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /** POSTs to the stand-in's HTTP side with the given headers; returns the answer's bytes. */
    public static byte[] post(MessengerServer server, String path, Map<String, String> headers, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.getDomain() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    public List<String> received() {
        return received;
    }

    private void readLoop() {
        try {
            InputStream in = socket.getInputStream();
            while (true) {
                byte[] head = in.readNBytes(4);
                if (head.length < 4) return;
                int n = (head[0] & 255) | (head[1] & 255) << 8 | (head[2] & 255) << 16 | (head[3] & 255) << 24;
                byte[] body = in.readNBytes(n);
                if (body.length < n) return;
                received.add(new String(body, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed
        }
    }
}
