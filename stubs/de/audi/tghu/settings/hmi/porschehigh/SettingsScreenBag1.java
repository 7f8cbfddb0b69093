/*
 * Stand-in for the head unit's stock settings screen templates: a screen with a status bar, run
 * by the given factory, whose conditions include 5556.
 */
package de.audi.tghu.settings.hmi.porschehigh;

import com.elektrobit.hmi.widgets.core.ScreenWidget;
import com.elektrobit.hmi.widgets.core.StatusBar;

public class SettingsScreenBag1 {
    public static ScreenWidget settingsTemplates(SettingsScreenFactory factory, int variant) {
        ScreenWidget template = new ScreenWidget(1100009);
        template.setScreenFactory(factory);
        template.setConditionModelIDs(new int[] { 5556, 5557 });
        StatusBar bar = new StatusBar(0, 430, 800, 50);
        bar.setWidgetName("statusBar");
        template.add(bar);
        return template;
    }
}
