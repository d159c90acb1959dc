import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpConnector {
    /**
     * Set to null after each close, so a non-null value means a connection from this or an earlier
     * request has not been closed.
     */
    private HttpConnection connection = null;
    byte[] data;
    /**
     * Becomes true only at the end of download, after the body was read with no exception or early
     * return.
     */
    boolean connected = false;

    /**
     * Downloads the built URL; when krc is false the body is hex text and is decoded into raw
     * bytes. Returns true unless an exception reaches this method, so check connected and data for
     * the actual result.
     */
    public final boolean fetch(String query, long duration, boolean krc, int mode) {
        try {
            // In the krc case data is kept as downloaded; otherwise it is replaced by its decoded
            // bytes, but only after a successful download.
            if (krc) {
                download(buildUrl(query, duration, krc), mode);
            } else {
                download(buildUrl(query, duration, krc), mode);
                if (connected) {
                    data = decodeHex(new String(data));
                }
            }

            return true;
        } catch (Exception e) {
            log(new StringBuffer().append("连接无效或连接失败!").append(e.toString()).toString());

            return false;
        }
    }

    public final void reset() {
        data = null;
        connected = false;
    }

    /**
     * The finally block clears connection even when close throws, so the next request opens a
     * fresh one.
     */
    public final void forceClose() {
        log("连接超时,被强制关闭");

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            connection = null;
        }
    }

    public final synchronized void download(String url, int mode) throws IOException {
        // Cleared first, so a failed call leaves connected false and, unless it fails after the
        // body was stored, data null.
        connected = false;
        data = null;
        InputStream stream = null;

        try {
            // At most two attempts. A 200 or 206 reply that is not WML or HTML ends the loop with
            // connection kept. A WML or HTML reply is closed and the request sent again; if the
            // second is one too, connection ends null and nothing is read. A 302 on the first
            // attempt replaces url and retries; any other code closes and stops.
            for (int i = 0; i < 2; i++) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }

                if (mode == 1) {
                    connection = (HttpConnection) Connector.open(url,
                                                                 Connector.READ);

                    if (connection == null) {
                        return;
                    }
                } else {
                    // Route through the WAP gateway, passing the real host in X-Online-Host
                    int start = url.indexOf("://") + 3;
                    int end = url.indexOf('/', start);

                    String host = url.substring(start, end);
                    String path = url.substring(end + 1);
                    connection = (HttpConnection) Connector.open(new StringBuffer().append("http://10.0.0.172/").append(path).toString());

                    if (connection == null) {
                        return;
                    }

                    connection.setRequestProperty("X-Online-Host", host);
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    // A server honouring this range replies 206, which the check below accepts
                    // like 200.
                    connection.setRequestProperty("Range", "bytes=0-900000");
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Connection", "close");
                }

                if ((connection.getResponseCode() == HttpConnection.HTTP_OK) ||
                    (connection.getResponseCode() == HttpConnection.HTTP_PARTIAL)) {
                    String contentType;

                    if (((contentType = connection.getHeaderField(
                            "Content-Type")) == null) ||
                        ((!contentType.startsWith("text/vnd.wap.wml")) &&
                         (!contentType.startsWith("text/html")))) {
                        break;
                    }

                    connection.close();
                    connection = null;
                } else {
                    // The redirect leaves this connection open; the close at the top of the next
                    // iteration releases it.
                    if (connection.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP && i == 0) {
                        // The Location value is appended to a fixed host, so it must be a path
                        // starting with '/'. A second redirect is a failure like any other code.
                        url = new StringBuffer().append("http://api.music.example").append(connection.getHeaderField("location")).toString();
                    } else {
                        System.out.println("连接失败或连接模式不支持!");
                        connection.close();
                        connection = null;

                        break;
                    }
                }
            }

            int len = 0;

            if (connection != null) {
                stream = connection.openInputStream();
                // getLength is -1 when the server sends no length (e.g. a chunked reply); then the
                // body is read until the stream ends.
                len = (int) connection.getLength();
                // Closed as soon as its input stream is open; the body is then read from the
                // stream alone.
                connection.close();
                connection = null;
            }

            if (stream == null) {
                return;
            }

            // read may return fewer bytes than asked, so it loops until len bytes are in or read
            // returns -1. With len 0 neither branch runs, so data stays null while connected still
            // becomes true.
            if (len > 0) {
                System.out.println(new StringBuffer().append("len:").append(len).toString());

                int curpos = 0;
                int readnum = 0;
                data = new byte[len];

                while ((curpos != len) && (readnum != -1)) {
                    readnum = stream.read(data, curpos, len - curpos);
                    curpos += readnum;
                }
            } else if (len < 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = stream.read(buf, 0, buf.length)) != -1;) {
                    out.write(buf, 0, n);
                }
                data = out.toByteArray();
            }

            stream.close();
            stream = null;
        } catch (ConnectionNotFoundException e) {
            log(new StringBuffer().append(url).append("无法链接到服务器!").append(e.toString())
                    .toString());

            return;
        } catch (NullPointerException e) {
            log(new StringBuffer().append("空指针异常").append(e.toString()).toString());

            return;
        } catch (SecurityException e) {
            log(new StringBuffer().append("联网操作被终止").append(e.toString()).toString());

            return;
        } catch (Throwable e) {
            log(new StringBuffer().append(url).append("联网失败!").append(e.toString())
                    .toString());

            return;
        } finally {
            // A read that fails midway reaches here with the stream still open.
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }

        connected = true;
    }

    public final synchronized InputStream openStream(String url, int mode) throws IOException {
        InputStream stream = null;

        // Same two-attempt loop as download, except only a WML Content-Type causes a retry, so
        // text/html is returned as data; exceptions are not caught and reach the caller.
        for (int i = 0; i < 2; i++) {
            if (connection != null) {
                connection.close();
                connection = null;
            }

            if (mode == 1) {
                connection = (HttpConnection) Connector.open(url,
                                                             Connector.READ);

                if (connection == null) {
                    return null;
                }
            } else {
                int start = url.indexOf("://") + 3;
                int end = url.indexOf('/', start);

                String host = url.substring(start, end);
                String path = url.substring(end + 1);
                connection = (HttpConnection) Connector.open(new StringBuffer().append("http://10.0.0.172/").append(path).toString());

                if (connection == null) {
                    return null;
                }

                connection.setRequestProperty("X-Online-Host", host);
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Range", "bytes=0-900000");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Connection", "close");
            }

            if ((connection.getResponseCode() == HttpConnection.HTTP_OK) ||
                (connection.getResponseCode() == HttpConnection.HTTP_PARTIAL)) {
                String contentType;

                if (((contentType = connection.getHeaderField(
                        "Content-Type")) == null) ||
                    (!contentType.startsWith("text/vnd.wap.wml"))) {
                    break;
                }

                connection.close();
                connection = null;
            } else {
                if (connection.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP && i == 0) {
                    url = new StringBuffer().append("http://api.music.example").append(connection.getHeaderField("location")).toString();
                } else {
                    System.out.println("连接失败或连接模式不支持!");
                    connection.close();
                    connection = null;

                    break;
                }
            }
        }

        // Returns the open stream, which the caller must close, or null when no attempt was
        // accepted.
        if (connection != null) {
            stream = connection.openInputStream();
            connection.close();
            connection = null;
        }

        return stream;
    }

    /**
     * Each pair of digits gives one byte: for "4A", '4' is at index 4 and 'A' at 10, so (4 << 4) +
     * 10 = 74. Lowercase or other characters make indexOf return -1. An odd length makes charAt(i
     * + 1) throw, uncaught here, so fetch returns false.
     */
    private byte[] decodeHex(String s) {
        byte[] result = null;
        String digits = "0123456789ABCDEF";
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            for (int i = 0; i < s.length(); i += 2) {
                out.write((digits.indexOf(s.charAt(i)) << 4) +
                                        digits.indexOf(s.charAt(i + 1)));
            }

            out.flush();
            result = out.toByteArray();
            out.close();
        } catch (UnsupportedEncodingException e) {
            log(new StringBuffer().append(
                        "解码字符串失败!!编码格式不被支持.").append(e.toString()).toString());
        } catch (IOException e) {
            log(new StringBuffer().append("解码字符串失败!!读取错误.").append(e.toString())
                    .toString());
        }

        return result;
    }

    /**
     * s is the UTF-8 URL-encoded query, i is duration after MediaUtils.microsToMillis and k is 1
     * or 0 from krc, e.g. "...k.aspx?s=ab&i=...&k=1".
     */
    private static String buildUrl(String query, long duration, boolean krc) {
        String base = "http://203.0.113.1/k.aspx";
        String queryParam = new StringBuffer().append("?s=").append(UrlEncoder.encode(query, "UTF-8")).toString();
        String idParam = new StringBuffer().append("&i=").append(MediaUtils.microsToMillis(duration)).toString();
        String flagParam = new StringBuffer().append("&k=").append(krc ? 1 : 0).toString();
        String fullUrl = new StringBuffer().append(base).append(queryParam).append(idParam).append(flagParam)
                                      .toString();
        System.out.println(fullUrl);

        return fullUrl;
    }

    private static void log(String s) {
        System.out.println(new StringBuffer().append("HttpConnector@").append(s).toString());
    }
}
