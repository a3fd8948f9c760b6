// Stand-in for the visual-testing SDK's class of this name, written from this program's callers. It
// takes screenshots through Selenium and sends them to the stand-in server (visualserver).
package com.applitools.eyes.selenium;

import com.applitools.eyes.BatchInfo;
import com.applitools.eyes.FixedCutProvider;
import com.applitools.eyes.MatchLevel;
import com.applitools.eyes.ProxySettings;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.Region;
import com.applitools.eyes.TestResults;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import visualserver.VisualTestingServer;

public class Eyes {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final int RETRY_INTERVAL = 500; // in millis

	private String apiKey;
	private ProxySettings proxy;
	private URI serverUrl = URI.create("http://localhost:" + VisualTestingServer.DEFAULT_PORT);
	private MatchLevel matchLevel = MatchLevel.STRICT;
	private String hostOS;
	private String hostApp;
	private String baselineEnvName;
	private String branchName;
	private String parentBranchName;
	private int matchTimeout = 2000; // in millis
	private int waitBeforeScreenshots = 100; // in millis
	private FixedCutProvider imageCut;
	private double scaleRatio = 1;
	private boolean forceFullPageScreenshot;
	private boolean hideScrollbars;
	private StitchMode stitchMode = StitchMode.CSS;
	private boolean saveFailedTests;
	private boolean saveNewTests = true;
	private BatchInfo batch;

	private WebDriver driver;
	private String sessionId;
	private int stepNumber;

	public void setApiKey(String apiKey) { this.apiKey = apiKey; }
	public void setProxy(ProxySettings proxy) { this.proxy = proxy; }
	public void setServerUrl(URI serverUrl) { this.serverUrl = serverUrl; }
	public void setMatchLevel(MatchLevel matchLevel) { this.matchLevel = matchLevel; }
	public void setHostOS(String hostOS) { this.hostOS = hostOS; }
	public void setHostApp(String hostApp) { this.hostApp = hostApp; }
	public void setBaselineEnvName(String baselineEnvName) { this.baselineEnvName = baselineEnvName; }
	public void setBranchName(String branchName) { this.branchName = branchName; }
	public void setParentBranchName(String parentBranchName) { this.parentBranchName = parentBranchName; }
	public void setMatchTimeout(int matchTimeout) { this.matchTimeout = matchTimeout; }
	public void setWaitBeforeScreenshots(int waitBeforeScreenshots) { this.waitBeforeScreenshots = waitBeforeScreenshots; }
	public void setImageCut(FixedCutProvider imageCut) { this.imageCut = imageCut; }
	public void setScaleRatio(double scaleRatio) { this.scaleRatio = scaleRatio; }
	public void setForceFullPageScreenshot(boolean forceFullPageScreenshot) { this.forceFullPageScreenshot = forceFullPageScreenshot; }
	public void setHideScrollbars(boolean hideScrollbars) { this.hideScrollbars = hideScrollbars; }
	public void setStitchMode(StitchMode stitchMode) { this.stitchMode = stitchMode; }
	public StitchMode getStitchMode() { return stitchMode; }
	public void setSaveFailedTests(boolean saveFailedTests) { this.saveFailedTests = saveFailedTests; }
	public void setSaveNewTests(boolean saveNewTests) { this.saveNewTests = saveNewTests; }
	public void setBatch(BatchInfo batch) { this.batch = batch; }

	/**
	 * Sizes the window so that the page's viewport gets the given size: the window's borders, read
	 * off its present size, are added to it.
	 */
	public static void setViewportSize(WebDriver driver, RectangleSize size) {
		Dimension window = driver.manage().window().getSize();
		RectangleSize viewport = getViewportSize(driver);
		driver.manage().window().setSize(new Dimension(size.getWidth() + window.getWidth() - viewport.getWidth(), size.getHeight() + window.getHeight() - viewport.getHeight()));
	}

	public static RectangleSize getViewportSize(WebDriver driver) {
		List<?> size = (List<?>) ((JavascriptExecutor) driver).executeScript("return [window.innerWidth, window.innerHeight];");
		return new RectangleSize(((Number) size.get(0)).intValue(), ((Number) size.get(1)).intValue());
	}

