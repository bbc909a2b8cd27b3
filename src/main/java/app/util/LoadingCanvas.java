/*
 * Loading screen that makes itself the current display when constructed and redraws at once on
 * each progress change, showing black "Loading N%" text on a white background.
 */
package app.util;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Simple loading canvas.
 */
public class LoadingCanvas extends Canvas {
    int progress = 0;
    int textX, textY;
    public LoadingCanvas(MIDlet midlet) {
        System.gc();
        // Centred on the widest text, "Loading 100%", so the start point stays fixed as the number
        // changes.
        textX = (getWidth() - Font.getDefaultFont().stringWidth("Loading 100%")) /2;
        textY = (getHeight() - Font.getDefaultFont().getHeight()) /2;
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void resetProgress() {
        progress = 0;
        repaint();
        // serviceRepaints blocks until the paint finishes, so the value shows while the caller
        // keeps loading.
        serviceRepaints();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x00000000);
        g.drawString("Loading " + progress + "%", textX, textY, Graphics.TOP | Graphics.LEFT);
    }
}
