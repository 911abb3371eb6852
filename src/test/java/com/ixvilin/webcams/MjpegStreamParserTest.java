/*
 * Runs MjpegStreamParser against a local HttpServer that sends a multipart stream of JPEG frames.
 * The parse helper builds three frames of different widths and serves them under a given
 * Content-Type. It runs the parser with a FrameListener that collects frames and counts errors,
 * then stops it once all frames arrive or two seconds pass. Frame widths identify which frames
 * were decoded and in what order, and the parser's boundary and running fields are read directly.
 * The last test checks that stop() called before the server answers still closes the connection
 * the server later writes to.
 */
package com.ixvilin.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cameraapi.CameraApiServer;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MjpegStreamParserTest {

    /**
     * The listener writes this on the parser's thread and the test thread reads it, hence
     * volatile. Each parse call resets it.
     */
    private static volatile int errors;

    /** Streams three frames of the given widths and height under the Content-Type, then holds the connection open for hold ms. */
    private static List<Bitmap> parse(String contentType, String boundary, boolean withLength, int height, long hold, MjpegStreamParser parser) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Distinct widths let the test see which frames were decoded and in what order.
        int[] widths = {320, 160, 640};
        for (int i = 0; i < widths.length; i++) {
            byte[] jpeg = CameraApiServer.jpeg(widths[i], height, Color.getHSBColor(i / 3f, 1f, 1f));
            // Each part is the boundary line, a Content-Type header, an optional Content-Length, a
            // blank line, the JPEG bytes and CRLF. A closing boundary after the third frame marks
            // its end when no length is given.
            body.write((boundary + "\r\nContent-Type: image/jpeg\r\n"
                    + (withLength ? "Content-Length: " + jpeg.length + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            body.write(jpeg);
            body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        body.write((boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));

        // Port 0 binds a free loopback port, which the URL below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of 0 makes the response chunked with no fixed length, like a live stream.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(body.toByteArray());
            out.flush();
            // Holding the connection keeps the stream open so its end plays no part; with hold 0
            // the stream ends right after the frames.
            try {
                Thread.sleep(hold);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        List<Bitmap> frames = new ArrayList<>();
        errors = 0;
        parser.setUrl("http://localhost:" + server.getAddress().getPort() + "/stream");
        parser.setListener(new FrameListener() {
            public void onProgress(int progress) {
            }

            public void onError() {
                errors++;
            }

            public void onFrame(Bitmap image) {
                synchronized (frames) {
                    frames.add(image);
                }
            }
        });
        parser.start();
        // Waits at most two seconds for all three frames. With hold 0 it also waits for the parser
        // to stop by itself after the stream ends.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && (frames.size() < widths.length || hold == 0 && parser.running))
            Thread.sleep(20);
        parser.stop();
        server.stop(0);
        return frames;
    }

    private static List<Integer> widths(List<Bitmap> frames) {
        List<Integer> widths = new ArrayList<>();
        for (Bitmap frame : frames)
            widths.add(frame.getWidth());
        return widths;
    }

    @Test
    public void framesWithContentLength() throws Exception {
        MjpegStreamParser parser = new MjpegStreamParser();
        assertEquals(List.of(320, 160, 640), widths(parse("multipart/x-mixed-replace; boundary=frame", "--frame", true, 120, 3000, parser)));
        // The header's value frame becomes --frame, the delimiter actually used in the body.
        assertEquals("--frame", parser.boundary);
    }

    @Test
    public void framesWithoutContentLength() throws Exception {
        MjpegStreamParser parser = new MjpegStreamParser();
        // Quotes around the value and no space after the semicolon must give the same boundary.
        assertEquals(List.of(320, 160, 640), widths(parse("multipart/x-mixed-replace;boundary=\"frame\"", "--frame", false, 120, 3000, parser)));
        assertEquals("--frame", parser.boundary);
    }

    @Test
    public void aBoundaryThatStartsWithDashesIsKept() throws Exception {
        MjpegStreamParser parser = new MjpegStreamParser();
        // A value that already starts with two dashes is used as given and gets no second prefix.
        assertEquals(3, parse("multipart/x-mixed-replace; boundary=--myboundary", "--myboundary", true, 120, 3000, parser).size());
        assertEquals("--myboundary", parser.boundary);
    }

    @Test
    public void smallFramesThatShareOneReadThenTheStreamsEndIsAFailureThatStops() throws Exception {
        MjpegStreamParser parser = new MjpegStreamParser();
        // Height 8 keeps the frames small; with no Content-Length and hold 0, all three must still
        // be delivered. The end of the stream then counts as exactly one error and leaves running
        // false.
        assertEquals(List.of(320, 160, 640), widths(parse("multipart/x-mixed-replace; boundary=frame", "--frame", false, 8, 0, parser)));
        assertEquals(1, errors);
        assertFalse(parser.running);
    }

    @Test
    public void aStopWhileTheServerHasNotAnsweredClosesTheStreamThatComesLater() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The server answers only after 300 ms, while the parser is stopped after 50 ms.
                // It keeps writing afterwards so that a closed connection surfaces as an
                // exception.
                Thread.sleep(300);
                exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
                exchange.sendResponseHeaders(200, 0);
                for (int i = 0; i < 40; i++, Thread.sleep(50)) {
                    exchange.getResponseBody().write("--frame\r\n".getBytes(StandardCharsets.US_ASCII));
                    exchange.getResponseBody().flush();
                }
            } catch (Exception e) {
                // Any failure while writing means the client side closed the connection.
                closed.set(true);
            }
            exchange.close();
        });
        server.start();
        MjpegStreamParser parser = new MjpegStreamParser();
        parser.setUrl("http://localhost:" + server.getAddress().getPort() + "/stream");
        parser.start();
        Thread.sleep(50);
        parser.stop();
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end && !closed.get())
            Thread.sleep(20);
        // Read before the server is stopped, so the result reflects only what the parser did.
        boolean closedByTheApp = closed.get();
        server.stop(0);
        assertTrue(closedByTheApp);
    }
}
