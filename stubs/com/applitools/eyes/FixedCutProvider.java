// Stand-in for the visual-testing SDK's class of this name, written from this program's callers.
package com.applitools.eyes;

import java.awt.image.BufferedImage;

/**
 * Cuts a fixed number of pixels off each side of every screenshot.
 */
public class FixedCutProvider {
	private final int header;
	private final int footer;
	private final int left;
	private final int right;

	public FixedCutProvider(int header, int footer, int left, int right) {
		this.header = header;
		this.footer = footer;
		this.left = left;
		this.right = right;
	}

	public BufferedImage cut(BufferedImage image) {
		return image.getSubimage(left, header, image.getWidth() - left - right, image.getHeight() - header - footer);
	}
}
