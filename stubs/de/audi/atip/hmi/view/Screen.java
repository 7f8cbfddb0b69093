/*
 * Stand-in for the head unit's screen type; ScreenWidget implements it.
 */
package de.audi.atip.hmi.view;

public interface Screen {}
