/*
 * Stand-in for Nokia's DirectGraphics, which no registry serves. Only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	void setARGBColor(int argb);

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
