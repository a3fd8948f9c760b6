/*
 * Checks which baseline the server compares each test against and which results it keeps. The
 * seven tests in TESTS each have their own settings file, and the job runs on one page three
 * times, with settings or the page changed between runs. Each round is judged by one joined string
 * of statuses read from the JSON reports. A second test downloads the baseline, current and diff
 * images of two steps at two viewports and inspects them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.Test;

public class BaselinesTest extends JobTestSupport {
	/**
	 * Each name is both a test name and the stem of its settings file.
	 */
	private static final List<String> TESTS = Arrays.asList("strict", "layout", "savefailed", "nosavenew", "branch", "hostos", "envname");

	private String job(String page) {
		// The seven tests run at most three at a time, each at one 600x400 viewport.
		StringBuilder job = new StringBuilder("<job concurrent_runs=\"3\"><batch name=\"baselines\">");
		for (String name : TESTS) {
			job.append(test(name, "<viewport width=\"600\" height=\"400\"/>", "<action type=\"navigate\">" + page
					+ "</action><action type=\"checkwindow\">page</action>"));
		}
		return job.append("</batch></job>").toString();
	}

	/**
	 * Yields, for example, "strict=New layout=New …" in TESTS order, so one assertion covers all
	 * seven.
	 */
	private String statuses() throws Exception {
		StringBuilder statuses = new StringBuilder();
		for (String name : TESTS) {
			statuses.append(name).append('=').append(report(name + "(600x400)").get("status")).append(' ');
		}
		return statuses.toString().trim();
	}

	@Test
	public void comparesWithTheBaselineThatTheSettingsSelectAndSave() throws Exception {
		settings("strict.xml", "");
		settings("layout.xml", "<matchlevel>layout</matchlevel>");
		settings("savefailed.xml", "<savefailedtests>true</savefailedtests>");
		settings("nosavenew.xml", "<savenewtests>false</savenewtests>");
		settings("branch.xml", "<branch>main</branch>");
		settings("hostos.xml", "<hostos>Linux</hostos>");
		settings("envname.xml", "<hostos>Linux</hostos><baselineenvname>shared</baselineenvname>");
		run(job(write("page.html", "<h1>Version A</h1>")), "");
		// No baseline exists yet, so every result is New.
		assertEquals("strict=New layout=New savefailed=New nosavenew=New branch=New hostos=New envname=New", statuses());

		settings("branch.xml", "<branch>feature</branch><parentbranch>main</parentbranch>");
		settings("hostos.xml", "<hostos>Windows</hostos>");
		settings("envname.xml", "<hostos>Windows</hostos><baselineenvname>shared</baselineenvname>");
		String changedPage = write("page.html", "<h1>Version B</h1>");
		run(job(changedPage), "");
		// With Version B: strict differs pixel-wise; layout passes because only the layout is
		// compared; nosavenew stayed New because its first result was not saved; the feature
		// branch uses main's baseline; Windows has no baseline yet; envname reaches the Linux
		// baseline through the shared name.
		assertEquals("strict=Unresolved layout=Passed savefailed=Unresolved nosavenew=New branch=Unresolved hostos=New envname=Unresolved", statuses());

		run(job(changedPage), "");
		// The same page again: savefailed kept its failed result and now passes, and the Windows
		// baseline saved last run now passes. Results that are neither saved nor new stay
		// Unresolved.
		assertEquals("strict=Unresolved layout=Passed savefailed=Passed nosavenew=New branch=Unresolved hostos=Passed envname=Unresolved", statuses());
	}

	@Test
	public void downloadsEveryImageOfEveryStepAndAReportForEachViewport() throws Exception {
		settings("downloads.xml", "");
		// The page is referred to by its file URI before page.html exists; it is written on the
		// next line.
		String job = "<job><batch name=\"downloads\">" + test("downloads", "<viewport width=\"600\" height=\"400\"/>"
				+ "<viewport width=\"700\" height=\"400\"/><download type=\"baselines\">out</download>"
				+ "<download type=\"currents\">out</download><download type=\"diffs\">out</download>",
				"<action type=\"navigate\">" + file("page.html").toURI() + "</action><action type=\"checkwindow\">page</action>"
						+ "<action type=\"checkregion\" by=\"tagname\" selector=\"h1\">title</action>") + "</batch></job>";
		write("page.html", "<h1>Version A</h1>");
		String output = run(job, "");
		// The first run has no baselines, so the downloader logs the missing image rather than
		// failing.
		assertTrue(output.contains("No baseline image for step 2 of session " + report("downloads(700x400)").get("id")));
		assertFalse(file("out/diff_step_1_session_" + report("downloads(600x400)").get("id") + ".png").exists());

		write("page.html", "<h1>Version B</h1>");
		run(job, "");
		for (String viewport : Arrays.asList("600x400", "700x400")) {
			Map<String, Object> report = report("downloads(" + viewport + ")");
			assertEquals("Unresolved", report.get("status"));
			for (int step = 1; step <= 2; step++) {
				BufferedImage current = image("current", step, report);
				assertEquals(image("baseline", step, report).getWidth(), current.getWidth());
				BufferedImage diff = image("diff", step, report);
				// Scans pixels in row-major order, with x = i % width and y = i / width. Masking
				// off alpha requires at least one pure red pixel in the diff.
				assertTrue(IntStream.range(0, diff.getWidth() * diff.getHeight())
						.anyMatch(i -> (diff.getRGB(i % diff.getWidth(), i / diff.getWidth()) & 0xFFFFFF) == 0xFF0000));
			}
		}
	}
}
