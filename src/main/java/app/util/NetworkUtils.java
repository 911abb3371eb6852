/*
 * Performs the app's HTTP work: it builds the query parameters that identify the app, GETs API
 * answers as text, and opens image URLs as a Drawable or Bitmap. fetchContent is the central path.
 * It may rewrite the API host from a system property, requires HTTP 200, and reads the whole body.
 * For AES answers it Base64-decodes and decrypts the body before decoding it as UTF-8. Any failure
 * there becomes null, whereas the image fetchers let IOException reach the caller.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import com.ixvilin.webcams.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * HTTP access to the camera API and its images.
 */
public abstract class NetworkUtils {

    /**
     * Chooses whether fetchContent returns the body as is or passes it through decrypt first.
     */
    public enum ResponseFormat { PLAIN, AES }

    /** The AES key of the API's answers (AES/CBC/PKCS5Padding, 16-byte IV first, all Base64). */
    public static final String API_KEY = "webcams-api-2024";

    /** When set, the base URL that takes the place of the code's https://api.….example. */
    public static final String API_PROPERTY = "webcams.api";

    /** The parameters that tell the server which app asks, joined by '&', with no leading '&'. */
    public static String buildAppParams(Context context) {
        // Each row is a name and its value. A row whose value is null is left out entirely, and
        // versionCode is turned into text only when it is present.
        String[][] params = {
                {"package_name", AppConfig.packageName},
                {"version_name", AppConfig.versionName},
                {"version_code", AppConfig.versionCode == null ? null : AppConfig.versionCode.toString()},
                {"sdk_version", AppConfig.sdkVersion},
                {"os_version", AppConfig.osVersion},
                {"store_name", AppConfig.storeName},
                {"user_id", AppConfig.userId},
                {"admob_app_id", AppConfig.adMobAppId},
        };
        StringBuilder result = new StringBuilder();
        for (String[] param : params) {
            if (param[1] == null)
                continue;
            // The separator goes before every pair except the first. For example, two present
            // values give package_name=a&version_name=b, and callers add the '&' that joins this
            // to their own query.
            if (result.length() > 0)
                result.append('&');
            result.append(param[0]).append('=').append(urlEncode(param[1]));
        }
        return result.toString();
    }

    /**
     * Encodes a query value as UTF-8, so "<X>" becomes %3CX%3E and a space becomes '+'. UTF-8 is
     * always supported, so the checked exception is only rethrown unchecked.
     */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body of a GET of url, decrypted for AES; null on any failure. */
    public static String fetchContent(Context context, String url, ResponseFormat format) {
        try {
            // When the property is unset or empty, the URL is used unchanged.
            String base = System.getProperty(API_PROPERTY, "");
            if (base.length() > 0)
                url = url.replaceFirst("^https://api\\.[^/]*\\.example", base);

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s per read, so a stalled server ends in an exception and a
            // null result rather than a hang.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                // Any status other than 200 yields null without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                byte[] body = readAll(connection.getInputStream());
                if (format == ResponseFormat.AES)
                    body = decrypt(body);
                return new String(body, StandardCharsets.UTF_8);
            } finally {
                // Runs on every path, including the early null return, so the connection is always
                // released.
                connection.disconnect();
            }
        } catch (Exception e) {
            // The logged URL is the rewritten one when the property is set.
            Log.e("___NetworkUtils", "fetchContent " + url, e);
            return null;
        }
    }

    /**
     * Unlike fetchContent, this does no host rewrite and lets I/O errors reach the caller. The
     * stream is closed once the Drawable has been built.
     */
    public static Drawable fetchDrawable(String url) throws IOException {
        try (InputStream stream = new URL(url).openStream()) {
            return Drawable.createFromStream(stream, url);
        }
    }

    /**
     * Follows the same contract as fetchDrawable. BitmapFactory returns null when the bytes are
     * not a decodable image.
     */
    public static Bitmap fetchBitmap(String url) throws IOException {
        try (InputStream stream = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(stream);
        }
    }

    private static byte[] decrypt(byte[] body) throws Exception {
        // The decoded bytes are the 16-byte IV followed by the ciphertext.
        byte[] data = Base64.decode(body, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is the UTF-8 bytes of API_KEY, and its length decides the AES key size, since
        // AES accepts only 16, 24 or 32 bytes.
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(API_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOf(data, 16)));
        // Decrypts everything after the IV. Fewer than 16 decoded bytes make the length negative,
        // which throws, and fetchContent turns that into null.
        return cipher.doFinal(data, 16, data.length - 16);
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KiB chunks until the stream ends, writing only the n bytes each read filled.
        for (int n; (n = stream.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
