/*
 * Stand-in for the head unit's label renderer; the stand-in host draws every label in one font,
 * so the fonts are taken and not used.
 */
package com.elektrobit.hmi.widgets.core.renderer;

import com.elektrobit.hmi.widgets.core.Widget;

public class LabelRenderer extends WidgetRenderer {
    public LabelRenderer(Widget widget) { super(widget); }

    public void setFonts(int[] fonts) {}
}
