/*
 * Tests ShoutcastInfoTask against a local HTTP server and with bad input. The task is given a
 * /stream URL, yet the server only answers /7.html, and only with a browser-like User-Agent. So
 * the first test passes only if the task fetches that page on the same host and port and parses
 * its seven comma-separated fields. Short or non-numeric bodies and an unreachable port must all
 * give the shared empty ShoutcastInfo.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {

    private static final String PAGE =
            "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>7,1,12,100,5,128,Night Drive, Part 2</body></html>";

    @Test
    public void statusPageOfAStreamServerIsFetchedAndParsed() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Any other User-Agent gets an empty body, which would make the parsed assertions
            // fail.
            boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/");
            byte[] body = (browser ? PAGE : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ShoutcastInfo info = new ShoutcastInfoTask(null).doInBackground(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");

            assertEquals(7, info.currentListeners);
            assertEquals(1, info.serverStatus);
            assertEquals(12, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(5, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            // The title keeps its comma, so everything after the sixth comma is taken as the
            // title.
            assertEquals("Night Drive, Part 2", info.getSongTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void shortOrMalformedPagesAndNoServerGiveEmptyInfo() throws IOException {
        // Only four fields, fewer than the seven the full page carries.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfoTask.parse("<body>7,1,12,100</body>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfoTask.parse("<body>seven,1,12,100,5,128,Song</body>"));

        int port;
        // The socket takes a free port and is closed at once, leaving a port with nothing
        // listening, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertSame(ShoutcastInfo.empty(), new ShoutcastInfoTask(null).doInBackground("http://127.0.0.1:" + port + "/"));
    }
}
