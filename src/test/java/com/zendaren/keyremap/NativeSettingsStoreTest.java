/*
 * Exercises NativeSettingsStore against a ConfigHttpd over stubs/data that each test starts on a
 * free port, or against scripted servers where exact replies matter. A write is submit, then
 * repeated work calls, after which busy is false and message holds the outcome; enter and refresh
 * queue reads that work performs the same way, filling the cache that value answers from. The
 * cases cover toggles, boot choices gated by the screen mask, keymap rows, the ordered update
 * actions, image discovery, refusals, staged feature edits, and the static validate, field and
 * valueFrom parsers.
 */
package com.zendaren.keyremap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendaren.keyremap.NativeSettingsCatalog.Item;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ota.ConfigHttpd;

class NativeSettingsStoreTest {
    /**
     * Reassigned by the tests that swap in a scripted server.
     */
    private int port;
    private final NativeSettingsStore store = new NativeSettingsStore();

    @BeforeEach
    void startServer() throws IOException {
        // Binds port 0 only to learn a free port, then closes it so ConfigHttpd can bind the same
        // one.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        Thread server = new Thread(new ConfigHttpd(port, new File("stubs/data")));
        server.setDaemon(true);
        server.start();
    }

    private static Item item(String page, String id) {
        // Finds a catalogue item by page and id; an unknown id ends the test with an
        // IllegalArgumentException naming it.
        Item[] items = NativeSettingsCatalog.page(page).items;
        for (int i = 0; i < items.length; i++) if (items[i].id.equals(id)) return items[i];
        throw new IllegalArgumentException(id);
    }

    /** Runs the store's work until nothing is written or queued. */
    private void drain() {
        // Twenty work calls are taken as enough to finish every queued read and write in these
        // tests; write checks busy afterwards instead of looping until idle.
        for (int i = 0; i < 20; i++) store.work(port);
    }

    /**
     * Returns the text shown to the user for the write, such as "Saved" or a refusal.
     */
    private String write(Item item, String value) {
        store.submit(item, value);
        drain();
        assertFalse(store.busy());
        return store.message();
    }

    @Test
    void toggleWriteIsConfirmedByReadback() throws IOException {
        Item web = item("developer", "web");
        // Entering the page queues reads of its items, which drain performs so value answers from
        // the cache.
        store.enter(NativeSettingsCatalog.page("developer"));
        drain();
        assertEquals("off", store.value(web));
        assertEquals("Saved", write(web, "on"));
        assertEquals("on", store.value(web));
        // Reads the endpoint directly to show that the server, not only the cache, now holds "on".
        assertEquals("on", NativeSettingsHttp.request(port, "/api/developer-web", null));
    }

    @Test
    void bootChoiceIsWrittenOnlyForAnEnabledScreen() throws IOException {
        Item startup = item("clboot", "startup");
        store.enter(NativeSettingsCatalog.page("clboot"));
        drain();
        // With the mask read as 3, tbt is allowed and turncard is not.
        assertEquals(3, store.clusterMask());
        assertTrue(store.choiceAllowed(startup, "tbt"));
        assertFalse(store.choiceAllowed(startup, "turncard"));
        assertEquals("Saved", write(startup, "tbt"));
        assertEquals("tbt", store.value(startup));
        // The refused choice yields the retry message, the server's reason is kept as the
        // endpoint's error, and the server still holds tbt.
        assertEquals("Could not verify the save. Select the setting to retry.", write(startup, "turncard"));
        assertTrue(store.error("/api/cluster-start-mode").indexOf("Selected boot display is disabled") >= 0);
        assertEquals("tbt", NativeSettingsHttp.request(port, "/api/cluster-start-mode", null));
    }

    @Test
    void keyActionWriteSetsTheDefaultHoldTimeAndHoldTimeWritesKeepTheirValue() throws IOException {
        // Keymap rows are space-separated numbers led by the button; the action write for button
        // 58 yields "58 -2 900 400 -2 -1", so the fourth field, the hold time, is filled with 400,
        // while button 51 keeps the 0 written before its action.
        assertEquals("Saved", write(item("key58", "key58_2"), "900"));
        assertEquals("Saved", write(item("key51", "hold51"), "0"));
        assertEquals("Saved", write(item("key51", "key51_1"), "14"));
        String keymap = NativeSettingsHttp.request(port, "/api/keymap", null);
        assertTrue(keymap.indexOf("58 -2 900 400 -2 -1\n") >= 0, keymap);
        assertTrue(keymap.indexOf("51 14 -1 0 -2 -1\n") >= 0, keymap);
    }

