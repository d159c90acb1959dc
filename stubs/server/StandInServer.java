/*
 * Stand-in for the player's servers (lyrics, update check, background pictures, singer pictures,
 * recommendations): a small HTTP server on 127.0.0.1 that answers from a data folder. It is not part
 * of the MIDlet. The MIDlet reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so every request comes with an absolute URI whose host is the real host or,
 * in gateway mode, 10.0.0.172 with the real host in X-Online-Host. It routes by the path alone, never
 * contacts any other address, and does not check the request signatures (their salts are placeholders).
 *
 * Start: java -cp <classes> server.StandInServer [port (8765)] [data folder (.)]
 *
 * Data folder (read on every request; the last path segment is matched without regard to case, since
 * several clients lower-case their URLs):
 *   lyrics/<song>.lrc, lyrics/<song>.krc
 *                     k.aspx?s=<song>&i=..&k=0|1 : s is matched against <song> (case ignored); the song
 *                     name is the client's "artist - title", or the music file's name when it has no title.
 *                     k=0: the .lrc bytes as upper-case hex text; k=1: the .krc bytes as they are;
 *                     no such file: 404 (the client then reports a failed download).
 *                     Info.aspx?... : 200 with an empty body (the client ignores the answer).
 *   update.xml        update.aspx?... : this file as it is; without it, NO_UPDATE (<errcode val="1"/>:
 *                     the client shows "latest version"). A newer version: <result><errcode val="0"/>
 *                     <update val="1" url="http://..."/></result> (val 2 in errcode: a forced update).
 *   bgimages/<name>   ImgSubject.aspx?... : <errcode val="0"/> and one <Item url=".../bgimages/<name>">
 *                     for each file (sorted by name); an empty or missing folder gives no Item.
 *   singers/<singer>.<ext>
 *                     ImgSinger.aspx?..&singer=<singer>&song=.. : <errcode val="0"/>, <ImgSinger Singer=..
 *                     song=..> and one <item url=".../singers/<singer>.<ext>"> for each such file (name
 *                     case ignored); no such file: <errcode val="1"/> alone (the client: "no picture").
 *   recommend.txt     demo.aspx?... : this UTF-8 text sent as GB2312 ("total <n>" line, then n groups
 *                     "<name,count>" each followed by count entries "first,second|"); without it, 404.
 *   any other file    /<path> : the file's bytes (the pictures named above are served this way).
 *   faults.txt        makes an answer fail, one rule a line ('#' starts a comment):
 *                       <last path segment> status <code>   answer <code> instead (e.g. "k.aspx status 500")
 * Every answer has a Content-Length and a Content-Type other than text/html or WML (the clients take those
 * for a gateway page and ask again).
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer implements HttpHandler {
    /** Host put into the picture addresses of the lists; any host reaches this server through the proxy. */
    static final String PICTURE_HOST = "http://img.service.example/";
    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n";
    static final String NO_UPDATE = XML_HEAD + "<errcode val=\"1\" desc=\"no update\"/>\n</result>\n";

    private final File data;
    private final HttpServer http;

    public StandInServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this);
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
    }

    public void start() {
        http.start();
    }

    /** The bound port (useful when 0 was asked for). */
    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : ".");
        StandInServer s = new StandInServer(port, data);
        s.start();
        System.out.println("stand-in server on 127.0.0.1:" + s.port() + ", data folder " + data.getAbsolutePath());
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
        String query = ex.getRequestURI().getRawQuery();
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        int status = 200;
        String type = "text/xml; charset=UTF-8";
        byte[] body = null;
        String fault = fault(name);
        if (fault != null) {
            status = Integer.parseInt(fault);
        } else if (name.equals("k.aspx")) {
            boolean krc = "1".equals(param(query, "k"));
            File f = lyricFile(param(query, "s"), krc ? ".krc" : ".lrc");
            type = krc ? "application/octet-stream" : "text/plain";
            body = f == null ? null : krc ? read(f) : hex(read(f)).getBytes("US-ASCII");
        } else if (name.equals("info.aspx")) {
            type = "text/plain";
            body = new byte[0];
        } else if (name.equals("update.aspx")) {
            File f = new File(data, "update.xml");
            body = f.isFile() ? read(f) : NO_UPDATE.getBytes("UTF-8");
        } else if (name.equals("imgsubject.aspx")) {
            StringBuffer xml = new StringBuffer(XML_HEAD).append("<errcode val=\"0\" desc=\"\"/>\n");
            File[] files = files("bgimages");
            for (int i = 0; i < files.length; i++) {
                xml.append(item("Item", "bgimages/", files[i]));
            }
            body = xml.append("</result>\n").toString().getBytes("UTF-8");
        } else if (name.equals("imgsinger.aspx")) {
            body = singer(query).getBytes("UTF-8");
        } else if (name.equals("demo.aspx")) {
            File f = new File(data, "recommend.txt");
            type = "text/plain; charset=GB2312";
            body = f.isFile() ? new String(read(f), "UTF-8").getBytes("GB2312") : null;
        } else {
            File f = new File(data, path);
            type = "application/octet-stream";
            body = inside(f) && f.isFile() ? read(f) : null;
        }
        if (body == null) {
            status = status == 200 ? 404 : status;
            type = "text/plain";
            body = ("status " + status + "\n").getBytes("US-ASCII");
        }
        System.out.println("stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " X-Online-Host="
                + ex.getRequestHeaders().getFirst("X-Online-Host") + " -> " + status + ", " + body.length + " bytes");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The status faults.txt gives this last path segment; null when no rule names it. */
    private String fault(String name) throws IOException {
        String rule = null;
        File f = new File(data, "faults.txt");
        if (!f.isFile()) {
            return rule;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null;) {
                int hash = line.indexOf('#');
                String[] w = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
                if (w.length == 3 && w[0].equalsIgnoreCase(name) && w[1].equals("status")) {
                    rule = w[2];
                }
            }
        } finally {
            in.close();
        }
        return rule;
    }

    /** The lyric file whose name (without extension, case ignored) is the song name asked for. */
    private File lyricFile(String song, String ext) {
        File[] files = files("lyrics");
        for (int i = 0; song != null && i < files.length; i++) {
            String n = files[i].getName();
            if (n.toLowerCase().endsWith(ext) && n.substring(0, n.length() - ext.length()).equalsIgnoreCase(song)) {
                return files[i];
            }
        }
        return null;
    }

    private String singer(String query) throws IOException {
        String singer = param(query, "singer");
        File[] files = files("singers");
        StringBuffer items = new StringBuffer();
        for (int i = 0; singer != null && i < files.length; i++) {
            String n = files[i].getName();
            if (n.lastIndexOf('.') > 0 && n.substring(0, n.lastIndexOf('.')).equalsIgnoreCase(singer)) {
                items.append(item("item", "singers/", files[i]));
            }
        }
        if (items.length() == 0) {
            return XML_HEAD + "<errcode val=\"1\" desc=\"no picture\"/>\n</result>\n";
        }
        return XML_HEAD + "<errcode val=\"0\" desc=\"\"/>\n<ImgSinger Singer=\"" + attr(singer) + "\" song=\""
                + attr(param(query, "song") == null ? "" : param(query, "song")) + "\"/>\n" + items + "</result>\n";
    }

    private String item(String tag, String folder, File f) throws IOException {
        String md5;
        try {
            md5 = hex(MessageDigest.getInstance("MD5").digest(read(f)));
        } catch (java.security.NoSuchAlgorithmException e) {
            md5 = "";
        }
        return "<" + tag + " url=\"" + attr(PICTURE_HOST + folder + f.getName()) + "\" MD5=\"" + md5 + "\"/>\n";
    }

    /** Value of a query parameter, decoded as UTF-8 ('+' is a space), or null. */
    private static String param(String query, String key) throws IOException {
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(key + "=")) {
                return URLDecoder.decode(pairs[i].substring(key.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    /** The plain files of a data sub-folder, sorted by name (none when it is missing). */
    private File[] files(String folder) {
        File[] files = new File(data, folder).listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        int n = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                files[n++] = files[i];
            }
        }
        return Arrays.copyOf(files, n);
    }

    private boolean inside(File f) throws IOException {
        return f.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator);
    }

    private static byte[] read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static String hex(byte[] b) {
        StringBuffer s = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            s.append("0123456789ABCDEF".charAt((b[i] >> 4) & 15)).append("0123456789ABCDEF".charAt(b[i] & 15));
        }
        return s.toString();
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
