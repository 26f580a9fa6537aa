/*
 * Stand-in for Nokia's DirectUtils, which no registry serves: DirectGraphics drawn through MIDP
 * 2.0's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void setARGBColor(int argb) {
				// MIDP drawing has no alpha: the colour is drawn opaque.
				graphics.setColor(argb & 0xffffff);
			}

			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				// 8192 flips horizontally, 90 turns 90 degrees anticlockwise, and 8282 does both,
				// giving the mirror image of the turned picture.
				int transform;
				switch (manipulation) {
				case 8192:
					transform = Sprite.TRANS_MIRROR;
					break;
				case 90:
					transform = Sprite.TRANS_ROT270;
					break;
				case 8282:
					transform = Sprite.TRANS_MIRROR_ROT90;
					break;
				default:
					transform = Sprite.TRANS_NONE;
				}
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
