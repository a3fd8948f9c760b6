package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import visualserver.VisualTestingServer;

/**
 * Runs the program on job files in a folder of the test's own, against the stand-in server and a
 * real browser.
 */
public abstract class JobTestSupport {
	protected static int port;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws IOException {
		if (port == 0) {
			port = VisualTestingServer.start(0).getAddress().getPort();
		}
	}

	protected File file(String name) {
		return new File(folder.getRoot(), name);
	}

	protected String write(String name, String text) throws IOException {
		Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file(name).toPath().toUri().toString();
	}

	/**
	 * A settings file that points at the stand-in server, with further settings.
	 */
	protected void settings(String name, String more) throws IOException {
		write(name, "<settings><apikey>key</apikey><viewkey>view</viewkey><server>http://localhost:" + port
				+ "</server><matchtimeout>0</matchtimeout>" + more + "</settings>");
	}

	/**
	 * A test of app "app" with the settings file NAME.xml, whose JSON report goes to
	 * out/NAME(VIEWPORT).json. The configuration gives the viewports and any further blocks.
	 */
	protected static String test(String name, String configuration, String actions) {
		return test(name, "<driver>chrome</driver>", configuration, actions);
	}

	protected static String test(String name, String driver, String configuration, String actions) {
		return "<test appname=\"app\" testname=\"" + name + "\"><configuration><applitools>" + name
				+ ".xml</applitools>" + driver + configuration
				+ "<download type=\"json report\" name=\"" + name + "\">out</download></configuration><execute>"
				+ actions + "</execute></test>";
	}

	/**
	 * Runs the program as a user does on job.xml in the test's folder, and returns what it printed.
	 * ENVIRONMENT holds names and values in turn.
	 */
	protected String run(String job, String input, String... environment) throws Exception {
		write("job.xml", job);
		return runMain(input, environment, "job.xml");
	}

	protected String runMain(String input, String[] environment, String... arguments) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "unnamed.Main");
		builder.command().addAll(Arrays.asList(arguments));
		builder.directory(folder.getRoot()).redirectErrorStream(true);
		builder.environment().remove("APPLITOOLS_BATCH_ID");
		for (int i = 0; i < environment.length; i += 2) {
			builder.environment().put(environment[i], environment[i + 1]);
		}
		Process process = builder.start();
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> report(String name) throws IOException {
		return new ObjectMapper().readValue(file("out/" + name + ".json"), Map.class);
	}

	/**
	 * The tags of the steps in a report, in their order.
	 */
	protected static List<Object> tags(Map<String, Object> report) {
		return ((List<?>) report.get("stepsInfo")).stream().map(step -> ((Map<?, ?>) step).get("tag")).collect(Collectors.toList());
	}

	/**
	 * A downloaded image of a step of the reported session: KIND is baseline, current or diff.
	 */
	protected BufferedImage image(String kind, int step, Map<String, Object> report) throws IOException {
		return ImageIO.read(file("out/" + kind + "_step_" + step + "_session_" + report.get("id") + ".png"));
	}
}
