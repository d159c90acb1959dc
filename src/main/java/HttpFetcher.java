/*
 * Downloads a URL with the MIDP HttpConnection, either directly or through a gateway that receives
 * the real host in a request header. fetch builds a search URL with buildUrl, runs download and,
 * when krc is false, turns the hex text reply into bytes with decodeHex; the result stays in data,
 * with connected as the success flag. download and openStream share the connection field and the
 * same loop of at most two requests, in which a first 302 reply is followed once. download reads
 * the whole body itself, while openStream hands the open stream to its caller; forceClose and
 * reset act on the same shared fields from outside.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a URL over HTTP, directly or through a WAP gateway, and holds the body in data;
 * connected is true only after a completed download.
 */
public final class HttpFetcher {
    /**
     * Body of the last download; null before any download, after reset, when download fails and
     * when the reply reports a length of 0. When fetch runs with krc false it is replaced by the
     * decoded bytes.
     */
    byte[] data;
    /**
     * At most one connection is open at a time: each request attempt closes the previous one, and
     * download and openStream close it and set it to null before they return normally.
     */
    private HttpConnection connection;
    /**
     * Set to false at the start of each download and to true only at its very end.
     */
    boolean connected;

    public HttpFetcher() {
        this.connection = null;
        this.connected = false;
    }

    /**
     * With krc false the body is hex text and is decoded into bytes. Returns false only when an
     * exception gets out of download, which catches most of them itself.
     */
    public final boolean fetch(final String query, final long duration, final boolean krc, final int mode) {
        try {
            if (krc) {
                this.download(this.buildUrl(query, duration, krc), mode);
            }
            else {
                this.download(this.buildUrl(query, duration, krc), mode);
                // A zero-length reply leaves data null, so new String throws here and fetch
                // returns false even though download completed. The text is made with the
                // platform's default encoding.
                if (this.connected) {
                    this.data = this.decodeHex(new String(this.data));
                }
            }
            return true;
        }
        catch (Exception e) {
            new StringBuffer().append("连接无效或连接失败!").append(e.toString()).toString();
            return false;
        }
    }

    /**
     * Clears the last result, so a later check of connected or data sees no download.
     */
    public final void reset() {
        this.data = null;
        this.connected = false;
    }

