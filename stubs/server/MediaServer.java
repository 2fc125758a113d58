/*
 * Stand-in for the web host of the downloadable tracks and for the SHOUTcast radio server.
 * Listens on loopback only.
 *   GET /media/NAME  the file NAME of the folder (audio/wav for .wav), 404 when missing
 *   GET /stream      the folder's first .wav file (by name), its samples looped until the
 *                    listener disconnects
 *   GET /7.html      <html><body>CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>
 * Run: java stubs/server/MediaServer.java [port] [folder]   (defaults 8765, stubs/media)
 */
package com.LanvoRix.music;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
    private final int port;
    private final File folder;
    /** The listener limit that 7.html reports. */
    public int slots = 32;
    private int listeners;
    private int peakListeners;
    private final Set<String> clients = new HashSet<>();
    private HttpServer server;
    private ExecutorService executor;

    public MediaServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        MediaServer server = new MediaServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                new File(args.length > 1 ? args[1] : "stubs/media"));
        server.start();
        System.out.println("MediaServer on http://localhost:" + server.getPort() + "/ serving "
                + server.folder.getAbsolutePath());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/media/", this::media);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(folder, name);
        if (name.isEmpty() || !file.getName().equals(name) || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        File file = streamFile();
        if (file == null) {
            send(exchange, 404, "text/plain", "No audio in " + folder);
            return;
        }
        byte[] wav = Files.readAllBytes(file.toPath());
        int dataStart = chunk(wav, "data") + 8;
        int byteRate = byteRate(wav);
        // An endless stream: RIFF and data sizes set to "unknown", then the samples in a loop.
        ByteBuffer header = ByteBuffer.wrap(Arrays.copyOf(wav, dataStart)).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(4, -1).putInt(dataStart - 4, -1);
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header.array());
            int step = Math.max(byteRate / 4, 1);
            for (int at = dataStart; ; at = at + step < wav.length ? at + step : dataStart) {
                out.write(wav, at, Math.min(step, wav.length - at));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        File file = streamFile();
        int bitrate = file == null ? 0 : byteRate(Files.readAllBytes(file.toPath())) * 8 / 1000;
        String line;
        synchronized (this) {
            // The second field is always 1 here, while a SHOUTcast server reports its stream
            // status, 0 when no source is connected.
            line = listeners + ",1," + peakListeners + "," + slots + "," + clients.size() + ","
                    + bitrate + "," + (file == null ? "" : file.getName());
        }
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private File streamFile() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[0];
    }

    /** Offset of the RIFF chunk with this id. */
    private static int chunk(byte[] wav, String id) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = 12; at + 8 <= wav.length; at += 8 + ((buffer.getInt(at + 4) + 1) & ~1)) {
            if (new String(wav, at, 4, StandardCharsets.US_ASCII).equals(id)) {
                return at;
            }
        }
        throw new IOException("No " + id + " chunk");
    }

    private static int byteRate(byte[] wav) throws IOException {
        return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(chunk(wav, "fmt ") + 16);
    }

    private static void send(HttpExchange exchange, int code, String type, String text)
            throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
