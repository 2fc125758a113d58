/*
 * fetch runs on the TrackInfoTask background thread. It resolves /7.html against the stream URI,
 * reads the reply as UTF-8, cuts out the text between the body tags and hands it to
 * StreamInfo.parse. The base class then passes the result to deliver, or calls fail on any
 * exception, and both forward to the Listener.
 */
package com.LanvoRix.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the listener figures of a live stream from http://host:port/7.html of its URI.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    public interface Listener {
        void onStreamInfo(StreamInfo info);

        void onError();
    }

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo fetch(String streamUri) throws IOException {
        URL url = new URL(new URL(streamUri), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            String html = readText(connection.getInputStream());
            // Searching a lowercase copy finds <BODY> and <body> alike; the offsets found are then
            // used on the original text.
            String lower = html.toLowerCase(Locale.US);
            int start = lower.indexOf("<body>");
            int end = lower.indexOf("</body>");
            // A missing tag, or a closing tag before the opening one, becomes an IOException,
            // which TrackInfoTask turns into fail().
            if (start < 0 || end < start) {
                throw new IOException("No body in " + url);
            }
            // A body that is not seven comma fields makes parse throw IllegalArgumentException,
            // which also ends in fail().
            return StreamInfo.parse(html.substring(start + "<body>".length(), end));
        } finally {
            connection.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void deliver(StreamInfo info) {
        listener.onStreamInfo(info);
    }

    @Override
    protected void fail() {
        listener.onError();
    }
}