    /**
     * Not synchronized, so it can run while download or openStream holds the lock and close the
     * shared connection under it; the field is set to null even if close throws.
     */
    public final void forceClose() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            this.connection = null;
        }
    }

    /**
     * Starts by clearing data and connected, so a failed call leaves no earlier result behind.
     * Each exception in the try block is caught and ends in a plain return, so callers learn of a
     * failure only through connected; the throws clause covers the stream close in finally.
     */
    public final synchronized void download(final String url, final int mode) throws IOException {
        this.connected = false;
        this.data = null;
        InputStream stream = null;
        try {
            String currentUrl = url;
            // At most two passes. For example, a 302 on the first pass replaces currentUrl and
            // continues, and a 200 on the second breaks out. A second 302, or any other code,
            // closes the connection and leaves it null, so the method returns with connected
            // false.
            for (int i = 0; i < 2; ++i) {
                if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                }
                // mode 1 opens the URL directly; any other value routes through the gateway and
                // sends the real host in X-Online-Host.
                if (mode == 1) {
                    this.connection = (HttpConnection)Connector.open(currentUrl, Connector.READ);
                    if (this.connection == null) {
                        return;
                    }
                }
                else {
                    // go through the WAP gateway and pass the real host in X-Online-Host
                    final int hostStart = currentUrl.indexOf("://") + 3;
                    final int pathStart = currentUrl.indexOf('/', hostStart);
                    final String host = currentUrl.substring(hostStart, pathStart);
                    final String path = currentUrl.substring(pathStart + 1);
                    this.connection = (HttpConnection)Connector.open(new StringBuffer("http://10.0.0.172/").append(path).toString(), Connector.READ);
                    if (this.connection == null) {
                        return;
                    }
                    this.connection.setRequestProperty("X-Online-Host", host);
                }
                // These headers must be set before getResponseCode, which sends the request; after
                // that the connection accepts no more request properties.
                this.connection.setRequestProperty("Cache-Control", "no-cache");
                this.connection.setRequestMethod("GET");
                // Asks for at most the first 900001 bytes, so a server that honours the range
                // replies 206, which the check below accepts alongside 200.
                this.connection.setRequestProperty("Range", "bytes=0-900000");
                this.connection.setRequestProperty("Accept", "*/*");
                this.connection.setRequestProperty("Connection", "close");
                if (this.connection.getResponseCode() != HttpConnection.HTTP_OK && this.connection.getResponseCode() != HttpConnection.HTTP_PARTIAL) {
                    if (this.connection.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP && i == 0) {
                        // The location header is added to a fixed host, so a relative redirect
                        // path is expected. A second redirect is a failure like any other code.
                        currentUrl = new StringBuffer("http://mkg.player.example").append(this.connection.getHeaderField("location")).toString();
                    }
                    else {
                        this.connection.close();
                        this.connection = null;
                        break;
                    }
                    continue;
                }
                else {
                    // A WML or HTML content type is treated as not the requested file: the
                    // connection is closed and the loop makes its next pass with the same URL.
                    // Such a page on the second pass leaves connection null and ends the call with
                    // connected false.
                    final String contentType = this.connection.getHeaderField("Content-Type");
                    if (contentType != null && (contentType.startsWith("text/vnd.wap.wml") || contentType.startsWith("text/html"))) {
                        this.connection.close();
                        this.connection = null;
                    }
                    else {
                        break;
                    }
                }
            }
            // The length is read before the connection is closed; under the Generic Connection
            // Framework, closing a connection does not close a stream already opened from it, so
            // reading goes on below.
            int len = 0;
            if (this.connection != null) {
                stream = this.connection.openInputStream();
                len = (int)this.connection.getLength();
                this.connection.close();
                this.connection = null;
            }
            if (stream == null) {
                return;
            }
            // With a length of 0, data stays null while connected still becomes true; an unknown
            // length (-1, e.g. a chunked reply) reads the body until the stream ends.
            if (len > 0) {
                // Reads until len bytes are in or read returns -1; an early end of stream leaves
                // the unread tail of data as zeros.
                int curpos = 0;
                int readnum = 0;
                this.data = new byte[len];
                while (curpos != len && readnum != -1) {
                    curpos += (readnum = stream.read(this.data, curpos, len - curpos));
                }
            }
            else if (len < 0) {
                // Length unknown: copies 1024-byte chunks until the stream ends.
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buf = new byte[1024];
                for (int n; (n = stream.read(buf, 0, buf.length)) != -1;) {
                    out.write(buf, 0, n);
                }
                this.data = out.toByteArray();
            }
            // Set to null after closing, so the finally block does not close it a second time.
            stream.close();
            stream = null;
        }
        catch (ConnectionNotFoundException e) {
            new StringBuffer().append(url).append("无法链接到服务器!").append(e.toString()).toString();
            return;
        }
        catch (NullPointerException e) {
            new StringBuffer().append("空指针异常").append(e.toString()).toString();
            return;
        }
        catch (SecurityException e) {
            new StringBuffer().append("联网操作被终止").append(e.toString()).toString();
            return;
        }
        catch (Throwable e) {
            new StringBuffer().append(url).append("联网失败!").append(e.toString()).toString();
            return;
        }
        finally {
            // A read that fails midway reaches here with the stream still open.
            if (stream != null) {
                stream.close();
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        }
        // Reached only when no catch returned, so every failure leaves connected false.
        this.connected = true;
    }

    /**
     * Runs the same request loop as download but returns the open stream, which the caller must
     * read and close; null means no pass got an acceptable reply. Unlike download, IOExceptions
     * reach the caller, direct mode (1) sets no request headers, the gateway connection opens
     * without the READ flag, and only WML is rejected, not HTML.
     */
    public final synchronized InputStream openStream(final String url, final int mode) throws IOException {
        InputStream stream = null;
        String currentUrl = url;
        for (int i = 0; i < 2; ++i) {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
            if (mode == 1) {
                this.connection = (HttpConnection)Connector.open(currentUrl, Connector.READ);
                if (this.connection == null) {
                    return null;
                }
            }
            else {
                final int hostStart = currentUrl.indexOf("://") + 3;
                final int pathStart = currentUrl.indexOf('/', hostStart);
                final String host = currentUrl.substring(hostStart, pathStart);
                final String path = currentUrl.substring(pathStart + 1);
                this.connection = (HttpConnection)Connector.open(new StringBuffer("http://10.0.0.172/").append(path).toString());
                if (this.connection == null) {
                    return null;
                }
                this.connection.setRequestProperty("X-Online-Host", host);
                this.connection.setRequestProperty("Cache-Control", "no-cache");
                this.connection.setRequestProperty("Range", "bytes=0-900000");
                this.connection.setRequestProperty("Accept", "*/*");
                this.connection.setRequestProperty("Connection", "close");
            }
            if (this.connection.getResponseCode() != HttpConnection.HTTP_OK && this.connection.getResponseCode() != HttpConnection.HTTP_PARTIAL) {
                if (this.connection.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP && i == 0) {
                    currentUrl = new StringBuffer("http://mkg.player.example").append(this.connection.getHeaderField("location")).toString();
                }
                else {
                    this.connection.close();
                    this.connection = null;
                    break;
                }
                continue;
            }
            else {
                final String contentType = this.connection.getHeaderField("Content-Type");
                if (contentType != null && contentType.startsWith("text/vnd.wap.wml")) {
                    this.connection.close();
                    this.connection = null;
                }
                else {
                    break;
                }
            }
        }
        if (this.connection != null) {
            stream = this.connection.openInputStream();
            // As in download, closing the connection here leaves the returned stream open.
            this.connection.close();
            this.connection = null;
        }
        return stream;
    }

    /**
     * Turns each pair of uppercase hex digits into one byte; "0A" gives (0 << 4) + 10 = 10.
     */
    private byte[] decodeHex(final String s) {
        if (s == null) {
            return null;
        }
        byte[] result = null;
        final String digits = "0123456789ABCDEF";
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A string of odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException;
            // the catches here do not handle it, so it reaches fetch and makes fetch return false.
            for (int i = 0; i < s.length(); i += 2) {
                out.write((digits.indexOf(s.charAt(i)) << 4) + digits.indexOf(s.charAt(i + 1)));
            }
            out.flush();
            result = out.toByteArray();
            out.close();
        }
        catch (UnsupportedEncodingException e) {
            new StringBuffer().append("解码字符串失败!!编码格式不被支持.").append(e.toString()).toString();
        }
        catch (IOException e) {
            new StringBuffer().append("解码字符串失败!!读取错误.").append(e.toString()).toString();
        }
        return result;
    }

    /**
     * Query: s is the UTF-8 encoded term, i is the duration in milliseconds, and k is 1 or 0 from krc.
     */
    private static String buildUrl(final String query, final long duration, final boolean krc) {
        final String base = "http://203.0.113.132/k.aspx";
        final String queryParam = "?s=" + UrlEncoder.encode(query, "UTF-8");
        final String idParam = "&i=" + AppUtils.microsToMillis(duration);
        String flagParam;
        if (krc) {
            flagParam = "&k=1";
        }
        else {
            flagParam = "&k=0";
        }
        final String params = queryParam + idParam + flagParam;
        return new StringBuffer(base).append(params).toString();
    }
}
