/*
 * Stand-in for the head unit's framework object: it brings up the HMI service.
 */
package de.audi.atip.base;

import de.audi.atip.hmi.HMIService;

public class Framework implements IFrameworkAccess {
    private final HMIService hmi = new HMIService(this);

    public HMIService getHMIService() { return hmi; }
}
