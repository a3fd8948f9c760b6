/*
 * Writes a sample job.xml that loads definitions.xml and runs one batch of two tests against a
 * public login page. The tests are named "failure" and "success" and differ only in the text typed
 * into the two fields. Each test points at applitoolsConf.xml and a chrome driver, and sets a 600
 * by 600 viewport.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ExampleJobFileCreator extends ExampleFileCreator{

	public ExampleJobFileCreator(String path) throws FileNotFoundException, UnsupportedEncodingException {
		super(path,"job.xml");
		initialize();
	}

	protected void initialize() {
		// The file names here match those written by ExampleDefinitionsFileCreator and
		// ExampleApplitoolsConfFileCreator. Selectors such as var[User Name] name the var keys in
		// that definitions file.
		exampleText =	
		"<job>\n"+
		"\t<load>definitions.xml</load>\n"+
		"\t<batch name=\"my batch\">\n"+
		"\t\t<test appname=\"myapp\" testname=\"failure\">\n"+
		"\t\t\t<configuration> \n"+
		"\t\t\t\t<applitools>applitoolsConf.xml</applitools>\n"+
		"\t\t\t\t<driver>chrome</driver>\n"+
		"\t\t\t\t<viewport width=\"600\" height=\"600\"></viewport>\n"+
		"\t\t\t</configuration>\n"+
		"\t\t\t<execute>\n"+
		"\t\t\t\t<action type=\"navigate\">http://the-internet.herokuapp.com/login</action>\n"+
		"\t\t\t\t<action type=\"sendkeys\" by=\"css\" selector=\"var[User Name]\">jane.doe@mail.example</action>\n"+
		"\t\t\t\t<action type=\"sendkeys\" by=\"css\" selector=\"var[Password]\">12345</action>\n"+
		"\t\t\t\t<action type=\"click\" by=\"css\" selector=\"var[Login Button]\"></action>\n"+
		"\t\t\t\t<action type=\"checkwindow\">step name</action>\n"+
		"\t\t\t</execute>\n"+
		"\t\t</test>\n"+
		"\t\t<test appname=\"myapp\" testname=\"success\">\n"+
		"\t\t\t<configuration> \n" +
		"\t\t\t\t<applitools>applitoolsConf.xml</applitools>\n"+
		"\t\t\t\t<driver>chrome</driver>\n"+
		"\t\t\t\t<viewport width=\"600\" height=\"600\"></viewport>\n" +
		"\t\t\t</configuration>\n"+
		"\t\t\t<execute>\n"+
		"\t\t\t\t<action type=\"navigate\">http://the-internet.herokuapp.com/login</action>\n"+
		"\t\t\t\t<action type=\"sendkeys\" by=\"css\" selector=\"var[User Name]\">tomsmith</action>\n"+
		"\t\t\t\t<action type=\"sendkeys\" by=\"css\" selector=\"var[Password]\">SuperSecretPassword!</action>\n"+
		"\t\t\t\t<action type=\"click\" by=\"css\" selector=\"var[Login Button]\"></action>\n"+
		"\t\t\t\t<action type=\"checkwindow\">step name</action>\n"+
		"\t\t\t</execute>\n"+
		"\t\t</test>\n"+
		"\t</batch>\n"+
		"</job>";
	}

}
