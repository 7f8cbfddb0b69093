/*
 * Stand-in for the head unit's status server /mnt/ota/config_httpd: an HTTP/1.0 server on
 * 127.0.0.1 (port from the first argument, 80 by default) keeping the settings documents in
 * memory, seeded at start from the files in stubs/data (one per document, named as its path after
 * /api/). GET returns a document; POST replaces it, or changes one line when it sends one
 * name=value line to a name=value document. /api/cluster-screens is the mask of the enabled
 * cluster items, and /api/deploy-status is read-only: registration stays locked and offline. The
 * deploy actions move /api/deploy-product-status: check, download and reboot. It writes nothing
 * to its output.
 */
package ota;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ConfigHttpd implements Runnable {
    /** Cluster items in the order of their bits in the screen mask: map 1, tbt 2, ... turncard 16. */
    private static final String[] SCREENS = { "map", "tbt", "telemetry1", "telemetry2", "turncard" };
    private static final String STATUS = "/api/deploy-product-status";
    private final ServerSocket server;
    private final Hashtable documents = new Hashtable();
    /** The applied background image, null for the factory one. */
    private byte[] background;

    public ConfigHttpd(int port, File data) throws IOException {
        String[] names = data.list();
        if (names == null) throw new IOException("no documents in " + data);
        for (int i = 0; i < names.length; i++)
            documents.put("/api/" + names[i], new String(read(new FileInputStream(new File(data, names[i])), -1), "UTF-8"));
        server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        new ConfigHttpd(args.length > 0 ? Integer.parseInt(args[0]) : 80, new File("data")).run();
    }

    /** Serves one connection at a time; a broken exchange ends only its own connection. */
    public void run() {
        for (;;) {
            try {
                Socket socket = server.accept();
                try { serve(socket); } finally { socket.close(); }
            } catch (IOException ignored) {}
        }
    }

    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(5000);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        StringTokenizer request = new StringTokenizer(line(in));
        String method = request.nextToken(), path = request.nextToken();
        int length = 0;
        for (String header = line(in); header.length() > 0; header = line(in))
            if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
        byte[] body = read(in, length);
        int status = 200;
        String reply;
        try {
            synchronized (this) { reply = answer(method.equals("POST") ? body : null, path); }
        } catch (Refused r) {
            status = r.status;
            reply = r.getMessage();
        }
        byte[] out = reply.getBytes("UTF-8");
        OutputStream os = socket.getOutputStream();
        os.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Refused") + "\r\nContent-Type: text/plain\r\n" +
            "Content-Length: " + out.length + "\r\n\r\n").getBytes("US-ASCII"));
        os.write(out);
        os.flush();
    }

    /** The reply to a GET (body null) or a POST of path. */
    private String answer(byte[] body, String path) throws Refused, IOException {
        if (path.equals("/api/cluster-screens") || path.equals("/api/deploy-status")) {
            if (body != null) throw new Refused(405, "read-only document");
            return path.equals("/api/deploy-status") ? document(path) : String.valueOf(mask());
        }
        if (path.startsWith("/api/deploy-product-") && !path.equals(STATUS)) {
            if (body == null) throw new Refused(405, "action takes POST");
            return deploy(path.substring(20));
        }
        if (path.equals("/api/hmi-background/revert") && body != null) {
            background = null;
            documents.put("/api/hmi-background", "{\"active\":false}");
            return "Factory background restored";
        }
        String current = document(path);
        if (body == null) return current;
        if (path.equals("/api/hmi-background")) {
            background = body;
            documents.put(path, "{\"active\":true}");
            return "Background applied";
        }
        String text = new String(body, "UTF-8");
        String line = text.trim();
        if (current.indexOf('=') >= 0 && line.indexOf('=') > 0 && line.indexOf('\n') < 0) text = change(current, line);
        documents.put(path, text);
        return "Saved";
    }

    /** Deploy actions, each allowed only in the states that lead to it. */
    private String deploy(String action) throws Refused {
        String status = document(STATUS), state = value(status, "state");
        String installed = value(status, "installed_version"), available = value(status, "available_version");
        String reply;
        if (action.equals("check")) {
            boolean newer = !available.equals(installed);
            status = change(status, "state=" + (newer ? "available" : "up_to_date"));
            reply = newer ? "Update " + available + " available" : "Up to date (" + installed + ")";
        } else if (action.equals("download")) {
            if (!state.equals("available") && !state.equals("ready")) throw new Refused(409, "download not allowed while " + state);
            status = change(change(status, "bytes_done=" + value(status, "bytes_total")), "state=ready_to_reboot");
            reply = "Installed " + available + "; ready to restart";
        } else if (action.equals("reboot")) {
            if (!state.equals("ready_to_reboot")) throw new Refused(409, "reboot not allowed while " + state);
            status = change(change(status, "installed_version=" + available), "state=up_to_date");
            reply = "Restarting";
        } else throw new Refused(404, "no action " + action);
        documents.put(STATUS, status);
        return reply;
    }

    /** The cluster screen mask, one bit for each cluster item whose enable line is on. */
    private int mask() throws Refused {
        int mask = 0;
        for (int i = 0; i < SCREENS.length; i++)
            if (value(document("/api/cluster-item-" + SCREENS[i]), "enable").equals("on")) mask |= 1 << i;
        return mask;
    }

    private String document(String path) throws Refused {
        String document = (String) documents.get(path);
        if (document == null) throw new Refused(404, "no document " + path);
        return document;
    }

    private static String value(String document, String name) throws Refused {
        StringTokenizer lines = new StringTokenizer(document, "\r\n");
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            if (line.startsWith(name + "=")) return line.substring(name.length() + 1);
        }
        throw new Refused(400, "no field " + name);
    }

    /** Replaces the line of the name that line sets; a name the document lacks is refused. */
    private static String change(String document, String line) throws Refused {
        String name = line.substring(0, line.indexOf('='));
        value(document, name);
        StringBuffer out = new StringBuffer();
        StringTokenizer lines = new StringTokenizer(document, "\r\n");
        while (lines.hasMoreTokens()) {
            String next = lines.nextToken();
            out.append(next.startsWith(name + "=") ? line : next).append('\n');
        }
        return out.toString();
    }

    private static String line(InputStream in) throws IOException {
        StringBuffer out = new StringBuffer();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("incomplete request");
            if (c != '\r') out.append((char) c);
        }
        return out.toString();
    }

    /** Reads length bytes, or to the end when length is negative; the stream is closed at its end. */
    private static byte[] read(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (length < 0 || out.size() < length) {
            int n = in.read(buffer, 0, length < 0 ? buffer.length : Math.min(buffer.length, length - out.size()));
            if (n < 0) break;
            out.write(buffer, 0, n);
        }
        if (length < 0) in.close();
        return out.toByteArray();
    }

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }
}
