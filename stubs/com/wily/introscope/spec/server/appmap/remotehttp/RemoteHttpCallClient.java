package com.wily.introscope.spec.server.appmap.remotehttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the agent's HTTP client to its server: a real HTTP POST of JSON to a path under the
 * server address that the post office holds.
 */
public class RemoteHttpCallClient {

    private final URL postOffice;

    public RemoteHttpCallClient(URL postOffice) {
        this.postOffice = postOffice;
    }

    public RemoteHttpResponse doPost(String path, String json, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(postOffice + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) != -1;) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return new RemoteHttpResponse(code, connection.getResponseMessage(), body.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
