/*
 * Stand-in for the head unit's button widget: the host calls fireEvent when it is touched and asks
 * isChecked when a check box renderer updates. It is drawn as an outline.
 */
package com.elektrobit.hmi.widgets.core;

import java.awt.Color;
import java.awt.Graphics2D;

public class Button extends Widget {
    public Button(int x, int y, int width, int height) { super(x, y, width, height); }

    /** A plain button does nothing when touched. */
    public void fireEvent() {}

    public boolean isChecked() { return false; }

    /** The stand-in host tells no long press from a press. */
    public void setLongPressTime(int millis) {}

    /** The stand-in host draws every button type alike. */
    public void setButtonType(int type) {}

    void draw(Graphics2D g, int left, int top) {
        g.setColor(enabled ? Color.LIGHT_GRAY : Color.DARK_GRAY);
        g.drawRect(left, top, width - 1, height - 1);
    }
}
