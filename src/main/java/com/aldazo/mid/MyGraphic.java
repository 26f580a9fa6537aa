/*
 * Wraps an LCDUI Graphics together with Nokia DirectGraphics. Image positions are scaled from a
 * reference size to the real drawing size; strings are drawn at the given coordinates without
 * scaling. setColor sends a colour to DirectGraphics only when it carries an alpha byte.
 */
package com.aldazo.mid;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MyGraphic {

	private Graphics graphics;
	private DirectGraphics directGraphics;
	private int originX;
	private int width;
	private int height;
	private int refWidth;
	private int refHeight;

	public MyGraphic(Graphics graphics, int width, int height, int refWidth,
			int refHeight) {
		this.graphics = graphics;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		this.width = width;
		this.height = height;
		this.refWidth = refWidth;
		this.refHeight = refHeight;
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		// Scaling uses integer math. Example: width 240, refWidth 176, x 88 gives 88 * 240 / 176 =
		// 120, and any remainder is truncated.
		graphics.drawImage(image, originX + x * width / refWidth, originX + y
				* height / refHeight, anchor);
	}

	public final void setColor(int argb) {
		// A nonzero top byte goes to the ARGB setter; plain 0xRRGGBB values such as 0xffffc0 go to
		// Graphics.setColor.
		if ((argb >>> 24) > 0) {
			directGraphics.setARGBColor(argb);
		} else {
			graphics.setColor(argb);
		}
	}

	public final void drawTransformed(Image image, int x, int y, int anchor,
			int transform) {
		directGraphics.drawImage(image, originX + x * width / refWidth,
				originX + y * height / refHeight, anchor, transform);
	}

	public final void drawString(String text, int x, int y, int anchor) {
		graphics.drawString(text, x, y, anchor);
	}
}
