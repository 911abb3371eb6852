package com.ixvilin.webcams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

/**
 * Reads an MJPEG stream over HTTP on its own thread and passes each decoded frame to the listener.
 * Parsing is a byte-by-byte state machine. Its state is kept in fields, so it carries over from
 * one read to the next.
 */
public class MjpegStreamParser implements Runnable {

    private Thread thread;
    private String url;
    FrameListener listener; //used to publish the frames
    DataInputStream inputStream;
    public boolean running = false;

    //first part of the MJPEG header
    String boundary;
    private final byte[] headerTerminator = { '\r', '\n', '\r', '\n' };
    int boundaryMatchIndex = 0; // the current position in the boundary we're matching
    int headerMatchIndex = 0; // the current position in the header termination string we're matching


    // these variables are temporary storage - the buffers are reused between frames
    ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
    ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();

    String contentType = "";
    int contentLength = 0;
    int averageFrameSize = 0;



    void setListener( FrameListener listener ) {
        this.listener = listener;
    }

    void setUrl(String url) {
        this.url = url;
    }


    /**
     * running must be true before the thread starts, because run() loops only while it holds.
     */
    void start() {
        running = true;
        thread = new Thread( this );
        thread.start();
    }

    /**
     * The stream is closed first so that a read blocked in the network call returns. The state is
     * reset afterwards so that a later start begins again at a boundary.
     */
    void stop() {
        running = false;
        try {
            if( inputStream != null ) inputStream.close(); //force the read to stop
        }
        catch (Exception e) {
            Log.e("___MjpegStreamParser", "Exception", e);
        }

        if( thread != null ) {
            try{
                thread.interrupt();
                thread.join(1000); //try to wait for the thread to end but don't hang up. it will anyway, we closed the inputStream
            }
            catch (Exception ignored) {}
            finally {
                thread = null;
            }
        }

        boundaryMatchIndex = 0;
        headerMatchIndex = 0;
        headerBuffer.reset();
        frameBuffer.reset();
        contentType = "";
        contentLength = 0;
        averageFrameSize = 0;
    }

    /**
     * The response headers must supply a multipart boundary. Without one, the error path runs
     * before any body bytes are read.
     */
    public void run() {
        // first we need to see the header. separate the special header separator with the data separator from the  headers
        try {
            if( listener != null ) listener.onProgress(0);
            java.net.URL u = new java.net.URL(this.url);
            HttpURLConnection uc;

            if (u.getProtocol().toLowerCase().equals("https"))
                uc = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);
            else
                uc = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);

            uc.setUseCaches(false);
            uc.setRequestProperty("Cache-Control", "no-cache");
            uc.setRequestProperty("Pragma", "no-cache");
            uc.setDoInput(true);
            uc.setRequestMethod("GET");
            uc.connect();
            inputStream = new DataInputStream(new BufferedInputStream( uc.getInputStream(), 4096 ));
            // stop() came while the connection was being made, before it could close this stream
            if( !running ) {
                inputStream.close();
                return;
            }
            // Get all the response headers
            Map<String, List<String>> map = uc.getHeaderFields();

