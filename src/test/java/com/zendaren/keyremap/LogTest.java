/*
 * Checks that Log appends each message as a line of epoch milliseconds, one space and the text,
 * after whatever the file already held, with the lines showing up some time after w returns.
 */
package com.zendaren.keyremap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogTest {
    @Test
    void appendsTimestampedLinesInOrderAfterEarlierContent() throws Exception {
        File file = File.createTempFile("keyremap", ".log");
        FileOutputStream out = new FileOutputStream(file);
        out.write("earlier\n".getBytes());
        out.close();
        long before = System.currentTimeMillis();
        Log log = new Log(file.getPath());
        log.w("first");
        log.w("second");
        List lines = null;
        // Polls for up to five seconds (50 waits of 100 ms) because the lines land asynchronously;
        // a null or short list means not every write has arrived yet.
        for (int i = 0; i < 50 && (lines == null || lines.size() < 3); i++) {
            Thread.sleep(100);
            lines = Files.readAllLines(file.toPath());
        }
        assertEquals(3, lines.size());
        assertEquals("earlier", lines.get(0));
        String[] texts = { "first", "second" };
        for (int i = 0; i < texts.length; i++) {
            String line = (String) lines.get(i + 1);
            // The stamp is everything before the first space and must fall between the time taken
            // before the Log was made and now.
            long millis = Long.parseLong(line.substring(0, line.indexOf(' ')));
            assertTrue(millis >= before && millis <= System.currentTimeMillis());
            assertEquals(texts[i], line.substring(line.indexOf(' ') + 1));
        }
        // The last line must end in a newline, not be left open.
        assertTrue(new String(Files.readAllBytes(file.toPath())).endsWith("second\n"));
        file.delete();
    }
}
