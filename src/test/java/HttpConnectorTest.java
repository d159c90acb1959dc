/*
 * Downloads a short lyric text from a local HttpServer that replies without a Content-Length. The
 * test checks that HttpConnector reports a connection and keeps every byte of the chunked body.
 * The proxy port setting sends the request for the lyrics.example address to that local server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Downloads through the HTTP proxy setting from a local server that gives no Content-Length. */
public class HttpConnectorTest {
    @Test
    public void readsChunkedReplyWithoutLength() throws Exception {
        final byte[] body = "[00:00.00]chunked\n".getBytes("UTF-8");
        // The server is bound to loopback on port 0, so the system picks a free port; getAddress
        // reads that port back.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ex.getResponseHeaders().set("Content-Type", "text/plain");
                // With HttpServer, a length of 0 selects chunked transfer, so the reply carries no
                // Content-Length header.
                ex.sendResponseHeaders(200, 0); // chunked
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        http.start();
        // Sends the connector's requests through the proxy port of the local server, which answers
        // any path through the "/" context.
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        try {
            HttpConnector connector = new HttpConnector();
            connector.download("http://lyrics.example/song.lrc", 1);
            assertTrue(connector.connected);
            // Every byte of the body must arrive, although no length told the connector how many
            // to expect.
            assertArrayEquals(body, connector.data);
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it listening.
            http.stop(0);
        }
    }
}
