/*
 * Stand-in for the head unit's TitleBar widget; the stand-in host draws no bitmaps, so it adds nothing
 * to a plain widget.
 */
package com.elektrobit.hmi.widgets.core;

public class TitleBar extends Widget {
    public TitleBar(int x, int y, int width, int height) { super(x, y, width, height); }
}
