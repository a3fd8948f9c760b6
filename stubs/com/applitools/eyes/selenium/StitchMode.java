// Stand-in for the visual-testing SDK's class of this name, written from this program's callers.
package com.applitools.eyes.selenium;

/**
 * How a whole page is captured: CSS moves the page with a transform, SCROLL scrolls the window.
 */
public enum StitchMode {
	CSS, SCROLL
}
