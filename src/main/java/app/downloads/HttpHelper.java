/*
 * Sends one form-encoded POST and returns the whole reply as UTF-8 text. The parameters are joined
 * into a body and written to the connection, then the response stream is copied into memory, and
 * the connection is released in a finally block whether the request succeeded or threw.
 */
package app.downloads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpHelper {
    /**
     * POSTs the params form-encoded to url and returns the response body. A connection or HTTP
     * error throws.
     */
    public static String request(String url, HashMap<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A separator goes before every pair except the first, so {a=1, b=2} becomes a=1&b=2,
            // in the HashMap's iteration order; an empty map sends an empty body.
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting and each read give up after 8 seconds by throwing an IOException.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream output = connection.getOutputStream();
            output.write(form.toString().getBytes("UTF-8"));
            output.close();

            InputStream input = connection.getInputStream();
            // The body is read in 1 KB chunks until read returns -1 and decoded only at the end,
            // so a multi-byte character split across two chunks still decodes intact.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) body.write(buffer, 0, read);
            input.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
