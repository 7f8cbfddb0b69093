/*
 * Stand-in for the head unit's screen description. A null screen means the host's own screen of
 * that id. Of the other arguments only the colour scheme is kept; the stand-in host uses none of
 * the rest.
 */
package de.audi.atip.hmi.view;

public class ScreenData implements IScreenData {
    private final int id, colorScheme;
    private final Screen screen;

    public ScreenData(int id, boolean history, boolean popup, Object transition, boolean modal,
            Screen screen, Object model, Object context, int x, int y, int layer, int colorScheme,
            int priority, Object listener) {
        this.id = id;
        this.screen = screen;
        this.colorScheme = colorScheme;
    }

    public int getScreenId() {
        return id;
    }

    public Screen getScreen() {
        return screen;
    }

    public int getColorScheme() {
        return colorScheme;
    }
}