            // Several values of one header are joined with commas, so ["a","b"] becomes "a,b". The
            // null key for the status line is skipped below.
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                Iterator<String> i = entry.getValue().iterator();
                String joined = "";
                while (i.hasNext()) {
                    String part = i.next();
                    if (joined.length() > 0)joined += ",";
                    joined += part;
                }
                if (entry.getKey() != null) {
                    if (entry.getKey().toLowerCase().equals("content-type")) {
                        // This lets "boundary = x" be found by the same search as "boundary=x".
                        if (joined != null) joined = joined.replace("boundary =", "boundary=");
                        int ix = joined.indexOf("boundary=");
                        if (ix != -1) {
                            // 9 is the length of "boundary=". Quotes are split off and the first
                            // non-empty piece is used, so boundary="frame" gives "--frame".
                            this.boundary = joined.substring(ix + 9);
                            String[] parts = this.boundary.split("\"");
                            for (int w = 0; w < parts.length; w++) {
                                if (parts[w].length() > 0) {
                                    this.boundary = "--" + parts[w];
                                    break;
                                }
                            }
                            if (this.boundary != null && this.boundary.length() > 0) {
                                // A value that already starts with "--" would become "----x" here,
                                // and this turns it back into "--x".
                                this.boundary = boundary.replace("----", "--");
                            }
                        }
                        // only the first Content-Type header is used
                        break;
                    }
                }
            }

            // An exception is thrown to reach the shared error handling below.
            if( boundary == null || boundary.length() == 0 ) {
                //disconnect in case there was a problem reading the header
                throw new Exception();
            }
        } catch( Exception e ) {
            Log.e("___MjpegStreamParser", "Exception", e);
            if( listener != null ) listener.onError();
            stop();
            return;
        }

        while( running ) {
            try {
                // Each pass starts with a fresh 2048-byte buffer and no retained bytes.
                int offset = 0;
                byte[] readBuffer = new byte[2048];
                int bytesRead = 0;

                while( bytesRead != -1 && running ) //we may retain a few bytes from the last loop, the new bytes are read in after them
                {
                    bytesRead = inputStream.read(readBuffer, offset, readBuffer.length - offset);
                    // the server ended the stream: a failure, handled below
                    if (bytesRead == -1 && running) throw new EOFException();
                    // stopped: the outer loop ends too
                    if (bytesRead == -1 || !running) break;

                    //only notify the image listener of total download progress whenever more data is loaded
                    if (listener != null) {
                        //determine subprogress for the current frame
                        if (averageFrameSize > 0 && frameBuffer.size() > 0) {
                            // This is the percentage of an average frame received so far. With an
                            // average of 20000 and 5000 bytes buffered it reports 25. It can pass
                            // 100 when a frame is larger than average.
                            listener.onProgress((int) Math.ceil(100.0 / (double) averageFrameSize * frameBuffer.size()));
                        } else {
                            listener.onProgress(0);
                        }
                    }

                    //check if this buffer was already scanned for boundaries
                    boolean bufferScanned = false;

                    //process the loaded buffer
                    int i = 0;
                    // The order of the checks is boundary bytes, then the CR LF CR LF terminator,
                    // then other part-header bytes, then frame data.
                    while (i < bytesRead && running) {
                        //bytes retained from the last read come before the new ones
                        if (offset > 0) {
                            // Retained bytes were moved to the front, so the scan length grows by
                            // offset. This happens only once, on the first iteration.
                            bytesRead += offset;
                            offset = 0;
                        }
                        //run this check every loop in case the data was already in the buffer
                        if (boundaryMatchIndex < boundary.length() && readBuffer[i] == boundary.getBytes()[boundaryMatchIndex]) {
                            boundaryMatchIndex++;
                            i++;
                            continue;
                        } else if (boundaryMatchIndex == boundary.length() && headerMatchIndex < headerTerminator.length && readBuffer[i] == headerTerminator[headerMatchIndex]) {
                            //we have matched the key so we have a header. we're going to write the data selectively
                            headerBuffer.write(readBuffer, i, 1);
                            // Only four consecutive terminator bytes complete the header. Any
                            // other header byte resets the count below.
                            headerMatchIndex++;
                            if (headerMatchIndex == headerTerminator.length) {
                                //the header is complete: read its fields
                                ByteArrayInputStream bais = new ByteArrayInputStream(headerBuffer.toByteArray());
                                Properties sp = new Properties();
                                // Properties accepts ':' as a key/value separator, so
                                // "Content-Length: 1234" gives key "Content-Length" and value
                                // "1234".
                                sp.load(bais);
                                Iterator<String> props = sp.stringPropertyNames().iterator();
                                while (props.hasNext()) {
                                    final String key = props.next();
                                    final String value = sp.getProperty(key);
                                    if (key.equalsIgnoreCase("content-type")) contentType = value;
                                    else if (key.equalsIgnoreCase("content-length")) {
                                        // A non-numeric value throws here, which is caught below
                                        // as an error that stops the stream.
                                        contentLength = Integer.parseInt(value);
                                        if (contentLength > 0) {
                                            // This is a running mean of frame sizes: 20000 and
                                            // 30001 give 25000 after integer truncation.
                                            if (averageFrameSize == 0) averageFrameSize = contentLength;
                                            else
                                                averageFrameSize = (int) (Math.ceil(averageFrameSize + contentLength) / 2);
                                        }
                                    }
                                }
                            }
                            i++;
                            continue;
                        } else if (headerMatchIndex < headerTerminator.length) {
                            //meanwhile we're writing headers
                            headerBuffer.write(readBuffer, i, 1);
                            headerMatchIndex = 0;
                            i++;
                            continue;
                        }

                        //post header processing - we are reading frame data
                        if (contentLength > 0) {
                            //write according to how much data we can pull out of the buffer
                            int write = bytesRead - i;
                            int needed = contentLength - frameBuffer.size();
                            if (frameBuffer.size() < contentLength) {
                                if (write <= needed) {
                                    frameBuffer.write(readBuffer, i, write);
                                    i += write;
                                } else {
                                    frameBuffer.write(readBuffer, i, needed);
                                    i += needed;
                                }
                            } else if (needed == 0) {
                                //ready to process the frame! the whole frame is in the buffer, decode it from there
                                Bitmap bmp = null;
                                try {
                                    // decodeStream returns null for data it cannot decode, and
                                    // null frames are not published.
                                    bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(frameBuffer.toByteArray()));
                                } catch (Exception e) {
                                    //stop and notify listener of an error
                                    if (listener != null) listener.onError();
                                    stop();
                                }

                                if (listener != null && bmp != null) listener.onFrame(bmp);
                                //reset state
                                boundaryMatchIndex = 0;
                                headerMatchIndex = 0;
                                headerBuffer.reset();
                                frameBuffer.reset();
                                contentType = "";
                                contentLength = 0;
                            } else {
                                i++;
                            }
                        } else {
                            //we are missing the Content-Length header so we're going to parse by looking for the boundary
                            //we know we are not in a header as we handled that case in the last else-if clause, only the frame data
                            int hsize = bytesRead - i;
                            // A boundary can be split across reads, so scanning needs more
                            // remaining bytes than the boundary length. Otherwise the bytes are
                            // kept for the next read.
                            if (hsize > boundary.length()) {
                                // A read buffer is scanned again only after a boundary ended a frame in it.
                                if (!bufferScanned) {
                                    //scan the rest of the buffer for boundaries, each one ends a frame
                                    int bmatch = 0;
                                    int headerEnd = i;
                                    for (; i < bytesRead; i++) {
                                        if (bmatch < boundary.length() && readBuffer[i] == boundary.getBytes()[bmatch]) {
                                            bmatch++;
                                            if (bmatch == boundary.length()) {
                                                //we found a new boundary
                                                int fr = i - headerEnd - boundary.length();

                                                frameBuffer.write(readBuffer, headerEnd, fr);
                                                Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(frameBuffer.toByteArray()));

                                                if (listener != null && bmp != null) listener.onFrame(bmp);

                                                //reset trackers
                                                if (averageFrameSize == 0) {
                                                    averageFrameSize = frameBuffer.size();
                                                } else {
                                                    averageFrameSize = (int) Math.ceil(averageFrameSize + frameBuffer.size()) / 2;
                                                }
                                                boundaryMatchIndex = 0;
                                                headerMatchIndex = 0;
                                                headerBuffer.reset();
                                                frameBuffer.reset();
                                                contentType = "";
                                                contentLength = 0;

                                                //processing goes on from just before this boundary, whose
                                                //part headers are read before the next frame is scanned
                                                headerEnd = i - boundary.length();
                                                break;
                                            }
                                        } else bmatch = 0;
                                    }
                                    // If no boundary was found, this returns to the scan start and
                                    // the branch below copies the data instead.
                                    bufferScanned = i == bytesRead;
                                    i = headerEnd;
                                } else {
                                    //keep the last bytes back, they may hold the start of a boundary
                                    int write = hsize - boundary.length();
                                    frameBuffer.write(readBuffer, i, write);
                                    i += write;
                                }

                            } else {
                                //retain the remaining bytes at the start of the buffer for the next read
                                for (int k = 0; k < hsize; k++) {
                                    readBuffer[k] = readBuffer[k + i];
                                }
                                i = bytesRead;
                                // The next read appends after the retained bytes, and the scan
                                // length is extended by offset when processing starts.
                                offset = hsize;
                            }
                        }
                    } //process the buffer
                } //read the buffer
            }
            catch( SocketException e ) {
                // Every failure reports onError and stops, which also ends the outer loop. A read
                // that fails because stop() closed the stream is no failure.
                if( !running ) break;
                if( listener != null ) listener.onError();
                stop();
            }
            catch( IOException e ) {
                if( !running ) break;
                if( listener != null) listener.onError();
                stop();
            }
            catch( Exception e ) {
                if( !running ) break;
                if( listener != null) listener.onError();
                stop();
            }
        }
    }

}
