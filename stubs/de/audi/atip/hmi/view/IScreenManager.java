/*
 * Stand-in for the head unit's screen manager interface.
 */
package de.audi.atip.hmi.view;

public interface IScreenManager {
    int getCurrentConnectedScreenId();

    Screen getCurrentConnectedScreen();

    IScreenData getCurrentConnectedScreenData();

    void showScreen(IScreenData data);
}
