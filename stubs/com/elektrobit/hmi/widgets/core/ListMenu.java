/*
 * Stand-in for the head unit's list menu: it places its button rows one below another from its
 * top, by their heights, shifted up by the rows scrolled past, and keeps a focused row that the
 * wheel moves. The focused row is drawn highlighted. Other children keep their own place.
 */
package com.elektrobit.hmi.widgets.core;

import com.elektrobit.hmi.widgets.manager.InitContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Vector;

public class ListMenu extends Widget {
    private int perPage = 1, focus, scroll;
    private boolean restoreFocus;

    public ListMenu(int x, int y, int width, int height) { super(x, y, width, height); }

    public void setElementsPerPage(int rows) { perPage = rows; }
    public void setRestoreFocusOnReEntry(boolean restore) { restoreFocus = restore; }

    /** Without restoreFocus the focus returns to the first row each time the list is shown. */
    public void init(InitContext context) {
        if (!restoreFocus) focus = scroll = 0;
        super.init(context);
        layout();
    }

    public void updateItemPositionsExternal(boolean animate) { layout(); }

    /** The scroll bar is drawn from the list's own state, so it only needs a redraw. */
    public void updateScrollBarExternally() { requestRedraw(); }

    /** Moves the focus by delta rows, scrolling so that it stays among the rows of one page. */
    public void move(int delta) {
        focus = Math.max(0, Math.min(rows().size() - 1, focus + delta));
        if (focus < scroll) scroll = focus;
        if (focus >= scroll + perPage) scroll = focus - perPage + 1;
        layout();
    }

    private Vector rows() {
        Vector rows = new Vector();
        for (int i = 0; i < getChildren().size(); i++)
            if (getChildren().get(i) instanceof Button) rows.addElement(getChildren().get(i));
        return rows;
    }

    private void layout() {
        Vector rows = rows();
        int top = 0, shift = 0;
        for (int i = 0; i < rows.size(); i++) {
            Widget row = (Widget) rows.elementAt(i);
            if (i == scroll) shift = top;
            row.y = top;
            top += row.height;
        }
        for (int i = 0; i < rows.size(); i++) ((Widget) rows.elementAt(i)).y -= shift;
    }

    void draw(Graphics2D g, int left, int top) {
        Vector rows = rows();
        if (focus >= rows.size()) return;
        Widget row = (Widget) rows.elementAt(focus);
        g.setColor(new Color(0, 60, 140));
        g.fillRect(left + row.x, top + row.y, row.width, row.height);
    }
}