	/**
	 * Unlike the SDK, whose open returns a wrapping driver, this stub gives back the same driver
	 * it was given. The SDK also makes a default batch when none is set, while here an unset batch
	 * makes batch.getName() throw.
	 */
	public WebDriver open(WebDriver driver, String appName, String testName) {
		this.driver = driver;
		Map<String, Object> session = new HashMap<>();
		session.put("appName", appName);
		session.put("testName", testName);
		session.put("batchName", batch.getName());
		session.put("batchId", batch.getId());
		session.put("viewportSize", getViewportSize(driver).toString());
		session.put("hostOS", hostOS);
		session.put("hostApp", hostApp);
		session.put("baselineEnvName", baselineEnvName);
		session.put("branchName", branchName);
		session.put("parentBranchName", parentBranchName);
		session.put("matchLevel", matchLevel.name());
		try {
			sessionId = String.valueOf(call("POST", "", JSON.writeValueAsBytes(session)).get("id"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		stepNumber = 0;
		return driver;
	}

	public void checkWindow(String tag) {
		check(tag, null, forceFullPageScreenshot);
	}

	public void checkRegion(Region region) {
		check(null, region, true);
	}

	/**
	 * The element is cut from a capture of the whole page, so its content is always stitched.
	 */
	public void checkRegion(WebElement element, String tag, boolean stitchContent) {
		// The stitchContent argument is ignored in this stub. The SDK stitches an element's
		// scrolled content only when that argument is true.
		Rectangle rect = element.getRect();
		check(tag, new Region(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()), true);
	}

	/**
	 * The SDK's checkFrame captures the frame's own document. This stub only crops the frame
	 * element's box from a stitched capture of the outer page, so content scrolled inside the
	 * frame is not captured.
	 */
	public void checkFrame(WebElement frame, String tag) {
		checkRegion(frame, tag, true);
	}

	/**
	 * Sends the screenshot as the next step, and sends it again while it does not match, until
	 * matchTimeout has passed.
	 */
	private void check(String tag, Region region, boolean fullPage) {
		stepNumber++;
		long deadline = System.currentTimeMillis() + matchTimeout;
		try {
			while (true) {
				BufferedImage image = capture(fullPage);
				if (region != null) {
					image = region.cropFrom(image);
				}
				if (imageCut != null) {
					image = imageCut.cut(image);
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(scale(image), "png", png);
				String path = "/" + sessionId + "/steps/" + stepNumber + "?tag=" + URLEncoder.encode(tag == null ? "" : tag, StandardCharsets.UTF_8);
				Object matched = call("POST", path, png.toByteArray()).get("matched");
				if (!Boolean.FALSE.equals(matched) || System.currentTimeMillis() >= deadline) {
					return;
				}
				Thread.sleep(RETRY_INTERVAL);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private BufferedImage scale(BufferedImage image) {
		if (scaleRatio == 1) {
			return image;
		}
		BufferedImage scaled = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * scaleRatio)), Math.max(1, (int) Math.round(image.getHeight() * scaleRatio)), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
		graphics.dispose();
		return scaled;
	}

	/**
	 * The viewport, or the whole page stitched from one viewport at a time.
	 */
	private BufferedImage capture(boolean fullPage) throws IOException, InterruptedException {
		JavascriptExecutor js = (JavascriptExecutor) driver;
		Object overflow = hideScrollbars ? js.executeScript("var overflow = document.documentElement.style.overflow;"
				+ " document.documentElement.style.overflow = 'hidden'; return overflow;") : null;
		try {
			if (!fullPage) {
				return screenshot();
			}
			List<?> original = (List<?>) js.executeScript("return [window.scrollX, window.scrollY, document.documentElement.style.transform];");
			int pageHeight = ((Number) js.executeScript("return Math.max(document.documentElement.scrollHeight, document.body.scrollHeight);")).intValue();
			int viewportHeight = getViewportSize(driver).getHeight();
			BufferedImage page = null;
			for (int top = 0; top < pageHeight; top += viewportHeight) {
				int position = Math.max(0, Math.min(top, pageHeight - viewportHeight));
				if (stitchMode == StitchMode.CSS) {
					js.executeScript("window.scrollTo(0, 0); document.documentElement.style.transform = 'translate(0px, -' + arguments[0] + 'px)';", position);
				} else {
					position = ((Number) js.executeScript("window.scrollTo(0, arguments[0]); return window.scrollY;", position)).intValue();
				}
				BufferedImage part = screenshot();
				if (page == null) {
					page = new BufferedImage(part.getWidth(), Math.max(pageHeight, part.getHeight()), BufferedImage.TYPE_INT_RGB);
				}
				page.getGraphics().drawImage(part, 0, position, null);
			}
			js.executeScript("document.documentElement.style.transform = arguments[2]; window.scrollTo(arguments[0], arguments[1]);", original.get(0), original.get(1), original.get(2));
			return page;
		} finally {
			if (hideScrollbars) {
				js.executeScript("document.documentElement.style.overflow = arguments[0];", overflow);
			}
		}
	}

	private BufferedImage screenshot() throws IOException, InterruptedException {
		Thread.sleep(waitBeforeScreenshots);
		return ImageIO.read(new ByteArrayInputStream(((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES)));
	}

	/**
	 * Ends the session. The server keeps this run's images as the baseline when the test is new
	 * and saveNewTests is on, or when it differs and saveFailedTests is on.
	 */
	public TestResults close(boolean throwException) {
		try {
			Map<String, Object> results = call("DELETE", "/" + sessionId + "?aborted=false&saveNew=" + saveNewTests + "&saveFailed=" + saveFailedTests, null);
			sessionId = null;
			// The SDK reports a new or failed test on close with its own exception types. This
			// stub throws IllegalStateException for every status other than Passed, New included.
			if (throwException && !"Passed".equals(results.get("status"))) {
				throw new IllegalStateException("Test " + results.get("testName") + " is " + results.get("status") + ": " + results.get("url"));
			}
			return new TestResults(results);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void abortIfNotClosed() {
		if (sessionId != null) {
			try {
				call("DELETE", "/" + sessionId + "?aborted=true&saveNew=false&saveFailed=false", null);
			} catch (IOException e) {
				// the session stays open on the server; the test has failed already
			}
			sessionId = null;
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> call(String method, String path, byte[] body) throws IOException {
		String key = apiKey == null ? "" : (path.contains("?") ? "&" : "?") + "apiKey=" + URLEncoder.encode(apiKey, StandardCharsets.UTF_8);
		URL url = new URL(serverUrl + "/api/sessions" + path + key);
		HttpURLConnection connection = proxy != null ? proxy.openConnection(url) : (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(method + " " + url.getPath() + " answered " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return JSON.readValue(in, Map.class);
		}
	}
}
