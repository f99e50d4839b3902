/*
 * Each execute call opens a new connection to the URL stored by setUrl, reads the whole response
 * body as UTF-8 and returns it with the status code. setUrl must therefore be called first.
 */
package http;

import common.HttpResponseData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Chiamata HTTP verso un url, con la risposta letta per intero
public final class HttpClientWrapper {

    private String url;

    public final void setUrl(String url) {
        this.url = url;
    }

    public final HttpResponseData execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int statusCode = connection.getResponseCode();
            // Codes 400 and above are read from the error stream. That stream can be null, and the
            // body is then empty.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new HttpResponseData(statusCode, body);
        } finally {
            connection.disconnect();
        }
    }
}
