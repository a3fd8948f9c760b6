/*
 * Feeds malformed jobs, definitions and actions to the program. Errors in the job or definitions
 * throw from JobExecutor in this process and are matched by type and message. Errors in a test's
 * actions are printed by a child-process run while the other tests go on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.appium.java_client.MissingParameterException;

import java.rmi.UnexpectedException;

import org.junit.Test;

public class JobErrorsTest extends JobTestSupport {

	/**
	 * Runs a job in this process, where relative paths are not the test folder's.
	 */
	private <T extends Throwable> String failure(Class<T> type, String job) throws Exception {
		settings("conf.xml", "");
		// Only the exact element texts ">conf.xml<" and ">defs.xml<" become absolute paths, so
		// every job must write them that way.
		write("job.xml", job.replace(">conf.xml<", ">" + file("conf.xml").getPath() + "<").replace(">defs.xml<", ">" + file("defs.xml").getPath() + "<"));
		// assertThrows returns the exception, which makes the message available to check.
		return assertThrows(type, () -> new JobExecutor(file("job.xml").getPath()).execute()).getMessage();
	}

	private static String testWith(String configuration) {
		// A test with only the required attributes.
		return "<job><batch><test appname=\"app\" testname=\"errors\">" + configuration + "</test></batch></job>";
	}

	@Test
	public void refusesMalformedJobs() throws Exception {
		// The root element must be job.
		assertTrue(failure(UnexpectedException.class, "<jobs/>").contains("'Job' block"));
		// A missing appname is reported by name.
		assertTrue(failure(MissingParameterException.class, "<job><batch><test testname=\"t\"/></batch></job>").contains("'appname'"));
		// A configuration after execute is refused.
		assertTrue(failure(UnexpectedException.class, testWith("<configuration><applitools>conf.xml</applitools><driver>chrome</driver>"
				+ "</configuration><execute/><configuration/>")).contains("after test execution"));
		assertTrue(failure(UnexpectedException.class, testWith("<configuration><driver>chrome</driver><driver>chrome</driver></configuration>"))
				.contains("Driver configuration conflict"));
		assertTrue(failure(UnexpectedException.class, testWith("<configuration><applitools>conf.xml</applitools><applitools>conf.xml</applitools>"
				+ "</configuration>")).contains("Applitools configuration conflict"));
		// This message is matched in full.
		assertEquals("A viewport needs both a width and a height", failure(UnexpectedException.class, testWith("<configuration>"
				+ "<viewport height=\"400\"/></configuration>")));
		// Zero and 100 are both refused; the messages are not checked.
		failure(IllegalArgumentException.class, "<job concurrent_runs=\"0\"/>");
		failure(IllegalArgumentException.class, "<job concurrent_runs=\"100\"/>");
	}

	@Test
	public void refusesDefinitionsWithoutOrWithRepeatedKeys() throws Exception {
		write("defs.xml", "<definitions><var>no key</var></definitions>");
		// A var without a key is refused.
		assertTrue(failure(MissingParameterException.class, "<job><load>defs.xml</load></job>").contains("both a key and a value"));
		write("defs.xml", "<definitions><var key=\"Repeated Key\">1</var><var key=\"Repeated Key\">2</var></definitions>");
		// Two vars with one key are refused.
		assertTrue(failure(UnexpectedException.class, "<job><load>defs.xml</load></job>").contains("identical key"));
	}

	@Test
	public void abortsTestsWhoseActionsAreMalformed() throws Exception {
		String page = write("page.html", "<h1>Errors</h1><a href=\"#\">link</a>");
		String navigate = "<action type=\"navigate\">" + page + "</action><action type=\"checkwindow\">first</action>";
		String viewport = "<viewport width=\"600\" height=\"400\"/>";
		for (String name : new String[] {"no-by", "bad-indexes", "bad-sleep"}) {
			settings(name + ".xml", "");
		}
		// The three tests run at once in a child process, so their action errors appear in the
		// printed output.
		String output = run("<job concurrent_runs=\"3\"><batch name=\"errors\">"
				+ test("no-by", viewport, navigate + "<action type=\"click\" selector=\"a\"/>")
				+ test("bad-indexes", viewport, navigate + "<action type=\"crawl\" from=\"links in elements\" select=\"indexes: 1-a\">"
						+ "<element by=\"tagname\" selector=\"body\"/></action>")
				+ test("bad-sleep", viewport, navigate + "<action type=\"sleep\"> 10</action>")
				+ "</batch></job>", "");

		assertTrue(output.contains("Both 'by' and 'selector' attributes must be specified to find an element."));
		assertTrue(output.contains("Wrong indexes syntax detected."));
		// A leading space makes " 10" non-numeric.
		assertTrue(output.contains("Sleep duration must be a numeric value."));
		// None of the aborted tests wrote a report.
		assertFalse(file("out").exists());
	}
}
