package com.pritatec.myapplication.public_function;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking HTTP requests over HttpURLConnection. Call it from a worker thread.
 */
public class Network {

    /**
     * Sends one request and returns {response body, HTTP status code}. The body is returned for
     * error statuses too, because the server reports its own "code" in it. Only a transport failure
     * throws IOException.
     *
     * @param headers extra request headers, may be null
     * @param body    request body; null sends none (an empty one for POST). A body goes as
     *                application/json unless headers set Content-Type.
     * @param cookie  value of the Cookie header, e.g. "token=abc"; null or "" sends none
     */
    public String[] makeRequest(String url, String method, Map<String, String> headers, String body, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);

            boolean hasContentType = false;
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                    if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                        hasContentType = true;
                    }
                }
            }
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }

            if (body == null && "POST".equalsIgnoreCase(method)) {
                body = "";
            }
            if (body != null && !"GET".equalsIgnoreCase(method)) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                if (!hasContentType && !body.isEmpty()) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new String[]{readAll(in), String.valueOf(code)};
        } finally {
            connection.disconnect();
        }
    }

    // 读取整个响应体; 没有响应体时返回空字符串
    static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
