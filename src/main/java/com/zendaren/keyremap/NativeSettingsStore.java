/*
 * Caches the text bodies of HTTP endpoints, checks them, and turns user edits into write requests
 * that are then confirmed by reading back. UI-side calls such as enter, refresh, submit,
 * editFeature and preset only change queued state under the object's monitor. work() is meant to
 * be called over and over with a handle, and each call does at most one write or one read outside
 * the lock. It then publishes the outcome into cache, errors and message and bumps revision, so
 * observers know to redraw. Feature edits are held in drafts until one merged /api/features write
 * applies them. Bodies are line-based name=value text or key-map rows, read by field and keyRow
 * and rewritten by mutate.
 */
package com.zendaren.keyremap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/** Document store, validation, and mutation transport. */
public final class NativeSettingsStore {
    /**
     * Endpoint to the last body that passed validate; an entry is removed on any failed read or
     * write, so value() returns null rather than a stale value.
     */
    private final Hashtable cache = new Hashtable();
    /**
     * Endpoint to short failure text; an entry is removed when a later read or write of that
     * endpoint succeeds.
     */
    private final Hashtable errors = new Hashtable();
    /**
     * Staged feature values keyed by "desired_" plus a feature key; value() uses them only for
     * /api/features items, and they are cleared after a successful features write or by
     * discardDraft.
     */
    private final Hashtable drafts = new Hashtable();
    /**
     * FIFO of endpoints waiting to be read, without duplicates; work() takes one from the front
     * per call.
     */
    private final Vector reads = new Vector();
    /**
     * Single write slot filled by submit and emptied by work; busy stays true from submit until
     * the write's finally block.
     */
    private NativeSettingsCatalog.Item pending;
    private String wanted;
    private String message = "";
    private boolean busy;
    /**
     * Goes up on every visible state change, so callers can compare it with the last value they
     * drew.
     */
    private int revision;
    private String[] images = new String[0];
    /**
     * Set by entering the images page; the next work() call runs one directory scan and clears it.
     */
    private boolean scanImages;
    /**
     * Earliest time for the next status poll; pollEndpoint is non-null only while the installation
     * page is entered.
     */
    private long nextPoll;
    /**
     * Zero means the current message never expires; otherwise it is the time at which
     * expireMessage clears it.
     */
    private long messageUntil;
    private String pollEndpoint;

    /**
     * Runs when a page is shown and queues reads for its items' endpoints. A leftover "Saved" is
     * cleared so it does not carry over to the new page. Entering any page other than installation
     * sets pollEndpoint to null, which stops status polling.
     */
    public synchronized void enter(NativeSettingsCatalog.Page page) {
        if (message.equals("Saved")) setMessage("");
        pollEndpoint = page.id.equals("installation")
                ? "/api/deploy-product-status" : null;
        for (int i = 0; i < page.items.length; i++) {
            String endpoint = page.items[i].endpoint;
            // ACTION items are handled in write as raw-response actions, so their endpoints are
            // not read here; items with an empty endpoint are skipped too.
            if (endpoint.length() > 0 && page.items[i].kind != NativeSettingsCatalog.ACTION)
                refresh(endpoint);
        }
        // The boot display choice depends on the cluster screen mask.
        if (page.id.equals("clboot"))
            refresh("/api/cluster-screens");
        if (page.id.equals("images")) scanImages = true;
    }

    /**
     * Because of the duplicate check, entering the same page twice before work() drains the queue
     * reads each endpoint only once.
     */
    public synchronized void refresh(String endpoint) {
        if (!reads.contains(endpoint)) reads.addElement(endpoint);
    }

    /**
     * A staged draft wins only for /api/features items, so pending feature edits show before they
     * are applied. Returns null when nothing is cached or the cached body lacks the field;
     * editFeature treats null as "not loaded".
     */
    public synchronized String value(NativeSettingsCatalog.Item item) {
        if (drafts.containsKey(item.field)
                && item.endpoint.equals("/api/features"))
            return (String) drafts.get(item.field);
        String body = (String) cache.get(item.endpoint);
        if (body == null) return null;
        try { return valueFrom(item, body); }
        catch (IOException ignored) { return null; }
    }

