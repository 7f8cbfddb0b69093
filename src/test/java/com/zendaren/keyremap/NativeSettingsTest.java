/*
 * Runs the bundle end to end: ConfigHttpd on port 80, Felix started with a clean cache, and
 * KeyRemapActivator started with its context, then waits until NativeSettings reports active.
 * Tests drive the pages by writing commands to a file in /tmp and wait for the state, values or
 * error file to hold a regex match; screenshots are checked by pixel colour, and key events are
 * fired through the HMI service. All tests share the one running bundle, so most begin by
 * navigating in from the settings list.
 */
package com.zendaren.keyremap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.audi.atip.hmi.HMIService;
import de.audi.atip.hmi.event.KeyEvent;
import de.esolutions.fw.util.commons.job.BaseInterceptor;
import de.esolutions.fw.util.commons.job.Job;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

import ota.ConfigHttpd;

/**
 * The bundle as the head unit runs it: the activator started with Felix's context, the status
 * server on port 80, and the pages driven through the command file.
 */
class NativeSettingsTest {
    /**
     * Files through which the bundle reports its state, item values, command errors, log lines and
     * screenshots.
     */
    private static final String STATE = "/tmp/germanium_native_state", VALUES = "/tmp/germanium_native_values",
        ERROR = "/tmp/germanium_native_error", LOG = "/tmp/germanium_installer.log",
        SHOT = "/mnt/ota/native_settings_shots/display.png";
    /** A native page shown, as the state file says. */
    private static final String ABOUT = "screen=11999.. .* page=about mode=page", PROJECTION = "screen=11999.. .* page=projection mode=page";
    private static HMIService hmi;

    @BeforeAll
    static void start() throws Exception {
        Thread server = new Thread(new ConfigHttpd(80, new File("stubs/data")));
        server.setDaemon(true);
        server.start();
        String[] files = { STATE, VALUES, ERROR, LOG, "/tmp/germanium_native_command" };
        // Deletes files from earlier runs so awaits cannot match stale content.
        for (int i = 0; i < files.length; i++) new File(files[i]).delete();
        Map config = new HashMap();
        config.put("org.osgi.framework.storage", "target/felix-test-cache");
        // onFirstInit clears the storage directory when the framework is first initialised, so no
        // bundle from an earlier run is left.
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        Framework felix = new FrameworkFactory().newFramework(config);
        felix.start();
        KeyRemapActivator activator = new KeyRemapActivator();
        activator.start(felix.getBundleContext());
        // Waits up to about 40 seconds, 100 ms at a time.
        for (int i = 0; !NativeSettings.active(); i++) {
            if (i > 400) fail("native settings never became active");
            Thread.sleep(100);
        }
        hmi = ((de.audi.atip.base.Framework) activator.getFramework()).getHMIService();
    }

    private static String read(String file) throws Exception {
        // A missing file reads as empty text, so await keeps polling.
        return new File(file).exists() ? new String(Files.readAllBytes(new File(file).toPath()), "UTF-8") : "";
    }

    /** Waits until the file holds a match of the pattern. */
    private static String await(String file, String pattern) throws Exception {
        for (int i = 0; i < 100; i++) {
            String text = read(file);
            // find accepts a match anywhere in the text, not the whole text.
            if (Pattern.compile(pattern).matcher(text).find()) return text;
            Thread.sleep(100);
        }
        // fail always throws; its generic return type lets the method end with it.
        return fail(file + " never held " + pattern + ": " + read(file));
    }

    /** Writes one command and waits until it has been read, then for part in file, if given. */
    private static void send(String command, String file, String part) throws Exception {
        File next = new File("/tmp/germanium_native_command.next"), target = new File("/tmp/germanium_native_command");
        FileOutputStream out = new FileOutputStream(next);
        // Written under another name and renamed, so the reader never sees a half-written command.
        out.write((command + "\n").getBytes());
        out.close();
        assertTrue(next.renameTo(target));
        // The file disappearing is taken as the command having been read; up to 51 checks 50 ms
        // apart.
        for (int i = 0; target.exists(); i++) {
            if (i > 50) fail(command + " was never read");
            Thread.sleep(50);
        }
        if (file != null) await(file, part);
        else Thread.sleep(400);
    }

    private static void openAbout() throws Exception {
        // screen=1100054 is the stock settings list; open then shows the about page.
        send("settings", STATE, "screen=1100054");
        send("open", STATE, ABOUT);
    }

    private static void openProjection() throws Exception {
        openAbout();
        send("page projection", STATE, PROJECTION);
    }

    @Test
    void activatorInstallsTheNativeSettingsOnceTheFrameworkIsUp() throws Exception {
        assertTrue(NativeSettings.active());
        await(LOG, "installer-only native registration installed");
    }

