/*
 * Runs five tests, at most three at a time, over one page. Each has its own settings: plain
 * viewport checks, crop, scale ratio, hidden scrollbars and full page. Every test downloads its
 * current images. The assertions check each step's image size and, where it matters, one pixel's
 * colour.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.Test;

public class CheckpointsTest extends JobTestSupport {
	/**
	 * WHITE also serves as the mask that drops alpha from getRGB.
	 */
	private static final int WHITE = 0xFFFFFF;
	private static final int BLUE = 0x0000FF;

	private static void assertSize(int width, int height, BufferedImage image) {
		// Comparing "WxH" strings shows both sizes when the assertion fails.
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	@Test
	public void sendsTheWindowRegionsElementsAndFramesAsTheSettingsShapeThem() throws Exception {
		// There is no margin. The blue box is 120x70 at (50,60), the iframe is 150x90 at (200,60),
		// and a 1000 px div makes the page taller than the 400 px viewport.
		String page = write("page.html", "<body style=\"margin:0\">"
				+ "<div id=\"box\" style=\"position:absolute;left:50px;top:60px;width:120px;height:70px;background:#00f\"></div>"
				+ "<iframe id=\"frame\" srcdoc=\"<p>in a frame</p>\" style=\"position:absolute;left:200px;top:60px;width:150px;height:90px;border:0\"></iframe>"
				+ "<div style=\"height:1000px\"></div></body>");
		settings("checks.xml", "<fullpage>false</fullpage>");
		// Crop leaves 600-30-40 = 530 by 400-10-20 = 370.
		settings("crop.xml", "<fullpage>false</fullpage><crop header=\"10\" footer=\"20\" left=\"30\" right=\"40\"/>");
		// Ratio 0.5 halves 600x400 to 300x200.
		settings("scale.xml", "<fullpage>false</fullpage><scaleratio>0.5</scaleratio>");
		settings("scrollbars.xml", "<fullpage>false</fullpage><hidescrollbars>true</hidescrollbars>");
		settings("fullpage.xml", "");
		String viewport = "<viewport width=\"600\" height=\"400\"/><download type=\"currents\">out</download>";
		String window = "<action type=\"navigate\">" + page + "</action><action type=\"checkwindow\">window</action>";
		run("<job concurrent_runs=\"3\"><batch name=\"checks\">"
				+ test("checks", viewport, window
						+ "<action type=\"checkregion\" by=\"region\" left=\"10\" top=\"20\" width=\"30\" height=\"40\"/>"
						+ "<action type=\"checkregion\" by=\"id\" selector=\"box\">box</action>"
						+ "<action type=\"checkframe\" by=\"css\" selector=\"#frame\">frame</action>")
				+ test("crop", viewport, window) + test("scale", viewport, window)
				+ test("scrollbars", viewport, window) + test("fullpage", viewport, window)
				+ "</batch></job>", "");

		Map<String, Object> checks = report("checks(600x400)");
		// Steps: window 600x400, region 30x40, element 120x70 with blue at its centre (60,35),
		// frame 150x90 with white at (140,80).
		assertSize(600, 400, image("current", 1, checks));
		assertSize(30, 40, image("current", 2, checks));
		assertSize(120, 70, image("current", 3, checks));
		assertEquals(BLUE, image("current", 3, checks).getRGB(60, 35) & WHITE);
		assertSize(150, 90, image("current", 4, checks));
		assertEquals(WHITE, image("current", 4, checks).getRGB(140, 80) & WHITE);
		assertSize(530, 370, image("current", 1, report("crop(600x400)")));
		assertSize(300, 200, image("current", 1, report("scale(600x400)")));
		// x=595 is near the right edge; with scrollbars hidden it is white.
		assertEquals(WHITE, image("current", 1, report("scrollbars(600x400)")).getRGB(595, 200) & WHITE);
		BufferedImage fullPage = image("current", 1, report("fullpage(600x400)"));
		// The full page is as tall as the 1000 px div. Unlike the hidescrollbars case, the pixel
		// at x=595 is not white.
		assertSize(600, 1000, fullPage);
		assertNotEquals(WHITE, fullPage.getRGB(595, 200) & WHITE);
	}
}
