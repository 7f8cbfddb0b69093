/*
 * Starts a bundle that launches a local status server process, then hands the framework's HMI
 * service to NativeSettings once, from a daemon thread, after the framework becomes available.
 * start returns at once. The worker sleeps 15 s and then polls up to 240 times, about 500 ms
 * apart, which gives roughly two more minutes at best. Each poll calls ensureFrameworkReady, which
 * runs the inherited framework start lazily. Every outcome is appended to a log file through Log.
 */
package com.zendaren.keyremap;

import de.audi.atip.activator.AbstractActivator;
import de.audi.atip.base.IFrameworkAccess;

import org.osgi.framework.BundleContext;

public final class KeyRemapActivator extends AbstractActivator {
    /**
     * Kept so that ensureFrameworkReady can make the deferred super.start call later with the
     * bundle's context; stop clears it, which ends the polling.
     */
    private volatile BundleContext context;
    private Log log;

    public void start(BundleContext bc) {
        context = bc;
        log = new Log("/tmp/germanium_installer.log");
        // A failure to launch the process is only logged, and settings installation goes ahead
        // regardless.
        try { Runtime.getRuntime().exec("/mnt/ota/config_httpd"); }
        catch(Throwable t) { log.w("status server start failed: " + t); }
        Thread t = new Thread("GermaniumInstallerSettings") {
            public void run() { installWhenReady(); }
        };
        // Daemon, so the polling thread never keeps the VM alive.
        t.setDaemon(true);
        t.start();
    }

    private void installWhenReady() {
        try { Thread.sleep(15000L); } catch(InterruptedException e) {}
        for(int i=0;i<240;i++) {
            if(context == null) return;
            try {
                // When the framework is not ready, this path sleeps itself and skips the trailing
                // sleep through continue, so every attempt waits about 500 ms either way.
                if(!ensureFrameworkReady()) { try { Thread.sleep(500L); } catch(InterruptedException e) {} continue; }
                IFrameworkAccess f = getFramework();
                if(f != null) {
                    // The HMI service is only reachable reflectively on the framework object
                    Object service = f.getClass().getMethod("getHMIService").invoke(f);
                    if(service != null) {
                        NativeSettings.start(service);
                        log.w("installer-only native registration installed");
                        // Returning ends the polling, so a successful attempt registers exactly
                        // once.
                        return;
                    }
                }
            } catch(Throwable e) { log.w("installer settings attempt failed: " + e); }
            try { Thread.sleep(500L); } catch(InterruptedException e) {}
        }
        log.w("HMI service unavailable for installer settings");
    }

    /**
     * Synchronized so that overlapping callers cannot run the inherited start twice. If start
     * throws, that counts as not ready and is retried on the next pass.
     */
    private synchronized boolean ensureFrameworkReady() {
        if(getFramework() != null) return true;
        try { super.start(context); } catch(Throwable e) { return false; }
        return getFramework() != null;
    }

    public void stop(BundleContext bc) { context = null; super.stop(bc); }
}