    /**
     * Returns -1 when the screens body is not cached or not a number; a cached body has already
     * passed validate, so it is otherwise in 0..31.
     */
    public synchronized int clusterMask() {
        String body = (String) cache.get("/api/cluster-screens");
        try { return body == null ? -1 : integer(body.trim()); }
        catch (IOException ignored) { return -1; }
    }

    public synchronized boolean choiceAllowed(
            NativeSettingsCatalog.Item item, String choice) {
        // Only the "startup" item's choices are filtered by the cluster mask; every other item
        // allows all of its choices.
        return !item.id.equals("startup") ||
                NativeSettingsCatalog.bootChoiceAllowed(choice, clusterMask());
    }

    public synchronized String error(String endpoint) {
        return (String) errors.get(endpoint);
    }
    public synchronized String message() {
        expireMessage();
        return message;
    }
    public synchronized boolean busy() { return busy; }
    /**
     * Also expires the message, so a caller that polls revision sees the expiry as a revision
     * change.
     */
    public synchronized int revision() {
        expireMessage();
        return revision;
    }
    public synchronized void notice(String message) {
        setMessage(message);
    }

    /**
     * Only "Saved" expires, 3000 ms after being set; every other message stays until it is
     * replaced. Each change bumps revision.
     */
    private void setMessage(String message) {
        this.message = message;
        this.messageUntil = message.equals("Saved")
                ? System.currentTimeMillis() + 3000L : 0L;
        revision++;
    }

    private void expireMessage() {
        if (messageUntil > 0
                && System.currentTimeMillis() >= messageUntil)
            setMessage("");
    }

    /**
     * Endpoints outside /api/deploy-product- are always allowed. For deploy actions, the state
     * field of the cached status decides. With no status or no state, state stays null: download
     * and reboot are refused and other deploy actions are allowed. Example: state "ready" allows
     * download but not reboot.
     */
    public synchronized boolean canAction(
            NativeSettingsCatalog.Item item) {
        if (!item.endpoint.startsWith("/api/deploy-product-"))
            return true;
        String status = (String) cache.get(
                "/api/deploy-product-status");
        String state = null;
        try { if (status != null) state = field(status, "state"); }
        catch (IOException ignored) {}
        if (item.endpoint.equals("/api/deploy-product-download"))
            return "available".equals(state) ||
                    "ready".equals(state);
        if (item.endpoint.equals("/api/deploy-product-reboot"))
            return "ready_to_reboot".equals(state);
        return !("downloading".equals(state) ||
                "verifying".equals(state) ||
                "installing".equals(state) ||
                "busy".equals(state));
    }

    /**
     * Returns the array itself; discoverImages replaces it with a new one and never changes it in
     * place.
     */
    public synchronized String[] images() { return images; }
    /** Stages a feature change until features are applied. */
    public synchronized void editFeature(
            NativeSettingsCatalog.Item item, String value) {
        // An edit made before the body is loaded is dropped and a read is queued instead, so
        // nothing is staged against unknown values.
        if (value(item) == null) {
            refresh(item.endpoint);
            return;
        }
        drafts.put(item.field, value);
        // Turning desired_cluster off also stages 0 for the three flags listed below.
        if (item.field.equals("desired_cluster")
                && value.equals("0")) {
            drafts.put("desired_cluster_aa", "0");
            drafts.put("desired_telemetry", "0");
            drafts.put("desired_controls", "0");
        }
        setMessage("Draft changed. Apply features to restart.");
    }

    /** Stage a complete preset without applying it. */
    public synchronized void preset(String values) {
        StringTokenizer tokens = new StringTokenizer(values, ",");
        for (int i = 0;
                i < NativeSettingsCatalog.FEATURE_KEYS.length; i++)
            drafts.put("desired_" +
                    NativeSettingsCatalog.FEATURE_KEYS[i],
                    tokens.nextToken());
        setMessage("Preset selected. Apply features to restart.");
    }

    /** Drops all staged feature changes. */
    public synchronized void discardDraft() {
        drafts.clear();
        setMessage("Draft discarded");
    }

