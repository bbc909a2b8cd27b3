package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas, which no package registry serves: a Canvas
 * that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands are still accepted here, unlike Nokia's FullCanvas, whose addCommand throws.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
