/*
 * Stand-in for the head unit's hardware key event (id 10401 press, 10402 release).
 */
package de.audi.atip.hmi.event;

public class KeyEvent extends ATIPEvent {
    private final int keyCode, terminal;

    public KeyEvent(Object source, int id, int keyCode, int terminal) {
        super(source, id);
        this.keyCode = keyCode;
        this.terminal = terminal;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getTerminalID() {
        return terminal;
    }
}
