/*
 * Appends timestamped lines to a file without blocking callers. w queues lines in a bounded Vector
 * under that Vector's monitor. A single daemon writer thread wakes, takes the whole queue, and
 * appends the batch, opening and closing the file for each batch. Write errors are swallowed, so a
 * batch that fails to write is lost.
 */
package com.zendaren.keyremap;

public class Log {
    private final String path;
    private final java.util.Vector pending = new java.util.Vector();
    public Log(String p) {
        this.path = p;
        try {
            Thread t = new Thread("KeyRemapLog") { public void run() { writeLoop(); } };
            t.setDaemon(true);
            t.start();
        } catch(Throwable t) {}
    }
    public void w(String s) {
        // The prefix is milliseconds since the epoch, and every line ends with a newline.
        String line = System.currentTimeMillis() + " " + s + "\n";
        synchronized(pending) {
            // Keep at most 256 queued lines, dropping the oldest
            if(pending.size() >= 256) pending.removeElementAt(0);
            pending.addElement(line);
            // Wakes the writer thread, which is blocked in pending.wait while the queue is empty.
            pending.notifyAll();
        }
    }
    private void writeLoop() {
        while(true) {
            java.util.Vector batch = new java.util.Vector();
            java.io.OutputStream os = null;
            synchronized(pending) {
                while(pending.size() == 0) {
                    try { pending.wait(); } catch(InterruptedException ignored) {}
                }
                batch.addAll(pending);
                // Cleared while the lock is still held, so lines added during the file I/O land in
                // the next batch instead of being lost or written twice.
                pending.removeAllElements();
            }
            try {
                // Opened in append mode on every batch, so earlier content is kept and no handle
                // stays open between batches.
                os = new java.io.FileOutputStream(path, true);
                for(int i=0;i<batch.size();i++) os.write(((String) batch.elementAt(i)).getBytes());
                os.flush();
            } catch(Throwable ignored) {
            } finally {
                if(os != null) try { os.close(); } catch(Throwable ignored) {}
            }
        }
    }
}
