/*
 * Stand-in for the head unit's check box renderer: update asks the button's isChecked, and a
 * checked box is drawn with a filled mark.
 */
package com.elektrobit.hmi.widgets.core.renderer;

import com.elektrobit.hmi.widgets.core.Button;
import com.elektrobit.hmi.widgets.core.Widget;

import java.awt.Color;
import java.awt.Graphics2D;

public class CheckBoxRenderer extends WidgetRenderer {
    private boolean checked;

    public CheckBoxRenderer(Widget widget) { super(widget); }

    public void update(int flags) {
        checked = ((Button) widget).isChecked();
        super.update(flags);
    }

    public void paint(Graphics2D g, int left, int top, int width, int height) {
        if (!checked) return;
        g.setColor(Color.WHITE);
        g.fillRect(left + 10, top + 10, width - 20, height - 20);
    }
}
