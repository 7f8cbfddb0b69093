/*
 * Stand-in for the head unit's StatusBar widget; the stand-in host draws no bitmaps, so it adds nothing
 * to a plain widget.
 */
package com.elektrobit.hmi.widgets.core;

public class StatusBar extends Widget {
    public StatusBar(int x, int y, int width, int height) { super(x, y, width, height); }
}
