/*
 * Tests NativeSettingsHttp.request against a socket server that replays canned raw responses, one
 * per connection in order, so each request call uses up the next response. The cases show which
 * framing problems and error statuses become IOExceptions, with their messages, and that a
 * well-framed body comes back as text.
 */
package com.zendaren.keyremap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class NativeSettingsHttpTest {
    /**
     * A server socket on a free port that answers its connections with the given raw responses,
     * one each, after reading the request's head; beforeLast, when given, runs before the last
     * answer.
     */
    static int script(final String[] responses, final Runnable beforeLast) throws IOException {
        // Port 0 lets the system pick a free port, which is returned once the answering thread is
        // running.
        final ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < responses.length; i++) {
                        Socket socket = server.accept();
                        InputStream in = socket.getInputStream();
                        // Shifts each read byte into a 32-bit window until the last four are CR LF
                        // CR LF, the end of the request head; any request body is never read.
                        for (int s = 0; s != 0x0d0a0d0a; ) s = (s << 8) | in.read();
                        if (beforeLast != null && i == responses.length - 1) beforeLast.run();
                        socket.getOutputStream().write(responses[i].getBytes("UTF-8"));
                        socket.close();
                    }
                    server.close();
                } catch (IOException ignored) {}
            }
        };
        // Daemon, so a server still blocked in accept does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    @Test
    void refusesResponsesWithoutUsableFramingAndQuotesRefusals() throws Exception {
        // Consumed in order: no Content-Length, chunked encoding next to a length, a 500 whose
        // body newline shows as a space in the message, then a valid two-byte body.
        int port = script(new String[] {
            "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\non",
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Length: 2\r\n\r\non",
            "HTTP/1.0 500 Internal Error\r\nContent-Length: 11\r\n\r\ndisk\nfailed",
            "HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\non" }, null);
        assertEquals("missing length", assertThrows(IOException.class, () -> NativeSettingsHttp.request(port, "/api/usbprotect", null)).getMessage());
        assertEquals("unsupported framing", assertThrows(IOException.class, () -> NativeSettingsHttp.request(port, "/api/usbprotect", null)).getMessage());
        assertEquals("HTTP/1.0 500 Internal Error: disk failed", assertThrows(IOException.class, () -> NativeSettingsHttp.request(port, "/api/usbprotect", null)).getMessage());
        assertEquals("on", NativeSettingsHttp.request(port, "/api/usbprotect", "on".getBytes()));
    }
}