    @Test
    void clusterItemWriteChangesOneLineAndTheBootMask() throws IOException {
        assertEquals("Saved", write(item("cltelemetry1", "enable"), "on"));
        assertEquals("enable=on\nring=off\nshift=off\n", NativeSettingsHttp.request(port, "/api/cluster-item-telemetry1", null));
        // Queues a reread of the screens endpoint so clusterMask reflects the enabled item; it
        // then reads 7.
        store.refresh("/api/cluster-screens");
        drain();
        assertEquals(7, store.clusterMask());
    }

    @Test
    void updateIsCheckedInstalledAndRestartedInOrder() {
        // canAction gates each step: at idle only check is allowed, install only after a check
        // found an update, restart only after install.
        Item check = item("installation", "checkupdate"), install = item("installation", "installupdate"),
            restart = item("installation", "finishupdate");
        store.enter(NativeSettingsCatalog.page("installation"));
        drain();
        assertEquals("idle", store.value(item("installation", "updateState")));
        assertTrue(store.canAction(check));
        assertFalse(store.canAction(install));
        assertFalse(store.canAction(restart));
        assertEquals("Update 1.1.0 available", write(check, "1"));
        assertTrue(store.canAction(install));
        assertFalse(store.canAction(restart));
        assertEquals("Accepted. Restarting / installing...", write(install, "1"));
        // Progress is shown as a percentage with the byte counts, here 2097152 of 2097152, so
        // 100%.
        assertEquals("100% (2097152 / 2097152 bytes)", store.value(item("installation", "updateBytes")));
        assertFalse(store.canAction(install));
        assertTrue(store.canAction(restart));
        // The restart message is not checked; its effect shows in the installed version and the
        // update state.
        write(restart, "1");
        assertEquals("1.1.0", store.value(item("installation", "installed")));
        assertEquals("up_to_date", store.value(item("installation", "updateState")));
    }

    @Test
    void imageUnderAnSdRootIsFoundAndUploaded() throws IOException {
        // The images page is expected to find files under this absolute path, so the test creates
        // it when missing and removes what it made.
        File root = new File("/fs/sd0/Germanium/Backgrounds");
        // made is true only when the directory was absent and mkdirs created it, so cleanup leaves
        // an existing tree in place.
        boolean made = !root.exists() && root.mkdirs();
        File good = new File(root, "keyremap-test.JPG"), empty = new File(root, "keyremap-empty.jpg"),
            large = new File(root, "keyremap-large.jpeg"), other = new File(root, "keyremap-test.png");
        try {
            fill(good, 10);
            fill(empty, 0);
            // Of the four files only the 10-byte one with the uppercase .JPG extension is listed:
            // the empty file, the one of 4194305 bytes (one byte over 4 MiB) and the .png are left
            // out.
            fill(large, 4194305);
            fill(other, 10);
            store.enter(NativeSettingsCatalog.page("images"));
            drain();
            String[] images = store.images();
            assertEquals(1, images.length);
            assertEquals(good.getPath(), images[0]);
            // Builds the action row for the found image, whose value "image:" plus the path is
            // sent to the background endpoint.
            Item image = new Item("image:" + images[0], good.getName(), NativeSettingsCatalog.ACTION, "/api/hmi-background",
                "image:" + images[0], "", null, null, 0, 0);
            assertEquals("Accepted. Restarting / installing...", write(image, "1"));
            store.enter(NativeSettingsCatalog.page("appearance"));
            drain();
            assertEquals("Custom", store.value(item("appearance", "background")));
        } finally {
            good.delete(); empty.delete(); large.delete(); other.delete();
            // Walks up from the new directory deleting each level until the filesystem root;
            // File.delete fails quietly on a directory that still holds entries, so parents with
            // other content remain.
            if (made) for (File f = root; f.getParentFile() != null; f = f.getParentFile()) f.delete();
        }
    }

