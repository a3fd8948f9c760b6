/*
 * Writes a sample applitoolsConf.xml whose settings root holds only an apikey element, in the
 * shape EyesConfigurator reads.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ExampleApplitoolsConfFileCreator extends ExampleFileCreator{

	/**
	 * Placeholder used by the one-argument constructor.
	 */
	private String apiKey = "YOUR_API_KEY";
	
	public ExampleApplitoolsConfFileCreator(String path) throws FileNotFoundException, UnsupportedEncodingException {
		super(path,"applitoolsConf.xml");
		
		initialize();
	}
	
	public ExampleApplitoolsConfFileCreator(String path,String apiKey) throws FileNotFoundException, UnsupportedEncodingException {
		super(path,"applitoolsConf.xml");
		// This must be assigned before initialize, because the example text is built once from the
		// current key and inserted without escaping.
		this.apiKey = apiKey;
		initialize();
	}
	
	protected void initialize()
	{
		exampleText = new StringBuilder("<settings>\n")
				.append("\t<apikey>").append(apiKey).append("</apikey>\n")
				.append("</settings>")
				.toString();
	}
}
