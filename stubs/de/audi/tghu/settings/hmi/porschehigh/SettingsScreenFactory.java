/*
 * Stand-in for the head unit's stock settings screen factory: it runs the conditions of the stock
 * settings screens (1100009, 1100054) and refuses any other screen id.
 */
package de.audi.tghu.settings.hmi.porschehigh;

import de.audi.atip.base.IFrameworkAccess;
import de.audi.atip.hmi.view.HMIView;

public class SettingsScreenFactory {
    public SettingsScreenFactory(IFrameworkAccess framework) {}

    /** The stand-in host's stock conditions change nothing on the screen. */
    public void executeCondition(int id, int screen, HMIView[] views, int offset) {
        if (screen != 1100009 && screen != 1100054)
            throw new IllegalArgumentException("condition " + id + " for unknown screen " + screen);
    }
}
