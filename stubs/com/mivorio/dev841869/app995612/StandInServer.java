/*
 * Serves files under the given root over loopback HTTP, and runs one looping live stream. The
 * sorted files of root/live play back to back from the server's start, and currentSong picks the
 * one due now from the elapsed time modulo their total length. Each /stream connection raises the
 * shared listener counts, and statusPage reports those counts as one comma-separated line.
 */
package com.mivorio.dev841869.app995612;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN: a small HTTP server on this machine (localhost) in place of the remote servers that
 * the app's remote entries name. It serves the files under stubs/www (audio as audio/*, feeds as
 * XML, pages as text/html, anything else missing as a 404 HTML page), and one live stream:
 * GET /stream plays the WAV files of stubs/www/live in turn, paced at their byte rate, and
 * GET /7.html is the stream server's status page, computed from the listeners connected to
 * /stream, the song it is playing and its bitrate.
 * Run alone: java -cp target/classes com.mivorio.dev841869.app995612.StandInServer [port] [www]
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 8080;
    public static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File root;
    private final File[] songs;
    /** Each song's byte rate and length in ms, read once from its file. */
    private final int[] byteRates;
    private final long[] lengths;
    private final long startedAt = System.currentTimeMillis();
    private final Map<InetAddress, Integer> listeners = new HashMap<InetAddress, Integer>();
    private int currentListeners;
    private int peakListeners;

    public StandInServer(int port, File root) throws IOException {
        this.root = root;
        File[] live = new File(root, "live").listFiles();
        songs = live == null ? new File[0] : live;
        Arrays.sort(songs);
        byteRates = new int[songs.length];
        lengths = new long[songs.length];
        for (int i = 0; i < songs.length; i++) {
            byteRates[i] = byteRate(songs[i]);
            lengths[i] = Math.max(1, songs[i].length() * 1000 / byteRates[i]);
        }
        // The server binds to the loopback address only, so unlike a remote server it cannot be
        // reached from other machines.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the given port (0 takes a free one) serving stubs/www. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, new File("stubs/www"));
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                new File(args.length > 1 ? args[1] : "stubs/www"));
        System.out.println("Serving " + s.root + " at " + s.url(""));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(root, path.substring(1));
                if (!path.contains("..") && file.isFile()) {
                    send(exchange, 200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/html",
                            "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String typeOf(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) return "audio/x-wav";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".xml") || lower.endsWith(".rss")) return "application/rss+xml";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
    }

    /** The index of the song playing now: the songs follow each other from the server's start. */
    private int currentSong() {
        long total = 0;
        for (long length : lengths) {
            total += length;
        }
        if (total == 0) return -1;
        long at = (System.currentTimeMillis() - startedAt) % total;
        for (int i = 0; i < songs.length; i++) {
            if (at < lengths[i]) return i;
            at -= lengths[i];
        }
        return songs.length - 1;
    }

    /** The byte rate in a WAV header (bytes 28-31, little-endian), or 16000 for other files. */
    private static int byteRate(File song) {
        try (InputStream in = new FileInputStream(song)) {
            byte[] head = new byte[32];
            in.read(head);
            int rate = (head[28] & 0xff) | (head[29] & 0xff) << 8 | (head[30] & 0xff) << 16 | (head[31] & 0xff) << 24;
            return rate > 0 ? rate : 16000;
        } catch (IOException e) {
            return 16000;
        }
    }

    private static String title(File song) {
        String name = song.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    synchronized String statusPage() {
        int song = currentSong();
        int bitrate = song < 0 ? 0 : byteRates[song] * 8 / 1000;
        String title = song < 0 ? "" : title(songs[song]).replace("&", "&amp;").replace("<", "&lt;");
        return "<html><body>" + currentListeners + "," + (song < 0 ? 0 : 1) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + listeners.size() + "," + bitrate + "," + title + "</body></html>";
    }

    private synchronized void listen(InetAddress address, int change) {
        currentListeners += change;
        peakListeners = Math.max(peakListeners, currentListeners);
        int now = listeners.containsKey(address) ? listeners.get(address) + change : change;
        if (now > 0) {
            listeners.put(address, now);
        } else {
            listeners.remove(address);
        }
    }

    /** Sends the songs' audio, a tenth of a second at a time, until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        if (songs.length == 0) {
            send(exchange, 503, "text/html", "<html><body>No source</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        InetAddress address = exchange.getRemoteAddress().getAddress();
        exchange.getResponseHeaders().set("Content-Type", typeOf(songs[0].getName()));
        exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
        exchange.sendResponseHeaders(200, 0);
        listen(address, 1);
        try {
            OutputStream out = exchange.getResponseBody();
            // Each pass sends the due song from its first byte, header included. So unlike a live
            // broadcast, a listener who joins mid-song hears that song from its start instead of
            // at the shared position.
            while (true) {
                int song = currentSong();
                byte[] audio = Files.readAllBytes(songs[song].toPath());
                int chunk = Math.max(1, byteRates[song] / 10);
                for (int at = 0; at < audio.length; at += chunk) {
                    out.write(audio, at, Math.min(chunk, audio.length - at));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection
        } finally {
            listen(address, -1);
        }
    }
}
