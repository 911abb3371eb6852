package com.ixvilin.webcams;

import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
public class MjpegStreamParserTest {

    /** Streams three frames of the given widths under the Content-Type, then holds the connection open. */
    private static List<Bitmap> parse(String contentType, String boundary, boolean withLength, MjpegStreamParser parser) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] widths = {320, 160, 640};
        for (int i = 0; i < widths.length; i++) {
            byte[] jpeg = CameraApiServer.jpeg(widths[i], 120, Color.getHSBColor(i / 3f, 1f, 1f));
            body.write((boundary + "\r\nContent-Type: image/jpeg\r\n"
                    + (withLength ? "Content-Length: " + jpeg.length + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            body.write(jpeg);
            body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        body.write((boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(body.toByteArray());
            out.flush();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        List<Bitmap> frames = new ArrayList<>();
        parser.setUrl("http://localhost:" + server.getAddress().getPort() + "/stream");
        parser.setListener(new FrameListener() {
            public void onProgress(int progress) {
            }

            public void onError() {
            }

            public void onFrame(Bitmap image) {
                synchronized (frames) {
                    frames.add(image);
                }
            }
        });
        parser.start2();
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && frames.size() < widths.length)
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
        assertEquals(List.of(320, 160, 640), widths(parse("multipart/x-mixed-replace; boundary=frame", "--frame", true, parser)));
        assertEquals("--frame", parser.boundary);
    }

    @Test
    public void framesWithoutContentLength() throws Exception {
        MjpegStreamParser parser = new MjpegStreamParser();
        assertEquals(List.of(320, 160, 640), widths(parse("multipart/x-mixed-replace;boundary=\"frame\"", "--frame", false, parser)));
        assertEquals("--frame", parser.boundary);
    }

    @Test
    public void aBoundaryThatStartsWithDashesIsKept() throws Exception {
        MjpegStreamParser parser = new MjpegStreamParser();
        assertEquals(3, parse("multipart/x-mixed-replace; boundary=--myboundary", "--myboundary", true, parser).size());
        assertEquals("--myboundary", parser.boundary);
    }
}
