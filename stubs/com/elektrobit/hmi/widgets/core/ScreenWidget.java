/*
 * Stand-in for the head unit's screen widget: an 800 x 480 widget shown by the screen manager.
 * init connects it and cleanup disconnects it; initChildren runs its screen factory's condition
 * for each of its condition model ids, with the screen's own id; managePaint draws it into its
 * frame, which a screenshot writes out.
 */
package com.elektrobit.hmi.widgets.core;

import com.elektrobit.hmi.widgets.manager.InitContext;

import de.audi.atip.hmi.event.ModelUpdateEvent;
import de.audi.atip.hmi.view.HMIView;
import de.audi.atip.hmi.view.Screen;
import de.audi.tghu.settings.hmi.porschehigh.SettingsScreenFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

public class ScreenWidget extends Widget implements Screen {
    private final int id;
    private SettingsScreenFactory factory;
    private Object subcontext, terminal;
    private boolean connected, error;
    /** Model and condition tables of a screen; the stand-in host reads only conditionModelIDs. */
    private Widget[] widgets = new Widget[0], conditionWidgets = new Widget[0], trWidgets = new Widget[0];
    private int[] conditionModelIDs = new int[0], trModelIDs = new int[0], widgetModelIDs = new int[0],
        modelIDs = new int[0], eventIDs = new int[0];
    private final BufferedImage frame = new BufferedImage(800, 480, BufferedImage.TYPE_INT_RGB);

    public ScreenWidget(int id) {
        super(0, 0, 800, 480);
        this.id = id;
    }

    public void setScreenFactory(SettingsScreenFactory factory) { this.factory = factory; }
    public Object getSubcontext() { return subcontext; }
    public void setSubcontext(Object subcontext) { this.subcontext = subcontext; }
    /** The display terminal the screen is shown on. */
    public void setTerminal(Object terminal) { this.terminal = terminal; }
    /** Set by the host for the screens it builds itself. */
    public void setConditionModelIDs(int[] ids) { conditionModelIDs = ids; }
    public void setError(boolean error) { this.error = error; }
    public boolean hasError() { return error; }
    public boolean isConnected() { return connected; }
    public boolean isRedrawRequested() { return redraw; }

    public void init(InitContext context) {
        super.init(context);
        connected = true;
    }

    public void cleanup() {
        connected = false;
        super.cleanup();
    }

    public void initChildren(InitContext context) {
        if (factory == null) return;
        for (int i = 0; i < conditionModelIDs.length; i++)
            factory.executeCondition(conditionModelIDs[i], id, new HMIView[0], 0);
    }

    /** The stand-in host posts no model updates. */
    protected boolean dispatchModelUpdateEvent(ModelUpdateEvent event) { return false; }

    public void managePaint() {
        redraw = false;
        synchronized (frame) {
            Graphics2D g = frame.createGraphics();
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 800, 480);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
            paint(g, 0, 0);
            g.dispose();
        }
    }

    /** Writes the last painted frame as a PNG. */
    public void writeFrame(String path) throws IOException {
        synchronized (frame) {
            if (!ImageIO.write(frame, "png", new File(path))) throw new IOException("no PNG writer");
        }
    }
}