    public synchronized void submit(
            NativeSettingsCatalog.Item item, String value) {
        // While a write is in progress, a new submit is dropped, not queued.
        if (busy) return;
        pending = item;
        wanted = value;
        busy = true;
        setMessage("Saving...");
    }

    /**
     * Priority per call is the pending write, then one queued read, then a status poll at most
     * every 3000 ms. Shared state is copied under the lock and network I/O runs outside it, so UI
     * calls do not wait on requests. The image scan runs in addition to whichever of these is
     * chosen.
     */
    public void work(int port) {
        NativeSettingsCatalog.Item item;
        String value;
        String read = null;
        boolean images;
        synchronized (this) {
            item = pending;
            value = wanted;
            pending = null;
            images = scanImages;
            scanImages = false;
            // Reads are taken only when no write is pending, so they stay queued behind a write.
            if (item == null && reads.size() > 0) {
                read = (String) reads.elementAt(0);
                reads.removeElementAt(0);
            }
            // A poll happens only when there is nothing else to do; nextPoll is pushed forward at
            // the moment the poll is dispatched.
            if (item == null && read == null
                    && pollEndpoint != null
                    && System.currentTimeMillis() >= nextPoll) {
                read = pollEndpoint;
                nextPoll = System.currentTimeMillis() + 3000L;
            }
        }
        if (images) discoverImages();
        if (item != null) write(port, item, value);
        else if (read != null) {
            try {
                String body = NativeSettingsHttp.request(
                        port, read, null);
                // A body that fails validate is never cached and is handled like a failed request.
                validate(read, body);
                synchronized (this) {
                    cache.put(read, body);
                    errors.remove(read);
                    revision++;
                }
            } catch (Throwable t) {
                synchronized (this) {
                    cache.remove(read);
                    errors.put(read, NativeSettingsHttp.shortText(
                            t.toString()));
                    revision++;
                }
            }
        }
    }

