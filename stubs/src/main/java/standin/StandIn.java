package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the song app's identification service: a small HTTP server on the loopback address that speaks the
 * app's protocol (config, clip upload, result, cover art, upgrade page). A clip is matched by the SHA-256 of its
 * audio payload (container header dropped), else of the payload's first 2048 bytes, against the clips of a
 * catalogue file; the matching track goes back in the app's TrackBean layout. Its settings file (port, catalogue,
 * service names, server messages, a forced error status and a redirect for the upload) is read again on every
 * request, so a switch takes effect at once.
 * Start: java -cp stubs/target/classes standin.StandIn stubs/standin/standin.properties
 */
public final class StandIn
{
    private static final String BASE = "/motoid/";

    private final File settingsFile;
    private final Properties catalogue;
    private final File catalogueDir;
    /** Payload hashes ("=" exact, "<" first 2048 bytes) to the catalogue's track numbers. */
    private final Map<String, String> clips = new HashMap<>();
    /** Request ids to track numbers, "" for no match. */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] blank;

    private StandIn(File settingsFile) throws IOException {
        this.settingsFile = settingsFile;
        File file = new File(settingsFile.getParentFile(), load(settingsFile).getProperty("catalogue", "catalogue.properties"));
        catalogueDir = file.getParentFile();
        catalogue = load(file);
        for (int n = 1; catalogue.getProperty("track." + n + ".clip") != null; n++) {
            byte[] payload = payload(Files.readAllBytes(new File(catalogueDir, catalogue.getProperty("track." + n + ".clip")).toPath()));
            clips.put("=" + sha256(payload, payload.length), String.valueOf(n));
            if (payload.length >= 2048) {
                clips.put("<" + sha256(payload, 2048), String.valueOf(n));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
        blank = png.toByteArray();
    }

    /** Starts the server at the settings' port on the loopback address. */
    public static HttpServer start(String settingsPath) throws IOException {
        StandIn standIn = new StandIn(new File(settingsPath).getAbsoluteFile());
        int port = Integer.parseInt(load(standIn.settingsFile).getProperty("port", "18080").trim());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? args[0] : "stubs/standin/standin.properties");
        System.out.println("Identification stand-in at http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + BASE);
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            Properties settings = load(settingsFile);
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            if (path.equals("config")) {
                config(ex, settings);
            } else if (path.equals("recog") && ex.getRequestMethod().equals("POST")) {
                recog(ex, settings, body);
            } else if (path.equals("result")) {
                result(ex);
            } else if (path.startsWith("cover/") && path.endsWith(".png")) {
                cover(ex, path.substring(6, path.length() - 4));
            } else if (path.equals("upgrade")) {
                Map<String, String> query = query(ex);
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><p>No newer version than " + html(query.get("v"))
                        + " for the model " + html(query.get("m")) + ".</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.getResponseHeaders().set("errormessage", String.valueOf(e));
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    /** Registration: the recognition service name and a guid derived from the caller's identity headers. */
    private void config(HttpExchange ex, Properties settings) throws IOException {
        Headers in = ex.getRequestHeaders();
        StringBuilder reply = new StringBuilder();
        if (!settings.getProperty("service.config", "config").equals(in.getFirst("service"))) {
            reply.append("error=2001\nerrormessage=Unknown service ").append(in.getFirst("service")).append('\n');
        } else {
            String identity = in.getFirst("deviceId") + "|" + in.getFirst("imsi") + "|" + in.getFirst("deviceModel")
                    + "|" + in.getFirst("applicationIdentifier");
            reply.append("service=").append(settings.getProperty("service.recog", "recog")).append('\n');
            reply.append("guid=").append(UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8))).append('\n');
            boolean message = false;
            for (String key : new String[] { "messageok", "messageko" }) {
                String text = settings.getProperty(key, "").trim();
                if (!text.isEmpty()) {
                    reply.append(key).append('=').append(text).append('\n');
                    message = true;
                }
            }
            if (message) {
                String upgrade = settings.getProperty("upgrade", "").trim();
                reply.append("upgrade=").append(upgrade.isEmpty() ? host(ex) + BASE + "upgrade" : upgrade).append('\n');
            }
        }
        send(ex, 200, "text/plain; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Clip upload: the forced status or redirect when set, else the match kept under a new request id. */
    private void recog(HttpExchange ex, Properties settings, byte[] clip) throws IOException {
        String fail = settings.getProperty("fail.status", "").trim();
        String redirect = settings.getProperty("redirect", "").trim();
        if (!fail.isEmpty()) {
            ex.getResponseHeaders().set("errormessage", "Forced failure " + fail);
            send(ex, Integer.parseInt(fail), null, null);
        } else if (!redirect.isEmpty()) {
            ex.getResponseHeaders().set("Location", redirect);
            send(ex, 302, null, null);
        } else if (!settings.getProperty("service.recog", "recog").equals(ex.getRequestHeaders().getFirst("service"))) {
            ex.getResponseHeaders().set("errormessage", "Not registered");
            send(ex, 401, null, null);
        } else {
            byte[] payload = payload(clip);
            String track = null;
            if (payload.length >= 256) {
                track = clips.get("=" + sha256(payload, payload.length));
                if (track == null && payload.length >= 2048) {
                    track = clips.get("<" + sha256(payload, 2048));
                }
            }
            String id = String.format("%016x", random.nextLong());
            requests.put(id, track == null ? "" : track);
            System.out.println("clip of " + clip.length + " bytes (" + ex.getRequestHeaders().getFirst("Content-Type") + "): "
                    + (track == null ? "no match" : "track " + track));
            send(ex, 200, "text/plain; charset=utf-8", ("requestId=" + id + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Result: the matched track in the TrackBean layout, 204 for no match, 404 for an unknown request id. */
    private void result(HttpExchange ex) throws IOException {
        String n = requests.get(String.valueOf(query(ex).get("requestId")));
        if (n == null) {
            send(ex, 404, null, null);
        } else if (n.isEmpty()) {
            send(ex, 204, null, null);
        } else {
            String t = "track." + n + ".";
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeShort(1);
            out.writeLong(Long.parseLong(catalogue.getProperty(t + "id").trim()));
            opt(out, catalogue.getProperty(t + "title"));
            opt(out, catalogue.getProperty(t + "artist"));
            opt(out, null); // inline cover
            opt(out, "http://" + host(ex) + BASE + "cover/" + catalogue.getProperty(t + "id").trim() + ".png");
            for (int i = 0; i < 3; i++) {
                out.writeBoolean(false); // cover, thumbnail and icon references
            }
            out.writeInt(1); // the artist
            out.writeShort(1);
            out.writeLong(catalogue.getProperty(t + "artist").hashCode());
            opt(out, catalogue.getProperty(t + "artist"));
            opt(out, null);
            out.writeInt(0); // links
            out.writeInt(0); // product infos
            int products = 0;
            while (products < 2 && catalogue.getProperty(t + "product." + (products + 1) + ".url") != null) {
                products++;
            }
            out.writeInt(products);
            for (int i = 1; i <= products; i++) {
                String name = catalogue.getProperty(t + "product." + i + ".name");
                out.writeShort(1);
                opt(out, name);
                opt(out, catalogue.getProperty(t + "product." + i + ".url"));
                opt(out, "application/x-url");
                out.writeBoolean(true);
                out.writeLong(i);
                opt(out, name);
            }
            out.writeInt(0); // flags
            opt(out, catalogue.getProperty(t + "album"));
            opt(out, catalogue.getProperty(t + "genre"));
            opt(out, catalogue.getProperty(t + "year"));
            opt(out, catalogue.getProperty(t + "comment"));
            send(ex, 200, "application/octet-stream", buf.toByteArray());
        }
    }

    /** Cover art by track id: its PNG, or a blank 1x1 PNG marked Is-Default for a track without art. */
    private void cover(HttpExchange ex, String trackId) throws IOException {
        for (int n = 1; catalogue.getProperty("track." + n + ".clip") != null; n++) {
            if (trackId.equals(catalogue.getProperty("track." + n + ".id", "").trim())) {
                String art = catalogue.getProperty("track." + n + ".cover");
                if (art == null) {
                    ex.getResponseHeaders().set("Is-Default", "true");
                }
                send(ex, 200, "image/png", art == null ? blank : Files.readAllBytes(new File(catalogueDir, art).toPath()));
                return;
            }
        }
        send(ex, 404, null, null);
    }

    /** The audio payload: an AMR file without its magic, a WAV file's data chunk, else the whole clip. */
    private static byte[] payload(byte[] clip) {
        String head = new String(clip, 0, Math.min(12, clip.length), StandardCharsets.ISO_8859_1);
        if (head.startsWith("#!AMR-WB\n")) {
            return Arrays.copyOfRange(clip, 9, clip.length);
        }
        if (head.startsWith("#!AMR\n")) {
            return Arrays.copyOfRange(clip, 6, clip.length);
        }
        if (head.startsWith("RIFF") && head.startsWith("WAVE", 8)) {
            for (int at = 12; at + 8 <= clip.length;) {
                int size = (clip[at + 4] & 0xff) | (clip[at + 5] & 0xff) << 8 | (clip[at + 6] & 0xff) << 16 | (clip[at + 7] & 0xff) << 24;
                if (new String(clip, at, 4, StandardCharsets.ISO_8859_1).equals("data")) {
                    return Arrays.copyOfRange(clip, at + 8, (int) Math.min(clip.length, at + 8L + (size & 0xffffffffL)));
                }
                at += 8 + size + (size & 1);
            }
        }
        return clip;
    }

    private static String sha256(byte[] data, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data, 0, length);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void opt(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String html(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        for (int n; (n = in.read(block)) > 0;) {
            buf.write(block, 0, n);
        }
        return buf.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }
}
