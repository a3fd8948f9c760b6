/*
 * Checks how a job maps onto tests and batches. Each test runs once per viewport, with viewport
 * labels selecting actions. Labels on configuration blocks combine, batches are shared by name or
 * take a given id, and the batch can come from the environment. Results come from the JSON reports
 * and the printed output.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class JobRunTest extends JobTestSupport {

	@Test
	public void runsEveryTestAtEachViewportWithItsLabelsAndBatches() throws Exception {
		String page = write("page.html", "<h1>Job</h1>");
		for (String name : Arrays.asList("labeled", "plain", "same-batch", "own-batch")) {
			settings(name + ".xml", "");
		}
		// The proxy points at the server's own port; its password must never be printed.
		settings("plain.xml", "<proxy username=\"user\" password=\"proxy-secret\">http://localhost:" + port + "</proxy>");
		String navigate = "<action type=\"navigate\">" + page + "</action><action type=\"checkwindow\">always</action>";
		// Two batch blocks share the name "shared" to show that the name alone decides the batch.
		String output = run("<job concurrent_runs=\"2\"><batch name=\"shared\">"
				+ test("labeled", "<viewport width=\"500\" height=\"400\" labels=\"small\"/><viewport width=\"700\" height=\"400\"/>",
						navigate + "<action type=\"checkwindow\" if_labeled=\"small\">small</action>"
								+ "<action type=\"checkwindow\" if_not_labeled=\"small\">not small</action>")
				+ test("plain", "<viewport width=\"500\" height=\"400\"/>", navigate)
				+ "</batch><batch name=\"shared\">" + test("same-batch", "<viewport width=\"500\" height=\"400\"/>", navigate)
				+ "</batch><batch name=\"own\" id=\"given-id\">" + test("own-batch", "<viewport width=\"500\" height=\"400\"/>", navigate)
				+ "</batch></job>", "");

		assertEquals(Arrays.asList("always", "small"), tags(report("labeled(500x400)")));
		// "small" labels only the 500 px viewport, so each viewport takes a different branch.
		assertEquals(Arrays.asList("always", "not small"), tags(report("labeled(700x400)")));
		Object sharedId = report("plain(500x400)").get("batchId");
		assertEquals(sharedId, report("labeled(700x400)").get("batchId"));
		// Tests in both "shared" blocks, and both viewports, get one batch id.
		assertEquals(sharedId, report("same-batch(500x400)").get("batchId"));
		// An explicit id attribute becomes the batch id.
		assertEquals("given-id", report("own-batch(500x400)").get("batchId"));
		assertEquals("own", report("own-batch(500x400)").get("batchName"));
		assertTrue(output.contains("Viewport added: 700x400"));
		assertTrue(output.contains("Applitools Config File: plain.xml"));
		assertTrue(output.contains("ApiKey: key"));
		assertFalse(output.contains("proxy-secret"));
	}

	@Test
	public void actionsNeedEveryLabelOfTheirBlocks() throws Exception {
		String page = write("page.html", "<h1>Labels</h1>");
		settings("blocks.xml", "");
		// Each block's labels count toward if_labeled and if_not_labeled.
		run("<job><batch name=\"labels\"><test appname=\"app\" testname=\"blocks\"><configuration labels=\"conf\">"
				+ "<applitools labels=\"eyes\">blocks.xml</applitools><driver labels=\"drv\">chrome</driver>"
				+ "<viewport width=\"500\" height=\"400\" labels=\"vp\"/><download type=\"json report\" name=\"blocks\">out</download>"
				+ "</configuration><execute><action type=\"navigate\">" + page + "</action>"
				+ "<action type=\"checkwindow\" if_labeled=\"conf eyes drv vp\">all</action>"
				+ "<action type=\"checkwindow\" if_labeled=\"conf other\">missing one</action>"
				+ "<action type=\"checkwindow\" if_labeled=\"conf\" if_not_labeled=\"other drv\">excluded</action>"
				+ "</execute></test></batch></job>", "");

		// "missing one" lacks the label "other". "excluded" carries drv, which its if_not_labeled
		// names.
		assertEquals(Arrays.asList("all"), tags(report("blocks(500x400)")));
	}

	@Test
	public void takesTheBatchFromTheEnvironmentWhenTheJobNamesNone() throws Exception {
		String page = write("page.html", "<h1>CI</h1>");
		settings("from-ci.xml", "");
		// runMain removes any inherited APPLITOOLS_BATCH_ID, so only these values reach the child.
		run("<job><batch>" + test("from-ci", "<viewport width=\"500\" height=\"400\"/>", "<action type=\"navigate\">" + page
				+ "</action><action type=\"checkwindow\">ci</action>") + "</batch></job>", "",
				"APPLITOOLS_BATCH_ID", "ci-id", "JOB_NAME", "nightly");

		Map<String, Object> report = report("from-ci(500x400)");
		assertEquals("ci-id", report.get("batchId"));
		// JOB_NAME becomes the batch name.
		assertEquals("nightly", report.get("batchName"));
	}
}
