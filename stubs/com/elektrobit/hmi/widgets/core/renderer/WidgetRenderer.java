/*
 * Stand-in for the head unit's widget renderer: the constructor attaches it to its widget. The
 * stand-in host draws no bitmaps, so bitmap ids, sizes and depth are taken and not used; update
 * asks for a redraw.
 */
package com.elektrobit.hmi.widgets.core.renderer;

import com.elektrobit.hmi.widgets.core.Widget;

import java.awt.Graphics2D;

public class WidgetRenderer {
    protected final Widget widget;

    public WidgetRenderer(Widget widget) {
        this.widget = widget;
        widget.setRenderer(this);
    }

    public void setBitmapIds(int[] ids) {}
    public void setBitmapWidths(int[] widths) {}
    public void setBitmapHeights(int[] heights) {}
    public void setDepth(int depth) {}

    public void update(int flags) { widget.requestRedraw(); }

    /** Draws over the widget's own drawing; a plain renderer adds nothing. */
    public void paint(Graphics2D g, int left, int top, int width, int height) {}
}
