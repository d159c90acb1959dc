/*
 * Stand-in for MicroEmulator 2.0.4's org.microemu.cldc.http.Connection (the http: scheme of Connector.open),
 * written from the MIDP javax.microedition.io.HttpConnection contract. The emulator's close() disconnects
 * and so closes streams already handed out; MIDP says open streams keep the connection until they are
 * closed themselves, and HttpConnector reads its body after close(). Backed by java.net.HttpURLConnection,
 * so -Dhttp.proxyHost/-Dhttp.proxyPort apply. Redirects are not followed: the MIDlet sees them.
 */
package org.microemu.cldc.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.io.HttpConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements HttpConnection, ConnectionImplementation {
    /** Read by the emulator's https subclass. */
    protected URLConnection cn;

    protected boolean connected;

    protected static boolean allowNetworkConnection = true;

    private boolean closed;

    /** Set once a stream was handed out: close() then leaves the connection to that stream. */
    private boolean streamOpened;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!allowNetworkConnection) {
            throw new IOException("No network");
        }
        cn = new URL(name).openConnection();
        ((HttpURLConnection) cn).setInstanceFollowRedirects(false);
        return this;
    }

    /** Closing again does nothing; streams already opened stay usable. */
    public void close() throws IOException {
        if (!closed && !streamOpened) {
            ((HttpURLConnection) cn).disconnect();
        }
        closed = true;
    }

    private HttpURLConnection open() throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        return (HttpURLConnection) cn;
    }

    public String getURL() {
        return cn.getURL().toString();
    }

    public String getProtocol() {
        return "http";
    }

    public String getHost() {
        return cn.getURL().getHost();
    }

    public String getFile() {
        String path = cn.getURL().getPath();
        return path.length() == 0 ? null : path;
    }

    public String getRef() {
        return cn.getURL().getRef();
    }

    public String getQuery() {
        return cn.getURL().getQuery();
    }

    public int getPort() {
        int port = cn.getURL().getPort();
        return port == -1 ? 80 : port;
    }

    public String getRequestMethod() {
        return ((HttpURLConnection) cn).getRequestMethod();
    }

    /** Only before the request is sent (MIDP's setup state). */
    public void setRequestMethod(String method) throws IOException {
        try {
            open().setRequestMethod(method);
        } catch (IllegalStateException e) {
            throw new IOException(e.toString());
        }
    }

    public String getRequestProperty(String key) {
        try {
            return cn.getRequestProperty(key);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public void setRequestProperty(String key, String value) throws IOException {
        try {
            open().setRequestProperty(key, value);
        } catch (IllegalStateException e) {
            throw new IOException(e.toString());
        }
    }

    public int getResponseCode() throws IOException {
        return open().getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return open().getResponseMessage();
    }

    public long getExpiration() throws IOException {
        return open().getExpiration();
    }

    public long getDate() throws IOException {
        return open().getDate();
    }

    public long getLastModified() throws IOException {
        return open().getLastModified();
    }

    public String getHeaderField(String name) throws IOException {
        return open().getHeaderField(name);
    }

    public int getHeaderFieldInt(String name, int def) throws IOException {
        return open().getHeaderFieldInt(name, def);
    }

    public long getHeaderFieldDate(String name, long def) throws IOException {
        return open().getHeaderFieldDate(name, def);
    }

    /** MIDP counts header fields from 0; java.net puts the status line (no key) at 0. */
    public String getHeaderField(int n) throws IOException {
        return open().getHeaderField(index(n));
    }

    public String getHeaderFieldKey(int n) throws IOException {
        return open().getHeaderFieldKey(index(n));
    }

    private int index(int n) throws IOException {
        return open().getHeaderFieldKey(0) == null && open().getHeaderField(0) != null ? n + 1 : n;
    }

    /** The body of any reply, error replies too. */
    public InputStream openInputStream() throws IOException {
        HttpURLConnection c = open();
        InputStream in;
        try {
            in = c.getInputStream();
        } catch (IOException e) {
            if ((in = c.getErrorStream()) == null) {
                throw e;
            }
        }
        connected = true;
        streamOpened = true;
        return in;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        HttpURLConnection c = open();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        connected = true;
        streamOpened = true;
        return out;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public String getType() {
        return cn.getContentType();
    }

    public String getEncoding() {
        return cn.getContentEncoding();
    }

    public long getLength() {
        return cn.getContentLengthLong();
    }

    /** The emulator's Swing window switches the network on and off with these. */
    public static boolean isAllowNetworkConnection() {
        return allowNetworkConnection;
    }

    public static void setAllowNetworkConnection(boolean allow) {
        allowNetworkConnection = allow;
    }
}
