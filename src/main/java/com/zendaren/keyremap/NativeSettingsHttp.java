/*
 * Sends one HTTP/1.0 request to a loopback server and returns the body as UTF-8 text. Only
 * responses framed by a Content-Length of at most 65536 bytes are accepted. It connects with up to
 * three attempts and sends GET when there is no body, POST otherwise. It then reads the header
 * block byte by byte under a size limit and an overall deadline, and reads exactly the declared
 * body. Any status other than 200 or 202 becomes an IOException carrying the status line and a
 * shortened body. The socket is closed on every path.
 */
package com.zendaren.keyremap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.StringTokenizer;

public final class NativeSettingsHttp {
    /**
     * Counts retried connection failures across all requests. It is only incremented here.
     */
    public static volatile int connectRetries;

    public static String request(int port, String path, byte[] body) throws IOException {
        // Only /api/ paths without CR or LF are sent, so the path cannot break the request line.
        if(!path.startsWith("/api/") || path.indexOf('\r') >= 0 || path.indexOf('\n') >= 0)
            throw new IOException("invalid endpoint");
        Socket socket = connect(port);
        try {
            // 15 s by default, 60 s for deploy-status, and 180 s for POSTs to features or
            // wireless-role. The same value is the socket read timeout and the overall deadline.
            int timeout = path.equals("/api/deploy-status") ? 60000 : 15000;
            if(body != null && (path.equals("/api/features") || path.equals("/api/wireless-role")))
                timeout = 180000;
            socket.setSoTimeout(timeout);
            // Connection: close asks the server to end the connection after one response.
            String headers = (body==null?"GET":"POST") + " " +
                path + " HTTP/1.0\r\nHost: 127.0.0.1\r\nConnection: close\r\n";
            // Only background POSTs are labelled image/jpeg. Every other body is sent as
            // text/plain.
            if(body!=null) headers += "Content-Type: "+
                (path.equals("/api/hmi-background")?"image/jpeg":"text/plain")+
                "\r\nContent-Length: "+body.length+"\r\n";
            OutputStream os=socket.getOutputStream();
            os.write((headers+"\r\n").getBytes("US-ASCII")); if(body!=null) os.write(body); os.flush();
            InputStream is=new BufferedInputStream(socket.getInputStream(),512);
            // The deadline is checked only between reads, so one blocked read can overrun it by up
            // to the socket timeout.
            long deadline=System.currentTimeMillis()+timeout;
            ByteArrayOutputStream h=new ByteArrayOutputStream(); int i,s=0;
            // Read byte by byte until the CRLF CRLF that ends the header block
            while(s!=0x0d0a0d0a) { if(System.currentTimeMillis()>deadline||h.size()>=4096) throw new IOException("header deadline or limit"); i=is.read(); if(i<0) throw new IOException("incomplete response"); h.write(i); s=(s<<8)|i; }
            String head=h.toString("US-ASCII"); int e=head.indexOf("\r\n"), n=-1;
            // Matches exact prefixes including the trailing space. "HTTP/1.1 200 OK" passes, while
            // "HTTP/1.1 204 No Content" fails. The body is still read first, so the error can
            // quote it.
            String start=head.substring(0,e); boolean ok=start.startsWith("HTTP/1.0 200 ")||start.startsWith("HTTP/1.1 200 ")||start.startsWith("HTTP/1.0 202 ")||start.startsWith("HTTP/1.1 202 ");
            // StringTokenizer skips empty tokens, so the blank lines at the end of the header
            // block produce no header.
            StringTokenizer lines=new StringTokenizer(head.substring(e+2),"\r\n");
            while(lines.hasMoreTokens()){
                String line=lines.nextToken(); int colon=line.indexOf(':');
                if(colon<=0) throw new IOException("invalid header");
                String name=line.substring(0,colon).trim();
                if("Transfer-Encoding".equalsIgnoreCase(name)) throw new IOException("unsupported framing");
                if("Content-Length".equalsIgnoreCase(name)) {
                    if(n>=0) throw new IOException("duplicate length");
                    try { n=Integer.parseInt(line.substring(colon+1).trim()); }
                    catch(NumberFormatException x) { throw new IOException("invalid length"); }
                    if(n<0||n>65536) throw new IOException("response too large");
                }
            }
            // A response with no Content-Length is rejected, even if its body would be empty.
            if(n<0) throw new IOException("missing length");
            byte[] b=new byte[n];
            for(int off=0;off<n;) {
                if(System.currentTimeMillis()>deadline) throw new IOException("body deadline");
                i=is.read(b,off,n-off); if(i<0) throw new IOException("incomplete body");
                off+=i;
            }
            String text=new String(b,"UTF-8");
            if(!ok) throw new IOException(start+": "+shortText(text));
            return text;
        } finally { try { socket.close(); } catch(IOException ignored) {} }
    }

    /**
     * Flattens line breaks to spaces and cuts the text to 170 characters, so it fits in a one-line
     * error message.
     */
    public static String shortText(String s) {
        s=s.replace('\r',' ').replace('\n',' ');
        return s.length()>170?s.substring(0,170):s;
    }

    private static Socket connect(int port) throws IOException {
        for(int attempt=0;;attempt++) {
            Socket s=new Socket();
            try {
                s.connect(new InetSocketAddress("127.0.0.1",port),1500);
                return s;
            } catch(IOException error) {
                try { s.close(); } catch(IOException ignored) {}
                // Attempts 0 and 1 retry after 100 ms, and the third failure is rethrown. That
                // allows up to three 1.5 s connection tries. An interrupt during the pause
                // rethrows at once.
                if(attempt>=2) throw error;
                connectRetries++;
                try { Thread.sleep(100); } catch(InterruptedException ignored) { throw error; }
            }
        }
    }
}
