/*
 * Stand-in for the head unit's HMI service: the screen manager, the event dispatcher with the HMI
 * task that runs its jobs, and the keys, wheel and touch that the head unit fires. Touch events
 * find their button on release (10903); the release of the HOME key (30) shows Home; the wheel
 * moves the focus of the connected screen's list (direction 0 down, 1 up). A screenshot writes the
 * connected screen's last painted frame.
 */
package de.audi.atip.hmi;

import com.elektrobit.hmi.widgets.core.Button;
import com.elektrobit.hmi.widgets.core.ListMenu;
import com.elektrobit.hmi.widgets.core.ScreenWidget;

import de.audi.atip.base.IFrameworkAccess;
import de.audi.atip.hmi.event.ATIPEvent;
import de.audi.atip.hmi.event.EventDispatcher;
import de.audi.atip.hmi.event.EventDispatcherAdmin;
import de.audi.atip.hmi.event.KeyEvent;
import de.audi.atip.hmi.view.IScreenManager;
import de.audi.tghu.hmi.ScreenManager;

import java.io.IOException;

public class HMIService {
    private final EventDispatcher dispatcher = new EventDispatcher();
    private final EventDispatcherAdmin admin = new EventDispatcherAdmin(dispatcher);
    private final ScreenManager manager;

    public HMIService(IFrameworkAccess framework) {
        manager = new ScreenManager(framework);
        Thread task = new Thread("HMITask") {
            public void run() {
                for (;;) try { dispatcher.runNext(); manager.paint(); }
                catch (InterruptedException e) { return; }
            }
        };
        task.setDaemon(true);
        task.start();
    }

    public IScreenManager getScreenManager(int display) { return manager; }
    public EventDispatcherAdmin getEventDispatcherAdmin() { return admin; }
    public EventDispatcher getEventDispatcher() { return dispatcher; }
    public Object getHMITerminal(int terminal) { return new Integer(terminal); }

    public void fireKeyEvent(int id, long time, int keyCode, int terminal) {
        dispatcher.postEvent(new KeyEvent(this, id, keyCode, terminal) {
            public void dispatch() { if (getID() == 10402 && getKeyCode() == 30) manager.showHome(); }
        });
    }

    public void fireWheelButtonEvent(int id, long time, int button, final int direction, final int steps, int terminal) {
        dispatcher.postEvent(new ATIPEvent(this, id) {
            public void dispatch() {
                ScreenWidget s = (ScreenWidget) manager.getCurrentConnectedScreen();
                ListMenu list = s.listMenu();
                if (list == null) return;
                list.move(direction == 0 ? steps : -steps);
                s.requestRedraw();
            }
        });
    }

    public void fireGestureEvent(int id, long time, final int x, final int y, int fingers) {
        dispatcher.postEvent(new ATIPEvent(this, id) {
            public void dispatch() {
                if (getID() != 10903) return;
                Button b = ((ScreenWidget) manager.getCurrentConnectedScreen()).hit(x, y, 0, 0);
                if (b != null) b.fireEvent();
            }
        });
    }

    public void takeScreenshot(int display, String path) throws IOException {
        ((ScreenWidget) manager.getCurrentConnectedScreen()).writeFrame(path);
    }
}
