// Stand-in for the visual-testing SDK's class of this name, written from this program's callers.
package com.applitools.eyes;

import java.awt.image.BufferedImage;

/**
 * A part of the page, in CSS pixels from the page's top left corner.
 */
public class Region {
	private final int left;
	private final int top;
	private final int width;
	private final int height;

	public Region(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * This region of a whole-page image, clipped to the image.
	 */
	public BufferedImage cropFrom(BufferedImage page) {
		int x = Math.min(Math.max(left, 0), page.getWidth() - 1);
		int y = Math.min(Math.max(top, 0), page.getHeight() - 1);
		return page.getSubimage(x, y, Math.max(1, Math.min(width, page.getWidth() - x)), Math.max(1, Math.min(height, page.getHeight() - y)));
	}
}