    /**
     * Builds the payload in one of four ways, posts it, then confirms the result unless the write
     * restarts the service. The outcome is reported through message, errors and cache. restarts
     * starts from item.reboot() and can only be raised later in this method.
     */
    private void write(int port,
            NativeSettingsCatalog.Item item, String value) {
        String endpoint = item.endpoint;
        // Feature values as sent, so that only drafts still holding them are cleared afterwards.
        Hashtable sent = new Hashtable();
        try {
            boolean restarts = item.reboot();
            boolean rawResponse = item.kind == NativeSettingsCatalog.ACTION;
            byte[] payload;
            // An ACTION item whose field is "image:<path>" uploads that file's bytes.
            if (rawResponse && item.field.startsWith("image:"))
                payload = readImage(item.field.substring(6));
            else if (endpoint.equals("/api/features")) {
                String current = NativeSettingsHttp.request(
                        port, endpoint, null);
                validate(endpoint, current);
                StringBuffer out = new StringBuffer();
                for (int i = 0;
                     i < NativeSettingsCatalog.FEATURE_KEYS.length;
                     i++) {
                    String key =
                        NativeSettingsCatalog.FEATURE_KEYS[i];
                    String next;
                    // Drafts are read under the lock one key at a time because UI calls may edit
                    // them during this write.
                    synchronized (this) {
                        next = (String) drafts.get(
                            "desired_" + key);
                    }
                    if (next == null)
                        next = field(current, "desired_" + key);
                    sent.put("desired_" + key, next);
                    if (i > 0) out.append(',');
                    out.append(key).append('=').append(next);
                }
                payload = out.toString().getBytes("US-ASCII");
                restarts = true;
            } else if (!rawResponse || item.field.equals("reset")) {
                // The boot choice is checked again against a fresh screen mask because the cached
                // one may be out of date.
                if (item.id.equals("startup")) {
                    String screens = NativeSettingsHttp.request(
                            port, "/api/cluster-screens", null);
                    validate("/api/cluster-screens", screens);
                    if (!NativeSettingsCatalog.bootChoiceAllowed(
                            value, integer(screens.trim())))
                        throw new IOException(
                            "Selected boot display is disabled");
                }
                String current = NativeSettingsHttp.request(
                        port, endpoint, null);
                validate(endpoint, current);
                payload = mutate(item, current, value).getBytes("UTF-8");
            } else payload = "1".getBytes("US-ASCII");
            // Raw actions count as restarting except the update check, the install marker and the
            // layout reset.
            if (rawResponse &&
                    !endpoint.equals("/api/deploy-product-check") &&
                    !endpoint.equals("/api/deploy-install-marker") &&
                    !item.field.equals("reset"))
                restarts = true;
            String writeText = NativeSettingsHttp.request(
                    port, endpoint, payload);
            // Ordinary writes are confirmed by reading back and comparing the exact extracted
            // value; a mismatch counts as a failure. The cache is then filled from the readback,
            // not from the payload.
            if (!rawResponse && !restarts) {
                String readback = NativeSettingsHttp.request(
                        port, endpoint, null);
                validate(endpoint, readback);
                if (!value.equals(valueFrom(item, readback)))
                    throw new IOException(
                        "saved value did not match readback");
                synchronized (this) {
                    cache.put(endpoint, readback);
                    errors.remove(endpoint);
                }
            } else if (item.field.equals("reset")) {
                // Confirm the stored layout now holds the factory values.
                String readback = NativeSettingsHttp.request(
                        port, endpoint, null);
                validate(endpoint, readback);
                // mutate with reset returns the body unchanged only when all listed layout fields
                // already hold their factory values.
                if (!mutate(item, readback, value).equals(readback))
                    throw new IOException(
                        "layout reset readback mismatch");
                synchronized (this) {
                    cache.put(endpoint, readback);
                    errors.remove(endpoint);
                }
            }
            synchronized (this) {
                // Raw actions that neither restart nor reset, which here are the check and the
                // install marker, show the server's reply text instead.
                String notice = restarts
                    ? "Accepted. Restarting / installing..."
                    : item.endpoint.equals("/api/deploy-product-check")
                    ? "Checking for updates..."
                    : item.endpoint.equals("/api/aa-layout")
                    ? "Saved. Reconnect Android Auto to apply."
                    : "Saved";
                if (rawResponse && !restarts && !item.field.equals("reset"))
                    notice = NativeSettingsHttp.shortText(writeText);
                setMessage(notice);
                // Drafts are cleared only after a successful features write, and only those that
                // still hold the sent value; on failure they stay, so the user can retry, and an
                // edit made during the write stays staged.
                if (endpoint.equals("/api/features"))
                    for (Enumeration keys = sent.keys(); keys.hasMoreElements(); ) {
                        Object key = keys.nextElement();
                        if (sent.get(key).equals(drafts.get(key))) drafts.remove(key);
                    }
                // After any deploy action a status read is queued so the shown state updates
                // without waiting for the next poll.
                if (endpoint.startsWith("/api/deploy-product-"))
                    refresh("/api/deploy-product-status");
            }
        } catch (Throwable t) {
            synchronized (this) {
                // The cached body is dropped on failure so the page shows the error rather than
                // the old value.
                cache.remove(endpoint);
                errors.put(endpoint,
                    NativeSettingsHttp.shortText(t.toString()));
                setMessage(friendlyError(t));
            }
        } finally {
            synchronized (this) {
                // Always runs, so the next submit is accepted even after a failed write.
                busy = false;
                revision++;
            }
        }
    }

    /**
     * Messages starting with "Keep at least one" pass through as they are. "HTTP/..." messages
     * keep only the text after the first ": ", for example "HTTP/1.1 400: bad value" becomes "Not
     * saved: bad value". Everything else gets the generic retry text.
     */
    private static String friendlyError(Throwable t) {
        String text = t.getMessage();
        if (text != null && text.startsWith("Keep at least one"))
            return text;
        if (text != null && text.startsWith("HTTP/")) {
            int at = text.indexOf(": ");
            if (at >= 0) return "Not saved: " +
                NativeSettingsHttp.shortText(text.substring(at + 2));
        }
        return "Could not verify the save. Select "
            + "the setting to retry.";
    }

