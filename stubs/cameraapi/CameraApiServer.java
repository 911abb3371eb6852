package cameraapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the camera API server (not reachable here), written with the JDK alone. It serves
 * the cameras of a data file (stubs/cameraapi/cameras.tsv unless another path is given) on a
 * localhost port and computes every answer from that data and the request:
 * /cameras/cameras.php, countries.php, categories.php, camera.php (with the camera's place and a
 * five-day forecast) and stats.php, answered
 * AES-encrypted as app.util.NetworkUtils decrypts them; /images/… solid-colour JPEGs (sent as
 * application/octet-stream, so that URL.getContent() hands back a stream); /stream/ID.mjpg, an
 * MJPEG stream whose colour changes frame by frame until the client closes.
 *
 * Run: java -cp target/classes cameraapi.CameraApiServer [port] [data file]
 */
public class CameraApiServer {

    static final String DEFAULT_DATA = "stubs/cameraapi/cameras.tsv";
    static final String BOUNDARY = "webcamframe";

    static class Cam {
        int id, countryId, categoryId, likes;
        String name, city, country, category, protocol;
        double latitude, longitude;
        final Set<String> likedBy = new HashSet<>();
    }

    private final Map<Integer, Cam> cams = new LinkedHashMap<>();
    private final HttpServer server;
    /** Every request's path and query, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The stats.php queries received. */
    public final List<String> stats = new CopyOnWriteArrayList<>();

