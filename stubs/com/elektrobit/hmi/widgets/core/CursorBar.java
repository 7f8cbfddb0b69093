/*
 * Stand-in for the head unit's CursorBar widget; the stand-in host draws no bitmaps, so it adds nothing
 * to a plain widget.
 */
package com.elektrobit.hmi.widgets.core;

public class CursorBar extends Widget {
    public CursorBar(int x, int y, int width, int height) { super(x, y, width, height); }
}