    /**
     * Field forms: "bit:N" reads as on when the body integer AND N is non-zero (body "5", bit:4
     * gives on). "key:code:slot" indexes keyRow's row. An empty field returns the trimmed body,
     * and any other name returns its name=value line. For updateBytes, done 50 and total 200 give
     * "25% (50 / 200 bytes)"; the long arithmetic keeps done*100 from overflowing int.
     */
    public static String valueFrom(
            NativeSettingsCatalog.Item item, String body)
            throws IOException {
        String field = item.field;
        if (field.startsWith("bit:"))
            return (integer(body.trim()) & integer(
                    field.substring(4))) != 0 ? "on" : "off";
        if (field.startsWith("key:")) {
            StringTokenizer parts = new StringTokenizer(field, ":");
            parts.nextToken();
            int code = integer(parts.nextToken());
            int slot = integer(parts.nextToken());
            return String.valueOf(keyRow(body, code)[slot]);
        }
        if (item.endpoint.equals("/api/hmi-background"))
            return body.indexOf("\"active\":true") >= 0 ? "Custom" : "Factory";
        if (item.id.equals("updateBytes")) {
            int done = integer(field(body, "bytes_done"));
            int total = integer(field(body, "bytes_total"));
            return total > 0 ? String.valueOf(
                    done * 100L / total) +
                    "% (" + done + " / " + total + " bytes)"
                    : String.valueOf(done);
        }
        return field.length() == 0 ? body.trim() : field(body, field);
    }

