import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a URL over HTTP, directly or through a WAP gateway, and holds the body in data;
 * isRunning is true only after a completed download.
 */
public final class HttpFetcher {
    byte[] data;
    private HttpConnection connection;
    boolean isRunning;

    public HttpFetcher() {
        this.connection = null;
        this.isRunning = false;
    }

    /**
     * With b false the body is hex text and is decoded into bytes. Returns false only when an
     * exception gets out of download, which catches most of them itself.
     */
    public final boolean requestData(final String s, final long n, final boolean b, final int n2) {
        try {
            if (b) {
                this.download(this.buildUrl(s, n, b), n2);
            }
            else {
                this.download(this.buildUrl(s, n, b), n2);
                if (this.isRunning) {
                    this.data = this.hexToBytes(new String(this.data));
                }
            }
            return true;
        }
        catch (Exception ex) {
            new StringBuffer().append("连接无效或连接失败!").append(ex.toString()).toString();
            return false;
        }
    }

    public final void reset() {
        this.data = null;
        this.isRunning = false;
    }

    public final void close() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            this.connection = null;
        }
    }

    /**
     * Tries at most twice. The second pass follows one 302 redirect, or retries after a WML or
     * HTML gateway page.
     */
    public final synchronized void download(final String s, final int n) throws IOException {
        this.isRunning = false;
        this.data = null;
        InputStream openInputStream = null;
        try {
            String string = s;
            for (int i = 0; i < 2; ++i) {
                if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                }
                // n == 1 opens the URL directly; any other value routes through the gateway and
                // sends the real host in X-Online-Host.
                if (n == 1) {
                    this.connection = (HttpConnection)Connector.open(string, 1);
                    if (this.connection == null) {
                        return;
                    }
                }
                else {
                    // go through the WAP gateway and pass the real host in X-Online-Host
                    final int hostStart = string.indexOf("://") + 3;
                    final int pathStart = string.indexOf('/', hostStart);
                    final String host = string.substring(hostStart, pathStart);
                    final String path = string.substring(pathStart + 1);
                    this.connection = (HttpConnection)Connector.open(new StringBuffer("http://10.0.0.172/").append(path).toString(), 1);
                    if (this.connection == null) {
                        return;
                    }
                    this.connection.setRequestProperty("X-Online-Host", host);
                }
                this.connection.setRequestProperty("Cache-Control", "no-cache");
                this.connection.setRequestMethod("GET");
                this.connection.setRequestProperty("Range", "bytes=0-900000");
                this.connection.setRequestProperty("Accept", "*/*");
                this.connection.setRequestProperty("Connection", "close");
                if (this.connection.getResponseCode() != 200 && this.connection.getResponseCode() != 206) {
                    if (this.connection.getResponseCode() == 302 && i == 0) {
                        // The location header is added to a fixed host, so a relative redirect
                        // path is expected. A second redirect is a failure like any other code.
                        string = new StringBuffer("http://mkg.player.example").append(this.connection.getHeaderField("location")).toString();
                    }
                    else {
                        this.connection.close();
                        this.connection = null;
                        break;
                    }
                    continue;
                }
                else {
                    final String headerField = this.connection.getHeaderField("Content-Type");
                    if (headerField != null && (headerField.startsWith("text/vnd.wap.wml") || headerField.startsWith("text/html"))) {
                        this.connection.close();
                        this.connection = null;
                    }
                    else {
                        break;
                    }
                }
            }
            int n2 = 0;
            if (this.connection != null) {
                openInputStream = this.connection.openInputStream();
                // The length is read before close; the stream stays usable after the connection is
                // closed.
                n2 = (int)this.connection.getLength();
                this.connection.close();
                this.connection = null;
            }
            if (openInputStream == null) {
                return;
            }
            // With a length of 0, data stays null while isRunning still becomes true; an unknown
            // length (-1, e.g. a chunked reply) reads the body until the stream ends.
            if (n2 > 0) {
                int n3 = 0;
                int n4 = 0;
                this.data = new byte[n2];
                // Stops when the declared length is filled or the stream ends early.
                while (n3 != n2 && n4 != -1) {
                    n3 += (n4 = openInputStream.read(this.data, n3, n2 - n3));
                }
            }
            else if (n2 < 0) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final byte[] array = new byte[1024];
                for (int n5; (n5 = openInputStream.read(array, 0, array.length)) != -1;) {
                    byteArrayOutputStream.write(array, 0, n5);
                }
                this.data = byteArrayOutputStream.toByteArray();
            }
            openInputStream.close();
            openInputStream = null;
        }
        catch (ConnectionNotFoundException ex) {
            new StringBuffer().append(s).append("无法链接到服务器!").append(ex.toString()).toString();
            return;
        }
        catch (NullPointerException ex2) {
            new StringBuffer().append("空指针异常").append(ex2.toString()).toString();
            return;
        }
        catch (SecurityException ex3) {
            new StringBuffer().append("联网操作被终止").append(ex3.toString()).toString();
            return;
        }
        catch (Throwable t) {
            new StringBuffer().append(s).append("联网失败!").append(t.toString()).toString();
            return;
        }
        finally {
            // A read that fails midway reaches here with the stream still open.
            if (openInputStream != null) {
                openInputStream.close();
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        }
        // Reached only when no catch returned, so every failure leaves isRunning false.
        this.isRunning = true;
    }

    /**
     * Uses the same retry and gateway logic as download but returns the open stream; the caller
     * owns it and must close it.
     */
    public final synchronized InputStream openStream(final String s, final int n) throws IOException {
        InputStream openInputStream = null;
        String string = s;
        for (int i = 0; i < 2; ++i) {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
            if (n == 1) {
                this.connection = (HttpConnection)Connector.open(string, 1);
                if (this.connection == null) {
                    return null;
                }
            }
            else {
                final int hostStart = string.indexOf("://") + 3;
                final int pathStart = string.indexOf('/', hostStart);
                final String host = string.substring(hostStart, pathStart);
                final String path = string.substring(pathStart + 1);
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
            if (this.connection.getResponseCode() != 200 && this.connection.getResponseCode() != 206) {
                if (this.connection.getResponseCode() == 302 && i == 0) {
                    string = new StringBuffer("http://mkg.player.example").append(this.connection.getHeaderField("location")).toString();
                }
                else {
                    this.connection.close();
                    this.connection = null;
                    break;
                }
                continue;
            }
            else {
                final String headerField = this.connection.getHeaderField("Content-Type");
                // Unlike download, an HTML response is accepted here; only WML gateway pages are
                // rejected.
                if (headerField != null && headerField.startsWith("text/vnd.wap.wml")) {
                    this.connection.close();
                    this.connection = null;
                }
                else {
                    break;
                }
            }
        }
        if (this.connection != null) {
            openInputStream = this.connection.openInputStream();
            this.connection.close();
            this.connection = null;
        }
        return openInputStream;
    }

    /**
     * Expects uppercase hex in pairs, e.g. "1F" becomes 31. A lowercase or other character gives
     * indexOf -1 and a wrong byte.
     */
    private byte[] hexToBytes(final String s) {
        if (s == null) {
            return null;
        }
        byte[] toByteArray = null;
        final String value = "0123456789ABCDEF";
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            for (int n = 0, i = 0; i < s.length(); i += 2) {
                byteArrayOutputStream.write((value.indexOf(s.charAt(n)) << 4) + value.indexOf(s.charAt(n + 1)));
                n += 2;
            }
            byteArrayOutputStream.flush();
            toByteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        }
        catch (UnsupportedEncodingException ex) {
            new StringBuffer().append("解码字符串失败!!编码格式不被支持.").append(ex.toString()).toString();
        }
        catch (IOException ex2) {
            new StringBuffer().append("解码字符串失败!!读取错误.").append(ex2.toString()).toString();
        }
        return toByteArray;
    }

    /**
     * Query: s is the UTF-8 encoded term, i is the time in seconds, and k is 1 or 0 from b.
     */
    private static String buildUrl(final String s, final long n, final boolean b) {
        String s2;
        final String s3 = s2 = "http://203.0.113.132/k.aspx";
        final String s4 = "?s=" + UrlEncoder.encode(s, "UTF-8");
        final String s5 = "&i=" + AppUtils.microsToMillis(n);
        String s6;
        if (b) {
            s6 = "&k=1";
        }
        else {
            s6 = "&k=0";
        }
        s2 = s4 + s5 + s6;
        final String string = new StringBuffer(String.valueOf(s3)).append(s2).toString();
        return string;
    }
}