    @Test
    void settingsAddsTheEntryRowOnce() throws Exception {
        openAbout();
        send("back", STATE, "screen=1100054");
        send("settings", null, null);
        // After leaving and re-entering settings, the state line must show one attachment, so the
        // entry row is not added twice.
        assertTrue(read(STATE).startsWith("screen=1100054 error=false attachments=1 "), read(STATE));
    }

    @Test
    void openShowsTheAboutPageWhileUnauthorized() throws Exception {
        openAbout();
    }

    @Test
    void selectingAChoiceSavesIt() throws Exception {
        openProjection();
        send("select usb", STATE, "mode=choice");
        send("select value:on", VALUES, "usb=on");
        assertEquals("on", NativeSettingsHttp.request(80, "/api/usbprotect", null).trim());
    }

    @Test
    void rebootChoiceIsConfirmedBeforeItIsSaved() throws Exception {
        openProjection();
        send("select role", STATE, "mode=choice");
        send("select value:cp", STATE, "mode=confirm");
        // While the confirmation is shown, the server still holds the old value.
        assertEquals("off", NativeSettingsHttp.request(80, "/api/wireless-role", null).trim());
        send("select confirm", STATE, "message=Accepted. Restarting");
        assertEquals("cp", NativeSettingsHttp.request(80, "/api/wireless-role", null).trim());
    }

    @Test
    void holdTimeStepsAreClampedAndSaved() throws Exception {
        openAbout();
        send("page key21", STATE, "screen=11999.. .* page=key21 mode=page");
        send("select hold21", STATE, "mode=number");
        // Four steps of 1000 are clamped, so the saved hold time is 3000.
        for (int i = 0; i < 4; i++) send("select step:1000", null, null);
        send("select save", VALUES, "hold21=3000");
    }

    @Test
    void backFromTheFirstPageReturnsToTheStockList() throws Exception {
        openAbout();
        send("back", STATE, "screen=1100054");
    }

    @Test
    void homeShowsTheHomeScreen() throws Exception {
        openProjection();
        send("home", STATE, "screen=3000000");
    }

    @Test
    void tapsOpenThePagesAndGoBack() throws Exception {
        send("settings", STATE, "screen=1100054");
        // Coordinates in the 800 by 480 frame: 240,350 opens the about page and 30,25 goes back to
        // the list.
        send("tap 240 350", STATE, ABOUT);
        send("tap 30 25", STATE, "screen=1100054");
    }

    @Test
    void exitKeyGoesBackAndIsDropped() throws Exception {
        final int[] seen = new int[1];
        // Counts the key code 15 events that reach the dispatcher's interceptors.
        hmi.getEventDispatcher().addInterceptor(new BaseInterceptor() {
            public void execute(Job job) {
                super.execute(job);
                if (job.getPayload() instanceof KeyEvent && ((KeyEvent) job.getPayload()).getKeyCode() == 15) seen[0]++;
            }
        });
        openProjection();
        long now = System.currentTimeMillis();
        // Two key code 15 events 45 ms apart; the native pages treat them as back, returning to
        // about, and the count staying 0 shows neither reached the interceptor.
        hmi.fireKeyEvent(10401, now, 15, 0);
        hmi.fireKeyEvent(10402, now + 45, 15, 0);
        await(STATE, ABOUT);
        assertEquals(0, seen[0]);
    }

    @Test
    void downMovesTheFocusAndCaptureWritesIt() throws Exception {
        openProjection();
        assertEquals(1, focused(capture()));
        send("down", null, null);
        assertEquals(2, focused(capture()));
    }

    private static BufferedImage capture() throws Exception {
        // Deleting the old shot keeps a stale image from being accepted.
        new File(SHOT).delete();
        send("capture", null, null);
        for (int i = 0; i < 50; i++) {
            // A file still being written may read as null or throw, so both cases retry.
            try { BufferedImage image = ImageIO.read(new File(SHOT)); if (image != null) return image; }
            catch (Exception ignored) {}
            Thread.sleep(100);
        }
        return fail("no capture");
    }

    /** The highlighted row of the native list, counted from 1, or 0 when none is. */
    private static int focused(BufferedImage image) {
        assertEquals(800, image.getWidth());
        assertEquals(480, image.getHeight());
        for (int row = 0; row < 4; row++)
            if (image.getRGB(600, 55 + row * 80) == 0xff003c8c) return row + 1;
        return 0;
    }

    @Test
    void commandErrorsLandInTheErrorFileAndThePagesGoOn() throws Exception {
        openProjection();
        // x 900 lies outside the 800-pixel-wide screen, so the tap is reported in the error file.
        send("tap 900 10", ERROR, "tap outside screen");
        // The unknown page's error is awaited after the next command, as the
        // IllegalArgumentException naming nosuch.
        send("page nosuch", null, null);
        send("back", ERROR, "java.lang.IllegalArgumentException: nosuch");
        send("page controls", STATE, "screen=11999.. .* page=controls mode=page");
        // The values file lists the page, the mode and each item's value.
        await(VALUES, "page=controls\nmode=page\ndiamondClick=on\n");
    }
}
