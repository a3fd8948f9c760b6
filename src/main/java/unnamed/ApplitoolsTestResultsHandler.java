package unnamed;

import com.applitools.eyes.TestResults;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a finished session's images and report from the server, sending the view key with
 * every request.
 */
public class ApplitoolsTestResultsHandler {
	private TestResults testResults;
	private String viewKey;

	public ApplitoolsTestResultsHandler(TestResults testResults, String viewKey) {
		this.testResults = testResults;
		this.viewKey = viewKey;
	}

	public void downloadBaselineImages(String location) throws IOException {
		downloadImages(location, "baseline");
	}

	public void downloadCurrentImages(String location) throws IOException {
		downloadImages(location, "current");
	}

	public void downloadDiffs(String location) throws IOException {
		downloadImages(location, "diff");
	}

	public void downloadJsonResult(String location, String name) throws IOException {
		download(testResults.getUrl(), new File(location, name + ".json"));
	}

	/**
	 * One PNG a step, named by the step and the session, so that runs of one test at several
	 * viewports can share a folder. A step without such an image is skipped.
	 */
	private void downloadImages(String location, String kind) throws IOException {
		for (int step = 1; step <= testResults.getSteps(); step++) {
			File file = new File(location, kind + "_step_" + step + "_session_" + testResults.getId() + ".png");
			if (!download(testResults.getUrl() + "/steps/" + step + "/" + kind, file)) {
				ApplitoolsSimpleTestRunnerLogger.getInstance().log("No " + kind + " image for step " + step + " of session " + testResults.getId());
			}
		}
	}

	private boolean download(String address, File file) throws IOException {
		String key = viewKey == null ? "" : "?ApiKey=" + URLEncoder.encode(viewKey, StandardCharsets.UTF_8.name());
		HttpURLConnection connection = (HttpURLConnection) new URL(address + key).openConnection();
		if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			return false;
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (InputStream in = connection.getInputStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ApplitoolsSimpleTestRunnerLogger.getInstance().log("Downloaded " + file.getPath());
		return true;
	}
}
