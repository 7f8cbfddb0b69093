/*
 * Stand-in for the head unit's widget init context: the host makes one each time it shows a
 * screen and hands it to init.
 */
package com.elektrobit.hmi.widgets.manager;

public class InitContext {}