    public CameraApiServer(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\t");
            Cam c = new Cam();
            c.id = Integer.parseInt(f[0]);
            c.name = f[1];
            c.city = f[2];
            c.countryId = Integer.parseInt(f[3]);
            c.country = f[4];
            c.categoryId = Integer.parseInt(f[5]);
            c.category = f[6];
            c.likes = Integer.parseInt(f[7]);
            c.protocol = f[8];
            c.latitude = Double.parseDouble(f[9]);
            c.longitude = Double.parseDouble(f[10]);
            cams.put(c.id, c);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 256);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camera-api");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public static CameraApiServer start(int port, String dataFile) throws IOException {
        CameraApiServer s = new CameraApiServer(port, dataFile);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        CameraApiServer s = start(port, args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("Camera API stand-in on " + s.baseUrl() + " (" + s.cams.size() + " cameras)");
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, String> q = parseQuery(query);
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/cameras/cameras.php"))
                sendJson(ex, cameras(q, host));
            else if (path.equals("/cameras/countries.php"))
                sendJson(ex, groups(q, false));
            else if (path.equals("/cameras/categories.php"))
                sendJson(ex, groups(q, true));
            else if (path.equals("/cameras/camera.php"))
                camera(ex, q, host);
            else if (path.equals("/cameras/stats.php")) {
                stats.add(query == null ? "" : query);
                System.out.println("stats: " + query);
                sendJson(ex, "{\"ok\":1}");
            } else if (path.startsWith("/images/"))
                image(ex, path);
            else if (path.startsWith("/stream/"))
                stream(ex, path);
            else
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (NumberFormatException e) {
            send(ex, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> q = new HashMap<>();
        if (query == null)
            return q;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), value);
        }
        return q;
    }

    /** The cameras passing the search, protocol, and (unless skipped) country and category filters. */
    private List<Cam> filter(Map<String, String> q, boolean byCountry, boolean byCategory) {
        String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        Set<String> protocols = new HashSet<>(Arrays.asList(q.getOrDefault("protocol", "mjpeg,mpeg,rtsp").split(",")));
        int countryId = Integer.parseInt(q.getOrDefault("country_id", "0"));
        int categoryId = Integer.parseInt(q.getOrDefault("category_id", "0"));
        List<Cam> out = new ArrayList<>();
        for (Cam c : cams.values()) {
            if (!protocols.contains(c.protocol))
                continue;
            if (!search.isEmpty() && !(c.name + "\n" + c.city + "\n" + c.country).toLowerCase(Locale.ROOT).contains(search))
                continue;
            if (byCountry && countryId > 0 && c.countryId != countryId)
                continue;
            if (byCategory && categoryId > 0 && c.categoryId != categoryId)
                continue;
            out.add(c);
        }
        return out;
    }

    private String cameras(Map<String, String> q, String host) {
        List<Cam> list = filter(q, true, true);
        if (q.containsKey("device_uid"))
            Collections.shuffle(list, new Random(q.get("device_uid").hashCode()));
        else if (q.containsKey("top_local"))
            list.sort(Comparator.comparingInt((Cam c) -> likes(c)).reversed());
        else if (q.containsKey("random"))
            Collections.shuffle(list, new Random());
        int pos = Math.max(0, Integer.parseInt(q.getOrDefault("pos", "0")));
        int len = Math.max(0, Integer.parseInt(q.getOrDefault("len", "50")));
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (int i = pos; i < Math.min(list.size(), pos + len); i++) {
            Cam c = list.get(i);
            if (i > pos)
                json.append(',');
            json.append("{\"id\":").append(c.id)
                    .append(",\"name\":").append(str(c.name))
                    .append(",\"last_snapshot\":").append(str(host + "/images/snapshot/" + c.id + ".jpg"))
                    .append(",\"thumbnail\":").append(str(host + "/images/thumb/" + c.id + ".jpg"))
                    .append(",\"likes\":").append(likes(c))
                    .append(",\"city\":").append(str(c.city))
                    .append(",\"country\":").append(str(c.country))
                    .append(",\"category\":").append(str(c.category)).append('}');
        }
        return json.append("]}").toString();
    }

    /** Countries (or categories) of the cameras that pass the other filters, with their counts. */
    private String groups(Map<String, String> q, boolean categories) {
        Map<String, int[]> counts = new TreeMap<>();
        for (Cam c : filter(q, categories, !categories)) {
            int[] entry = counts.computeIfAbsent(categories ? c.category : c.country,
                    k -> new int[]{categories ? c.categoryId : c.countryId, 0});
            entry[1]++;
        }
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            if (json.charAt(json.length() - 1) != '[')
                json.append(',');
            json.append("{\"id\":").append(e.getValue()[0]).append(",\"name\":").append(str(e.getKey()))
                    .append(",\"count\":").append(e.getValue()[1]).append('}');
        }
        return json.append("]}").toString();
    }

    private void camera(HttpExchange ex, Map<String, String> q, String host) throws IOException {
        Cam c = cams.get(Integer.parseInt(q.getOrDefault("id", "0")));
        if (c == null) {
            send(ex, 404, "text/plain", "unknown camera".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String device = q.get("device_uid");
        synchronized (c) {
            if (q.containsKey("like") && device != null)
                c.likedBy.add(device);
        }
        String snapshot = host + "/images/snapshot/" + c.id + ".jpg";
        String json = "{\"name\":" + str(c.name)
                + ",\"url_jpeg\":" + str(snapshot)
                + ",\"url_mjpeg\":" + (c.protocol.equals("mjpeg") ? str(host + "/stream/" + c.id + ".mjpg") : "null")
                + ",\"url_mpeg\":" + (c.protocol.equals("mpeg") ? str(host + "/video/" + c.id + ".mp4") : "null")
                + ",\"url_rtsp\":" + (c.protocol.equals("rtsp") ? str(host.replace("http:", "rtsp:") + "/live/" + c.id) : "null")
                + ",\"likes\":" + likes(c)
                + ",\"is_like\":" + (device != null && c.likedBy.contains(device) ? 1 : 0)
                + ",\"country\":" + str(c.country)
                + ",\"city\":" + str(c.city)
                + ",\"category\":" + str(c.category)
                + ",\"last_snapshot\":" + str(snapshot)
                + ",\"latitude\":" + c.latitude
                + ",\"longitude\":" + c.longitude
                + ",\"place_name\":" + str(c.city)
                + ",\"region_name\":" + str(c.country)
                + ",\"weather\":" + weather(c, host) + "}";
        sendJson(ex, json);
    }

    /**
     * Five days from today. Each day's numbers come from the camera and the date: temperatures
     * fall away from the equator, and the day's own draw moves them, the wind and the sky.
     */
    private static String weather(Cam c, String host) {
        StringBuilder json = new StringBuilder("[");
        LocalDate today = LocalDate.now();
        for (int d = 0; d < 5; d++) {
            LocalDate date = today.plusDays(d);
            Random day = new Random(c.id * 100003L + date.toEpochDay());
            int mean = (int) Math.round(28 - 0.5 * Math.abs(c.latitude)) + day.nextInt(7) - 3;
            int spread = 3 + day.nextInt(8);
            int min = mean - spread / 2;
            int max = min + spread;
            String sky = max <= 0 ? "snow" : new String[]{"sunny", "cloudy", "rain"}[day.nextInt(3)];
            if (d > 0)
                json.append(',');
            json.append("{\"date\":").append(str(date.toString()))
                    .append(",\"min_temp\":").append(min)
                    .append(",\"max_temp\":").append(max)
                    .append(",\"wind_speed\":").append(2 + day.nextInt(45))
                    .append(",\"wind_direction\":").append(day.nextInt(360))
                    .append(",\"icon\":").append(str(host + "/images/weather/" + sky + ".jpg")).append('}');
        }
        return json.append(']').toString();
    }

    private void image(HttpExchange ex, String path) throws IOException {
        // /images/thumb/ID.jpg, /images/snapshot/ID.jpg, or any other /images/NAME.jpg
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".jpg", "");
        int seed = name.matches("\\d+") ? Integer.parseInt(name) : name.hashCode();
        boolean thumb = path.startsWith("/images/thumb/");
        send(ex, 200, "application/octet-stream", jpeg(thumb ? 160 : 640, thumb ? 90 : 360, colour(seed, 0)));
    }

    private void stream(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".mjpg", "");
        Cam c = name.matches("\\d+") ? cams.get(Integer.parseInt(name)) : null;
        if (c == null || !c.protocol.equals("mjpeg")) {
            send(ex, 404, "text/plain", "no stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            // Ends when the client closes, or after ten minutes.
            for (int frame = 0; frame < 6000; frame++) {
                byte[] jpeg = jpeg(320, 240, colour(c.id, frame));
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException closed) {
            // the client went away
        }
    }

    private int likes(Cam c) {
        synchronized (c) {
            return c.likes + c.likedBy.size();
        }
    }

    /** A colour per camera, its brightness stepping frame by frame. */
    static Color colour(int seed, int frame) {
        float hue = (seed * 0.61803f) % 1f;
        return Color.getHSBColor(hue, 0.7f, 0.5f + 0.1f * (frame % 5));
    }

    public static byte[] jpeg(int width, int height, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = colour.getRGB();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\')
                b.append('\\').append(ch);
            else if (ch < 0x20)
                b.append(String.format("\\u%04x", (int) ch));
            else
                b.append(ch);
        }
        return b.append('"').toString();
    }

    private void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "text/plain", encrypt(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** AES/CBC/PKCS5Padding with a random IV before the ciphertext, all Base64. */
    public static byte[] encrypt(byte[] plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(app.util.NetworkUtils.API_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv));
            byte[] ct = cipher.doFinal(plain);
            byte[] all = Arrays.copyOf(iv, 16 + ct.length);
            System.arraycopy(ct, 0, all, 16, ct.length);
            return Base64.getEncoder().encode(all);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
