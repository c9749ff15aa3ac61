/*
 * Shared integer constants: one cut-extent buffer and two logging delay values.
 */
package com.garralin.vtile.transform.cell;

/***
 * 一些常量设置
 */
public class Constants {
    public static final int CUT_EXTENT_BUFFER = 5;

    public static final int LOG_DELAY = 60;

    public static final int BEGIN_LOG_DELAY = 2;
}
