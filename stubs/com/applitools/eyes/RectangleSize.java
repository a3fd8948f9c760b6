// Stand-in for the visual-testing SDK's class of this name, written from this program's callers.
package com.applitools.eyes;

public class RectangleSize {
	private final int width;
	private final int height;

	public RectangleSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
