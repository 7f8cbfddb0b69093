/*
 * Stand-in for the head unit's image renderer; the stand-in host draws no bitmaps, so scaling is
 * taken and not used.
 */
package com.elektrobit.hmi.widgets.core.renderer;

import com.elektrobit.hmi.widgets.core.Widget;

public class ImageRenderer extends WidgetRenderer {
    public ImageRenderer(Widget widget) { super(widget); }

    public void setScaleMode(int mode) {}
    public void setScaleX(int width) {}
    public void setScaleY(int height) {}
}
