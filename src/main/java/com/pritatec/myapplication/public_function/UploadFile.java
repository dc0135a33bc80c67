/*
 * Sends one file as multipart/form-data. upload writes a single part made of a header, the file
 * bytes streamed in 8 KB chunks and a closing delimiter, then reads the reply through
 * Network.readAll. copyToCache turns a content Uri into a file in the cache directory so it can be
 * passed to upload. Nothing here deletes that cache file.
 */
package com.pritatec.myapplication.public_function;

import android.content.Context;
import android.net.Uri;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads one file as a multipart/form-data POST. Blocking; call it from a worker thread.
 */
public class UploadFile {

    /**
     * Posts the file in the form field fieldName and returns {response body, HTTP status code}.
     * The body is returned for error statuses too.
     */
    public String[] upload(String url, Map<String, String> headers, File file, String fieldName) throws IOException {
        // With its dashes removed, a random UUID is unlikely to occur inside the file bytes. The
        // same string must appear in the Content-Type header and in both delimiters.
        String boundary = "----Boundary" + UUID.randomUUID().toString().replace("-", "");
        // The type is guessed only from the extension, so .jpg gives image/jpeg, and an unknown
        // extension falls back to octet-stream.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // This is set after the caller's headers, so it overrides any Content-Type they pass.
            // Without the boundary parameter the receiver could not split the body into parts.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            try {
                // The part header is the opening delimiter, then the disposition with the field
                // and file name, then the content type, then a blank line (the second CRLF) that
                // separates headers from the file bytes.
                String partHeader = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: " + mimeType + "\r\n\r\n";
                out.write(partHeader.getBytes(StandardCharsets.UTF_8));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        out.write(chunk, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The leading CRLF ends the file data, and the trailing -- marks this as the last
                // part.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } finally {
                out.close();
            }

            int code = connection.getResponseCode();
            // Error statuses read the error stream, which can be null; readAll then returns an
            // empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new String[]{Network.readAll(in), String.valueOf(code)};
        } finally {
            connection.disconnect();
        }
    }

    // 把选取的图片复制到缓存目录, 以便作为文件上传
    public static File copyToCache(Context context, Uri uri) throws IOException {
        // A millisecond timestamp keeps successive picks apart. The .jpg suffix is fixed whatever
        // format was picked, and it also drives the MIME guess in upload.
        File file = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        // try-with-resources closes both streams even when the null check below throws.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // A content resolver can return null for a Uri it cannot open, which is treated here
            // as a read failure.
            if (in == null) {
                throw new IOException("无法读取图片");
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
