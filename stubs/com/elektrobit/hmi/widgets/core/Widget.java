/*
 * Stand-in for the head unit's widget (Elektrobit widget toolkit): a rectangle placed relative to
 * its parent, with children drawn in order, later ones on top. init and cleanup reach every child.
 * paint, hit and listMenu are the stand-in host's own drawing, touch and wheel lookups.
 */
package com.elektrobit.hmi.widgets.core;

import com.elektrobit.hmi.widgets.core.renderer.WidgetRenderer;
import com.elektrobit.hmi.widgets.manager.InitContext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;

public class Widget {
    int x, y, width, height;
    boolean enabled = true, visible = true, redraw;
    private String name;
    private final ArrayList children = new ArrayList();
    private InitContext initContext;
    private WidgetRenderer renderer;
    private int touchLeft, touchTop, touchRight, touchBottom;

    public Widget(int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    public String getWidgetName() { return name; }
    public void setWidgetName(String name) { this.name = name; }
    public ArrayList getChildren() { return children; }
    public void add(Widget child) { children.add(child); }

    public void init(InitContext context) {
        initContext = context;
        for (int i = 0; i < children.size(); i++) ((Widget) children.get(i)).init(context);
    }

    public void cleanup() {
        for (int i = 0; i < children.size(); i++) ((Widget) children.get(i)).cleanup();
        initContext = null;
    }

    public void requestRedraw() { redraw = true; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public WidgetRenderer getRenderer() { return renderer; }
    /** Called by the renderer's constructor. */
    public void setRenderer(WidgetRenderer renderer) { this.renderer = renderer; }

    /** Widens (negative) or narrows the touch area at the left, top, right and bottom edges. */
    public void setTouchOffsets(int left, int top, int right, int bottom) {
        touchLeft = left; touchTop = top; touchRight = -right; touchBottom = -bottom;
    }

    /** Draws this widget and its children, clipped to its rectangle; ox, oy is its parent's origin. */
    public void paint(Graphics2D g, int ox, int oy) {
        if (!visible) return;
        int left = ox + x, top = oy + y;
        Shape clip = g.getClip();
        g.clipRect(left, top, width, height);
        draw(g, left, top);
        if (renderer != null) renderer.paint(g, left, top, width, height);
        for (int i = 0; i < children.size(); i++) ((Widget) children.get(i)).paint(g, left, top);
        g.setClip(clip);
    }

    /** Draws the widget itself; a plain widget draws nothing. */
    void draw(Graphics2D g, int left, int top) {}

    /** The top-most enabled, visible button whose touch area holds the point, or null. */
    public Button hit(int px, int py, int ox, int oy) {
        int left = ox + x, top = oy + y;
        if (!visible || px < left + touchLeft || py < top + touchTop ||
                px >= left + width + touchRight || py >= top + height + touchBottom) return null;
        for (int i = children.size() - 1; i >= 0; i--) {
            Button b = ((Widget) children.get(i)).hit(px, py, left, top);
            if (b != null) return b;
        }
        return enabled && this instanceof Button ? (Button) this : null;
    }

    /** The first list menu in this tree, depth first, or null. */
    public ListMenu listMenu() {
        if (this instanceof ListMenu) return (ListMenu) this;
        for (int i = 0; i < children.size(); i++) {
            ListMenu m = ((Widget) children.get(i)).listMenu();
            if (m != null) return m;
        }
        return null;
    }
}
