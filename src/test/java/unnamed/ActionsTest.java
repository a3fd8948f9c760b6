/*
 * Tests that page actions drive a real Chrome browser as the job file says. Each test writes
 * pages, definitions and settings into the temporary folder and runs the program in a child
 * process on a one-test job at a 600x400 viewport. It then reads that test's JSON report and
 * compares the tags of the steps the server received, in order. A tag shows up in the list only
 * when a check reached the server, so a missing or extra tag shows which action failed or
 * misfired.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ActionsTest extends JobTestSupport {
	/**
	 * The one viewport gives every report in this class the name suffix "(600x400)".
	 */
	private static final String VIEWPORT = "<viewport width=\"600\" height=\"400\"/>";
	/**
	 * Clicking Go appends a div whose id is "typed-" plus the field's current value and whose text
	 * is "typed". Typing "abc" therefore yields id "typed-abc", so a later check on that id proves
	 * the typed text reached the field.
	 */
	private static final String FORM = "<h1>Actions</h1><input id=\"field\" name=\"who\"><button class=\"go\" onclick=\""
			+ "var d = document.createElement('div'); d.id = 'typed-' + document.getElementById('field').value;"
			+ " d.textContent = 'typed'; document.body.appendChild(d)\">Go</button>";

	/**
	 * Runs one test of that name and gives the tags of the steps it sent.
	 */
	private List<Object> runTest(String name, String driver, String actions, String input, String... environment) throws Exception {
		// The settings file must be named NAME.xml, because test() refers to it by that name;
		// full-page capture is turned off here.
		settings(name + ".xml", "<fullpage>false</fullpage>");
		// The job loads definitions.xml, so that file must exist before this call. INPUT goes to
		// the program's standard input, and ENVIRONMENT holds name and value pairs for the child
		// process.
		run("<job><load>definitions.xml</load><batch name=\"actions\">" + test(name, driver, VIEWPORT, actions) + "</batch></job>", input, environment);
		return tags(report(name + "(600x400)"));
	}

	private List<Object> runTest(String name, String actions) throws Exception {
		write("definitions.xml", "<definitions/>");
		// Chrome driver, empty definitions and no standard input.
		return runTest(name, "<driver>chrome</driver>", actions, "");
	}

	@Test
	public void performsPageActionsOnElementsFoundEveryWay() throws Exception {
		// The link's handler returns false so the page is not left, and it adds a p of class
		// "late" only after 1500 ms.
		String page = write("page.html", FORM + "<a href=\"#\" onclick=\"setTimeout(function() { var p = document.createElement('p');"
				+ " p.className = 'late'; document.body.appendChild(p); p.textContent = 'late' }, 1500); return false\">Add later</a>");
		// Only the three checkregion steps send tags. The "late" check waits up to implicit_wait
		// 4, which outlasts the 1.5 s timer. The final linktext click sends nothing, so the list
		// stays at three.
		assertEquals(Arrays.asList("typed", "js", "late"), runTest("page-actions", "<action type=\"navigate\">" + page + "</action>"
				+ "<action type=\"sendkeys\" by=\"name\" selector=\"who\">abc</action>"
				+ "<action type=\"click\" by=\"classname\" selector=\"go\"/>"
				+ "<action type=\"click\" by=\"partiallinktext\" selector=\"later\"/>"
				+ "<action type=\"executejs\">var s = document.createElement('span'); s.id = 'js'; s.textContent = 'js'; document.body.appendChild(s)</action>"
				+ "<action type=\"sleep\">10</action>"
				+ "<action type=\"checkregion\" by=\"xpath\" selector=\"//div[@id='typed-abc']\">typed</action>"
				+ "<action type=\"checkregion\" by=\"css\" selector=\"span#js\">js</action>"
				+ "<action type=\"checkregion\" by=\"classname\" selector=\"late\" implicit_wait=\"4\">late</action>"
				+ "<action type=\"click\" by=\"linktext\" selector=\"Add later\"/>"));
	}

	@Test
	public void substitutesDefinitionsAndEnvironmentVariables() throws Exception {
		String page = write("page.html", FORM);
		write("definitions.xml", "<definitions><var key=\"Field\">field</var><var key=\"Step Name\">from definitions</var></definitions>");
		// Only the bracketed forms are replaced. var[Field] becomes "field", so the id lookup
		// finds the input. ENV[TYPED_TEXT] becomes "from-env", so the button creates div
		// typed-from-env. The bare tags "HOME" and "Field" pass through unchanged.
		assertEquals(Arrays.asList("from definitions", "HOME", "Field"), runTest("substitution", "<driver>chrome</driver>",
				"<action type=\"navigate\">" + page + "</action>"
				+ "<action type=\"sendkeys\" by=\"id\" selector=\"var[Field]\">ENV[TYPED_TEXT]</action>"
				+ "<action type=\"click\" by=\"css\" selector=\"button\"/>"
				+ "<action type=\"checkregion\" by=\"id\" selector=\"typed-from-env\">var[Step Name]</action>"
				+ "<action type=\"checkwindow\">HOME</action><action type=\"checkwindow\">Field</action>", "", "TYPED_TEXT", "from-env"));
	}

	@Test
	public void crawlsTheSelectedPagesOfASitemapAndOfLinksInElements() throws Exception {
		String first = write("first.html", "<h1>First</h1>");
		String second = write("second.html", "<h1>Second</h1>");
		String third = write("third.html", "<h1>Third</h1>");
		// The link to first sits outside the nav div, so the element crawl must not reach it.
		String links = write("links.html", "<div id=\"nav\"><a href=\"" + second + "\">2</a><a href=\"" + third + "\">3</a></div><a href=\"" + first + "\">1</a>");
		write("sitemap.xml", "<urlset><url><loc>" + first + "</loc></url><url><loc>" + second + "</loc></url><url><loc>" + third + "</loc></url></urlset>");
		// The sitemap crawl selects indexes 3 and 1, yet yields first and then third, so pages
		// follow sitemap order and not the order written. In nav, range 2-5 goes past the two
		// links and takes only the second, which is third.
		assertEquals(Arrays.asList(first, third, third), runTest("crawl",
				"<action type=\"crawl\" from=\"sitemap.xml file\" select=\"indexes: 3,1-1\">sitemap.xml</action>"
				+ "<action type=\"navigate\">" + links + "</action>"
				+ "<action type=\"crawl\" from=\"links in elements\" select=\"indexes:2-5\"><element by=\"id\" selector=\"nav\"/></action>"));
	}

	@Test
	public void takesManualStepsFromStandardInput() throws Exception {
		String page = write("page.html", "<h1>Manual</h1>");
		write("definitions.xml", "<definitions/>");
		// The expected tags show that each non-empty input line during gomanual becomes a check
		// tag. The empty line ends manual mode before the "after" check runs.
		assertEquals(Arrays.asList("by hand", "again", "after"), runTest("manual", "<driver>chrome</driver>", "<action type=\"navigate\">" + page
				+ "</action><action type=\"gomanual\"/><action type=\"checkwindow\">after</action>", "by hand\nagain\n\n"));
	}

	@Test
	public void forcedPageLoadScrollsThroughThePage() throws Exception {
		// The page is 3000 px tall. Its div "loaded" is added only once scrollY passes 2000, which
		// only scrolling through the page can reach.
		String page = write("page.html", "<div style=\"height:3000px\">tall</div><script>window.onscroll = function() {"
				+ " if (window.scrollY > 2000 && !document.getElementById('loaded')) { var d = document.createElement('div');"
				+ " d.id = 'loaded'; d.textContent = 'loaded'; document.body.appendChild(d) } }</script>");
		assertEquals(Arrays.asList("loaded"), runTest("force-load", "<action type=\"navigate\">" + page + "</action>"
				+ "<action type=\"forcepageload\" suspension_time=\"50\"/>"
				+ "<action type=\"checkregion\" by=\"id\" selector=\"loaded\" implicit_wait=\"1\">loaded</action>"));
	}

	@Test
	public void drivesABrowserThroughADriverFileOrAGivenDriverLocation() throws Exception {
		String page = write("page.html", "<h1>Drivers</h1>");
		write("definitions.xml", "<definitions/>");
		int port;
		// Binding port 0 gets a free port, and closing the socket frees it for chromedriver;
		// another process could take it in between.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// This expects a chromedriver on the PATH.
		Process chromeDriver = new ProcessBuilder("chromedriver", "--port=" + port).start();
		try {
			// Gives chromedriver time to start listening before the job connects.
			Thread.sleep(1000);
			write("driver.xml", "<driver><url>http://localhost:" + port + "</url><capabilities><browserName>chrome</browserName></capabilities></driver>");
			String actions = "<action type=\"navigate\">" + page + "</action><action type=\"checkwindow\">drivers</action>";
			// "remote" reaches the running chromedriver through driver.xml; "located" starts its
			// own from the given path.
			assertEquals(Arrays.asList("drivers"), runTest("remote", "<driver>driver.xml</driver>", actions, ""));
			assertEquals(Arrays.asList("drivers"), runTest("located", "<driver location=\"/usr/bin/chromedriver\">chrome</driver>", actions, ""));
		} finally {
			// Runs even when an assertion fails, so chromedriver never outlives the test.
			chromeDriver.destroy();
		}
	}
}
