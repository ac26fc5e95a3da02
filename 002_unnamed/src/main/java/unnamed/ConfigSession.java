package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP client of the identification service. Config: a GET with the caller's headers, answered
 * with "name=value" lines. Clip: a POST of the recording as it was recorded, answered with its
 * requestId. Result: a GET of that requestId, answered with one track in TrackBean's layout, or 204
 * when nothing matched. Every request carries the headers service, deviceId and locale.
 *
 * 200 (204 for the result) is success; a 3xx status fails with its Location as the message, any
 * other with the errormessage header or the status text. An exchange not over after timeout
 * seconds, or whose reply stalls in its TimeoutInputStream, is closed and fails with 1002.
 */
public final class ConfigSession implements StreamListener {
    public int timeout;
    public String appId;
    public String keyName;
    public String locale;
    public byte[] keyBytes;

    private String recogUrl;
    private String resultUrl;
    private String deviceId;
    private String service;

    private HttpConnection connection;
    private InputStream reply;
    private volatile boolean timedOut;

    public final void setRecogUrl(String url) {
        recogUrl = url;
    }

    public final void setResultUrl(String url) {
        resultUrl = url;
    }

    /** The identity sent as deviceId: the IMEI, else the guid, else "unknown". */
    public final void setDeviceId(String id) {
        deviceId = id;
    }

    public final void setService(String name) {
        service = name;
    }

    /**
     * Sends a GET with every entry of headers as a request header. With withAppId, appId goes along
     * as applicationIdentifier.
     */
    public final ServiceResponse request(String url, Hashtable headers, boolean withAppId) throws ErrorKinds {
        return new ServiceResponse(text(send(url, headers, withAppId, null, null)));
    }

    /** Posts a clip to the recognition address; the reply holds its requestId. */
    public final ServiceResponse submit(InputStream clip, String contentType) throws ErrorKinds {
        return new ServiceResponse(text(send(recogUrl, null, true, clip, contentType)));
    }

    /** The track found for a requestId, or null when nothing matched. */
    public final TrackBean fetchResult(String requestId) throws ErrorKinds {
        byte[] body = send(resultUrl + "?requestId=" + requestId, null, true, null, null);
        if (body == null) return null;

        try {
            TrackBean track = new TrackBean();
            track.readFrom(new DataInputStream(new ByteArrayInputStream(body)));
            return track;
        } catch (Exception ex) {
            throw new ErrorKinds(ErrorKinds.BAD_REPLY, "Unreadable track: " + ex);
        }
    }

    /** Closes the exchange under way, if any; it then fails. */
    public final void abort() {
        close();
    }

    public final void onTimeout() {
        timedOut = true;
        close();
    }

    /**
     * Returns the reply body, or null for 204.
     */
    private byte[] send(String url, Hashtable headers, boolean withAppId, InputStream body, String contentType)
    throws ErrorKinds {
        timedOut = false;
        Timer watchdog = new Timer();
        watchdog.schedule(new TimerTask() {
            public void run() {
                onTimeout();
            }
        }, timeout * 1000L);
        try {
            HttpConnection conn = (HttpConnection) Connector.open(url);
            connection = conn;
            conn.setRequestMethod(body == null ? HttpConnection.GET : HttpConnection.POST);
            if (headers != null) {
                for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
                    String key = (String) keys.nextElement();
                    setHeader(conn, key, (String) headers.get(key));
                }
            }
            setHeader(conn, "service", service);
            setHeader(conn, "deviceId", deviceId);
            if (withAppId) setHeader(conn, "applicationIdentifier", appId);
            setHeader(conn, "locale", locale);

            if (body != null) {
                setHeader(conn, "Content-Type", contentType);
                OutputStream out = conn.openOutputStream();
                copy(body, out);
                out.close();
            }

            int status = conn.getResponseCode();
            if (status >= 300 && status <= 399) {
                throw new ErrorKinds(status, conn.getHeaderField("Location"));
            }
            if (status == 204) return null;
            if (status != 200) {
                String message = conn.getHeaderField("errormessage");
                throw new ErrorKinds(status, message != null ? message : conn.getResponseMessage());
            }

            reply = new TimeoutInputStream(conn.openInputStream(), this);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            copy(reply, received);
            // a timeout may end the read as if the reply were complete
            if (timedOut) throw new IOException("timed out");
            return received.toByteArray();
        } catch (IOException ex) {
            throw new ErrorKinds(timedOut ? ErrorKinds.TIMED_OUT : ErrorKinds.NO_CONNECTION, ex.toString());
        } finally {
            watchdog.cancel();
            close();
        }
    }

    private static void setHeader(HttpConnection conn, String name, String value) throws IOException {
        if (value != null) conn.setRequestProperty(name, value);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] block = new byte[1024];
        for (int n; (n = in.read(block)) != -1;) {
            out.write(block, 0, n);
        }
    }

    private static String text(byte[] body) throws ErrorKinds {
        try {
            return body == null ? "" : new String(body, "UTF-8");
        } catch (IOException ex) {
            throw new ErrorKinds(ErrorKinds.BAD_REPLY, ex.toString());
        }
    }

    private synchronized void close() {
        try {
            if (reply != null) reply.close();
        } catch (IOException ex) {}
        try {
            if (connection != null) connection.close();
        } catch (IOException ex) {}
        reply = null;
        connection = null;
    }
}
