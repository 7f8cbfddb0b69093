/*
 * Stand-in for the head unit's label widget: its text is drawn from its left edge on the
 * baseline, in pixels below its top.
 */
package com.elektrobit.hmi.widgets.core;

import java.awt.Color;
import java.awt.Graphics2D;

public class Label extends Widget {
    private String text = "";
    private int baseline;

    public Label(int x, int y, int width, int height) { super(x, y, width, height); }

    public void setText(String text) { this.text = text; }
    public void setYBaseline(int baseline) { this.baseline = baseline; }

    void draw(Graphics2D g, int left, int top) {
        if (text == null) return;
        g.setColor(Color.WHITE);
        g.drawString(text, left, top + baseline);
    }
}