    public static String field(String body, String name)
            throws IOException {
        // Lines split on both CR and LF. A name must match the exact "name=" prefix, and a missing
        // or repeated name throws, so ambiguous bodies are rejected. The value is not trimmed.
        StringTokenizer lines = new StringTokenizer(body, "\r\n");
        String found = null;
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            if (line.startsWith(name + "=")) {
                if (found != null)
                    throw new IOException("duplicate field " + name);
                found = line.substring(name.length() + 1);
            }
        }
        if (found == null)
            throw new IOException("missing field " + name);
        return found;
    }

    /**
     * Parse errors become IOException so they follow the same failure paths as bad bodies.
     */
    private static int integer(String text) throws IOException {
        try { return Integer.parseInt(text); }
        catch (NumberFormatException e) {
            throw new IOException("invalid number");
        }
    }

    /**
     * The keymap only needs the rows for the listed codes to parse; a missing code yields
     * defaults, so only malformed or duplicate rows fail. The screen mask must be 0..31, and
     * deploy bodies are not checked. For any other endpoint, every catalog item on it except ACTION
     * and INFO items must extract and meet its kind's rule. The first failure throws.
     */
    public static void validate(String endpoint, String body)
            throws IOException {
        if (endpoint.equals("/api/keymap")) {
            int[] codes = {21, 51, 58, 59, 18};
            for (int i = 0; i < codes.length; i++)
                keyRow(body, codes[i]);
            return;
        }
        if (endpoint.equals("/api/cluster-screens")) {
            int mask = integer(body.trim());
            if (mask < 0 || mask > 31)
                throw new IOException("invalid screen mask");
            return;
        }
        if (endpoint.equals("/api/hmi-background")) {
            if (body.indexOf("\"active\":") == -1)
                throw new IOException("invalid background state");
            return;
        }
        if (endpoint.startsWith("/api/deploy-")) return;
        NativeSettingsCatalog.Page[] pages =
            NativeSettingsCatalog.all();
        for (int p = 0; p < pages.length; p++)
            for (int i = 0; i < pages[p].items.length; i++) {
                NativeSettingsCatalog.Item item = pages[p].items[i];
                if (!endpoint.equals(item.endpoint) ||
                        item.kind == NativeSettingsCatalog.ACTION ||
                        item.kind == NativeSettingsCatalog.INFO)
                    continue;
                String text = valueFrom(item, body);
                // TOGGLE must read on or off, FEATURE must read 0 or 1, a values list requires
                // membership, and NUMBER must lie in min..max inclusive.
                if (item.kind == NativeSettingsCatalog.TOGGLE && !text.equals("on") &&
                        !text.equals("off"))
                    throw new IOException("invalid toggle");
                if (item.kind == NativeSettingsCatalog.FEATURE && !text.equals("0") &&
                        !text.equals("1"))
                    throw new IOException("invalid feature");
                if (item.values != null) {
                    boolean found = false;
                    for (int j = 0; j < item.values.length; j++)
                        if (text.equals(item.values[j])) found = true;
                    if (!found)
                        throw new IOException("invalid choice");
                }
                if (item.kind == NativeSettingsCatalog.NUMBER) {
                    int number = integer(text);
                    if (number < item.min || number > item.max)
                        throw new IOException("number outside range");
                }
            }
    }

    /**
     * Returns the body to send. A bit field sets or clears its bits, so body "5", bit:2 and "on"
     * give "7". Cluster-item endpoints get only a single name=value line, and an empty field sends
     * the value alone. Any other field replaces its line inside the full body.
     */
    public static String mutate(
            NativeSettingsCatalog.Item item, String body,
            String value) throws IOException {
        if (item.field.startsWith("bit:")) {
            int bits = integer(body.trim());
            int bit = integer(item.field.substring(4));
            return String.valueOf(value.equals("on") ? bits | bit
                    : bits & ~bit);
        }
        if (item.endpoint.startsWith("/api/cluster-item-"))
            return item.field + "=" + value + "\n";
        if (item.field.startsWith("key:"))
            return mutateKey(item, body, value);
        if (item.field.equals("reset"))
            return resetLayout(body);
        return item.field.length() == 0 ? value
            : replaceField(body, item.field, value);
    }

    public static String replaceField(String body, String name,
            String value) throws IOException {
        // Calling field first makes a missing or duplicate name throw before anything is
        // rewritten.
        field(body, name);
        // Splits on LF only, so blank lines are dropped, every kept line gets a trailing newline,
        // and any CR stays inside its line.
        StringTokenizer lines = new StringTokenizer(body, "\n");
        StringBuffer out = new StringBuffer();
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            out.append(line.startsWith(name + "=")
                    ? name + "=" + value : line).append('\n');
        }
        return out.toString();
    }

    /**
     * A row is the code followed by up to five integers; blank and # lines are skipped. A code
     * with no row gets the default row. Example: "21 5" gives {21, 5, -1, 0, 5, -1}, because
     * fields counts the code plus one action token.
     */
    private static int[] keyRow(String body, int code)
            throws IOException {
        StringTokenizer lines = new StringTokenizer(body, "\r\n");
        int[] found = null;
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken().trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            StringTokenizer tokens = new StringTokenizer(line);
            if (integer(tokens.nextToken()) != code) continue;
            if (found != null)
                throw new IOException("duplicate button mapping");
            // Start from defaults; omitted later columns mirror the
            // first action columns.
            found = new int[]{code, -2, -1, 0, -2, -1};
            int fields = 1;
            while (tokens.hasMoreTokens()) {
                if (fields >= found.length)
                    throw new IOException("invalid button mapping");
                found[fields++] = integer(tokens.nextToken());
            }
            if (fields < 2)
                throw new IOException("missing button action");
            if (fields < 5) found[4] = found[1];
            if (fields < 6) found[5] = found[2];
        }
        return found == null ? new int[]{code, -2, -1, 0, -2, -1} : found;
    }

    /**
     * slot is an index into the row, where index 0 is the code. After the edit, if column 2 or 5
     * is non-negative and column 3 is 0, column 3 becomes 400, unless column 3 was the column
     * edited. Every line whose first token equals the code is replaced; if there is none, the row
     * is appended.
     */
    private static String mutateKey(
            NativeSettingsCatalog.Item item, String body,
            String value) throws IOException {
        StringTokenizer parts = new StringTokenizer(item.field, ":");
        parts.nextToken();
        int code = integer(parts.nextToken());
        int slot = integer(parts.nextToken());
        int[] row = keyRow(body, code);
        row[slot] = integer(value);
        if ((row[2] >= 0 || row[5] >= 0) && row[3] == 0 &&
                slot != 3) row[3] = 400;
        StringBuffer replacement = new StringBuffer();
        for (int i = 0; i < row.length; i++) {
            if (i > 0) replacement.append(' ');
            replacement.append(row[i]);
        }
        StringBuffer out = new StringBuffer();
        StringTokenizer lines = new StringTokenizer(body, "\n");
        boolean replaced = false;
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            String trimmed = line.trim();
            // Any non-comment line whose first token is not an integer makes the whole rewrite
            // throw.
            if (trimmed.length() > 0 && !trimmed.startsWith("#") &&
                    integer(new StringTokenizer(trimmed)
                        .nextToken()) == code) {
                out.append(replacement);
                replaced = true;
            } else out.append(line);
            out.append('\n');
        }
        if (!replaced) out.append(replacement).append('\n');
        return out.toString();
    }

    /**
     * Each listed field must appear exactly once in the body, or replaceField throws and nothing
     * is sent.
     */
    private static String resetLayout(String body) throws IOException {
        String[] fields = {"resolution", "fps", "margin_width",
            "margin_height", "dpi", "decoder_depth",
            "pixel_aspect_e4", "real_density", "display_type",
            "keycode", "color_scheme", "ui_theme", "display_left",
            "display_top", "display_right", "display_bottom",
            "content_left", "content_top", "content_right",
            "content_bottom", "stable_left", "stable_top",
            "stable_right", "stable_bottom"};
        // Factory layout values, in the order of the fields above.
        int[] factory = {1, 2, 352, 32, 130, 0, 0, 138, 2,
            65538, 0, 0, 176, 16, 176, 16, 82, 32,
            82, 48, 82, 32, 82, 48};
        for (int i = 0; i < fields.length; i++)
            body = replaceField(body, fields[i],
                String.valueOf(factory[i]));
        return body;
    }

    /**
     * Scans the fixed roots outside the lock, checking at most 128 names per directory and keeping
     * at most 48 files in all. It keeps only .jpg and .jpeg files of 1 to 4194304 bytes;
     * directories that cannot be listed are skipped.
     */
    private void discoverImages() {
        Vector found = new Vector();
        String[] roots = {"/fs/sd0/Germanium/Backgrounds",
            "/fs/sd1/Germanium/Backgrounds",
            "/fs/sd0/P-Suite/Backgrounds",
            "/fs/sd1/P-Suite/Backgrounds",
            "/mnt/ota/mibcfg/backgrounds"};
        for (int r = 0; r < roots.length; r++) {
            File directory = new File(roots[r]);
            String[] names = directory.list();
            if (names == null) continue;
            for (int i = 0; i < names.length && i < 128 &&
                    found.size() < 48; i++) {
                File file = new File(directory, names[i]);
                String lower = names[i].toLowerCase();
                if (file.isFile() && (lower.endsWith(".jpg") ||
                        lower.endsWith(".jpeg")) &&
                        file.length() > 0 &&
                        file.length() <= 4194304)
                    found.addElement(file.getPath());
            }
        }
        synchronized (this) {
            // The new array replaces the old one as a whole, so earlier callers of images() keep a
            // consistent list.
            images = new String[found.size()];
            found.copyInto(images);
            revision++;
        }
    }

    /**
     * Accepts only paths under the same roots that discovery scans, with no "..", and sizes from 1
     * to 4194304 bytes, checked before the buffer is allocated.
     */
    private static byte[] readImage(String path) throws IOException {
        if (!(path.startsWith("/fs/sd0/Germanium/Backgrounds/") ||
              path.startsWith("/fs/sd1/Germanium/Backgrounds/") ||
              path.startsWith("/fs/sd0/P-Suite/Backgrounds/") ||
              path.startsWith("/fs/sd1/P-Suite/Backgrounds/") ||
              path.startsWith("/mnt/ota/mibcfg/backgrounds/")) ||
                path.indexOf("..") >= 0)
            throw new IOException("invalid image path");
        File file = new File(path);
        long sourceSize = file.length();
        if (sourceSize <= 0 || sourceSize > 4194304)
            throw new IOException("invalid image size");
        byte[] payload = new byte[(int) sourceSize];
        InputStream in = new FileInputStream(file);
        int offset = 0;
        try {
            // read may return fewer bytes than asked, so the loop runs until the buffer is full;
            // end of stream before that throws.
            while (offset < payload.length) {
                int count = in.read(payload, offset,
                        payload.length - offset);
                if (count < 0)
                    throw new IOException("image changed during read");
                offset += count;
            }
            return payload;
        } finally {
            // The stream is closed whether the read succeeds or throws.
            in.close();
        }
    }
}
