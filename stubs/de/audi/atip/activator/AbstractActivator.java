/*
 * Stand-in for the head unit's bundle activator base: start brings up the framework, and
 * getFramework is null until then.
 */
package de.audi.atip.activator;

import de.audi.atip.base.Framework;
import de.audi.atip.base.IFrameworkAccess;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class AbstractActivator implements BundleActivator {
    private volatile IFrameworkAccess framework;

    public void start(BundleContext context) throws Exception {
        framework = new Framework();
    }

    public void stop(BundleContext context) {
        framework = null;
    }

    public IFrameworkAccess getFramework() { return framework; }
}
