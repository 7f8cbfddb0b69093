/*
 * Stand-in for the head unit's screen description, as handed to IScreenManager.showScreen.
 */
package de.audi.atip.hmi.view;

public interface IScreenData {
    int getColorScheme();
}
