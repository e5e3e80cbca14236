/*
 * Form-encodes the map, posts it over HttpURLConnection on the calling thread and parses the whole
 * reply as one JSON object. Any failure on the way, from a bad URL to a body that is not JSON, is
 * printed and gives null.
 */
package com.quasarix.otoreport.library;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

// Posts a form to the server and reads its JSON answer; null when there is no answer
public class ServerRequest {

    public JSONObject post(String url, Map<String, String> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (form.length() > 0) form.append('&');
                // Keys and values are URL-encoded in UTF-8, a null value is sent as an empty
                // field, and pairs follow the map's iteration order.
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Sending a body makes the request a POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws here for HTTP error statuses, so those also end in null.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                return new JSONObject(body.toString("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
