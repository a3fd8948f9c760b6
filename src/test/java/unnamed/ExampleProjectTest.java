/*
 * Runs the program with no arguments and answers its prompts on standard input. Then checks which
 * files it wrote into the empty test folder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class ExampleProjectTest extends JobTestSupport {

	@Test
	public void writesTheExampleProjectWithTheGivenKey() throws Exception {
		// "y" accepts the offer; the next line is the API key.
		assertTrue(runMain("y\nmy-key-123\n", new String[0]).contains("Done!"));

		// Exactly three files are written.
		assertEquals(3, folder.getRoot().list().length);
		String settings = new String(Files.readAllBytes(file("applitoolsConf.xml").toPath()));
		assertTrue(settings.contains("<apikey>my-key-123</apikey>"));
		assertTrue(new String(Files.readAllBytes(file("job.xml").toPath())).contains("<load>definitions.xml</load>"));
		assertTrue(new String(Files.readAllBytes(file("definitions.xml").toPath())).contains("key=\"User Name\""));
	}

	@Test
	public void writesNothingWhenDeclined() throws Exception {
		runMain("n\n", new String[0]);

		// Declining writes nothing.
		assertEquals(0, folder.getRoot().list().length);
	}
}
