/*
 * Stand-in for the head unit's screen manager. It starts on Home (3000000). A screen data with a
 * null screen shows the host's own screen of that id, kept once made: for 1100054 the stock
 * Settings list, for any other id an empty screen. Showing a screen cleans up the one before,
 * initializes the new one and connects it; an error in its initChildren or managePaint marks it
 * with setError(true). paint runs on the HMI task after each job.
 */
package de.audi.tghu.hmi;

import com.elektrobit.hmi.widgets.core.Button;
import com.elektrobit.hmi.widgets.core.Label;
import com.elektrobit.hmi.widgets.core.ListMenu;
import com.elektrobit.hmi.widgets.core.ScreenWidget;
import com.elektrobit.hmi.widgets.manager.InitContext;

import de.audi.atip.base.IFrameworkAccess;
import de.audi.atip.hmi.view.IScreenData;
import de.audi.atip.hmi.view.IScreenManager;
import de.audi.atip.hmi.view.Screen;
import de.audi.atip.hmi.view.ScreenData;

import java.util.Hashtable;

public class ScreenManager implements IScreenManager {
    private final IFrameworkAccess framework;
    private final Hashtable own = new Hashtable();
    private volatile ScreenData data;
    private volatile ScreenWidget screen;

    public ScreenManager(IFrameworkAccess framework) {
        this.framework = framework;
        showHome();
    }

    public IFrameworkAccess getFramework() { return framework; }
    public int getCurrentConnectedScreenId() { return data.getScreenId(); }
    public Screen getCurrentConnectedScreen() { return screen; }
    public IScreenData getCurrentConnectedScreenData() { return data; }

    public void showHome() {
        showScreen(new ScreenData(3000000, true, false, null, false, null, null, null, -1, -1, 0, 0, 1, null));
    }

    public void showScreen(IScreenData next) {
        ScreenData d = (ScreenData) next;
        ScreenWidget s = d.getScreen() != null ? (ScreenWidget) d.getScreen() : own(d.getScreenId());
        if (screen != null) screen.cleanup();
        InitContext context = new InitContext();
        s.init(context);
        try { s.initChildren(context); } catch (RuntimeException e) { s.setError(true); }
        screen = s;
        data = d;
        s.requestRedraw();
    }

    public void paint() {
        ScreenWidget s = screen;
        if (!s.isRedrawRequested()) return;
        try { s.managePaint(); } catch (RuntimeException e) { s.setError(true); }
    }

    private ScreenWidget own(int id) {
        ScreenWidget s = (ScreenWidget) own.get(new Integer(id));
        if (s == null) {
            s = new ScreenWidget(id);
            if (id == 1100054) settingsList(s);
            own.put(new Integer(id), s);
        }
        return s;
    }

    /** The stock Settings list: a title and a list of two plain rows. */
    private static void settingsList(ScreenWidget s) {
        Label title = new Label(20, 0, 760, 50);
        title.setText("Settings");
        title.setYBaseline(35);
        s.add(title);
        ListMenu list = new ListMenu(0, 50, 481, 360);
        list.setWidgetName("listMenu");
        list.setElementsPerPage(3);
        String[] rows = { "Sound", "Display" };
        for (int i = 0; i < rows.length; i++) {
            Button row = new Button(0, 0, 478, 120);
            Label text = new Label(20, 0, 438, 120);
            text.setText(rows[i]);
            text.setYBaseline(68);
            row.add(text);
            list.add(row);
        }
        s.add(list);
    }
}