    private static void fill(File file, int size) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }

    @Test
    void refusedWriteShowsTheReasonAndDropsTheCachedValue() throws IOException {
        String off = "HTTP/1.0 200 OK\r\nContent-Length: 3\r\n\r\noff";
        // A scripted server replaces ConfigHttpd; the store's requests use its three answers in
        // order, and the last refuses with 400, whose body becomes the shown reason.
        port = NativeSettingsHttpTest.script(new String[] { off, off,
            "HTTP/1.0 400 Bad Request\r\nContent-Length: 15\r\n\r\nvalue not saved" }, null);
        Item usb = item("projection", "usb");
        store.refresh(usb.endpoint);
        store.work(port);
        assertEquals("off", store.value(usb));
        assertEquals("Not saved: value not saved", write(usb, "on"));
        // The refusal clears the cached value, so value gives null rather than the earlier "off".
        assertNull(store.value(usb));
        // The kept error is the exception's toString, with the status line and the body.
        assertEquals("java.io.IOException: HTTP/1.0 400 Bad Request: value not saved", store.error(usb.endpoint));
    }

    @Test
    void featureEditMadeDuringTheFeaturesWriteStaysStaged() throws IOException {
        String body = "desired_projection=0\ndesired_branding=0\ndesired_cluster=0\ndesired_cluster_aa=0\n"
            + "desired_telemetry=0\ndesired_controls=0\ndesired_keymap=0\n";
        // String length matches the byte count here since the body is ASCII.
        String ok = "HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
        final Item projection = new Item("projection", "Projection", NativeSettingsCatalog.FEATURE, "/api/features", "desired_projection", "", null, null, 0, 0);
        final Item branding = new Item("branding", "Branding", NativeSettingsCatalog.FEATURE, "/api/features", "desired_branding", "", null, null, 0, 0);
        // beforeLast edits branding after the final request has arrived but before it is answered,
        // so the edit lands while the features write is in flight.
        port = NativeSettingsHttpTest.script(new String[] { ok, ok, ok }, new Runnable() {
            public void run() { store.editFeature(branding, "1"); }
        });
        store.refresh(projection.endpoint);
        store.work(port);
        store.editFeature(projection, "1");
        assertEquals("Accepted. Restarting / installing...", write(projection, "1"));
        // Projection reads back "0" from the server's reply, yet the branding edit made during the
        // write is still staged as "1", not overwritten by that reply.
        assertEquals("0", store.value(projection));
        assertEquals("1", store.value(branding));
    }

    @Test
    void validateRefusesBodiesThatBreakTheirItemsRules() {
        // Each row is endpoint, body and expected message; the body also labels a failing
        // assertion.
        String[][] bad = {
            { "/api/usbprotect", "maybe", "invalid choice" },
            { "/api/developer-web", "yes", "invalid toggle" },
            { "/api/cluster-item-map", "enable=on\nring=on\n", "missing field shift" },
            { "/api/cluster-item-map", "enable=on\nenable=off\nring=on\nshift=on\n", "duplicate field enable" },
            { "/api/cluster-screens", "32", "invalid screen mask" },
            { "/api/cluster-screens", "all", "invalid number" },
            { "/api/hmi-background", "{}", "invalid background state" },
            { "/api/keymap", "51 1 2 3 4 5 6\n", "invalid button mapping" },
            { "/api/keymap", "51 1\n51 2\n", "duplicate button mapping" },
            { "/api/keymap", "51\n", "missing button action" } };
        for (int i = 0; i < bad.length; i++) {
            final String[] c = bad[i];
            assertEquals(c[2], assertThrows(IOException.class, () -> NativeSettingsStore.validate(c[0], c[1])).getMessage(), c[1]);
        }
    }

    @Test
    void fieldAndKeyRowsReadTheirOwnLinesOnly() throws IOException {
        // field matches the whole key, so shift_light is not taken for shift, and the trailing CR
        // is dropped.
        assertEquals("on", NativeSettingsStore.field("shift_light=off\nshift=on\r\n", "shift"));
        // The row starting with "#" is skipped, so key21_4 reads 5 from the plain row; a column
        // the row lacks reads "-1", and a hold time for a button with no row reads "0".
        assertEquals("5", NativeSettingsStore.valueFrom(item("key21", "key21_4"), "# 21 9\n21 5\n"));
        assertEquals("-1", NativeSettingsStore.valueFrom(item("key21", "key21_5"), "21 5\n"));
        assertEquals("0", NativeSettingsStore.valueFrom(item("key18", "hold18"), "21 5 6 700\n"));
    }
}
