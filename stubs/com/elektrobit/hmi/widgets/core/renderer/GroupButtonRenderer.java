/*
 * Stand-in for the head unit's GroupButton renderer; the stand-in host draws no bitmaps, so it adds
 * nothing to a plain renderer.
 */
package com.elektrobit.hmi.widgets.core.renderer;

import com.elektrobit.hmi.widgets.core.Widget;

public class GroupButtonRenderer extends WidgetRenderer {
    public GroupButtonRenderer(Widget widget) { super(widget); }
}
