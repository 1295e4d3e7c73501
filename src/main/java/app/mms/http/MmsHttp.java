/*
 * Performs one blocking HTTP exchange with an MMSC and returns the whole response body in memory.
 * The caller picks POST or GET with the two constants: POST streams the PDU as the request body,
 * and GET sends no body. Every failure surfaces as IOException, including a missing URL, an
 * unknown method or a non-200 status. The connection is always disconnected in the finally block.
 */
package app.mms.http;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class MmsHttp {

    public static final int HTTP_POST_METHOD = 1;
    public static final int HTTP_GET_METHOD = 2;

    /**
     * Posts the PDU to (method 1) or gets it from (method 2) the MMSC at url, through the proxy when
     * one is given, and returns the response body. A non-200 answer throws IOException.
     */
    public static byte[] httpConnection(Context context, long token, String url, byte[] pdu, int method,
                                        String proxyHost, Integer proxyPort) throws IOException {
        if (url == null) {
            throw new IOException("no MMSC url");
        }
        HttpURLConnection connection;
        // The proxy is used only when both a non-empty host and a port are given. A host without a
        // port falls back to a direct connection.
        if (!TextUtils.isEmpty(proxyHost) && proxyPort != null) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        } else {
            connection = (HttpURLConnection) new URL(url).openConnection();
        }
        try {
            // Both the connect wait and the read wait are capped at 60000 ms (60 s). A slower MMSC
            // ends in SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
            connection.setRequestProperty("Accept-Language", "en-US");
            if (method == HTTP_POST_METHOD) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
                // Fixed-length mode sends the body without buffering it and needs the exact byte
                // count, so pdu must be non-null for POST.
                connection.setFixedLengthStreamingMode(pdu.length);
                OutputStream out = connection.getOutputStream();
                out.write(pdu);
                out.close();
            } else if (method == HTTP_GET_METHOD) {
                connection.setRequestMethod("GET");
            } else {
                throw new IOException("unknown method " + method);
            }
            int status = connection.getResponseCode();
            // Any other code counts as failure, including other 2xx codes.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error: " + status + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            in.close();
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
