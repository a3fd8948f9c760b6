/*
 * Writes a sample definitions.xml whose var elements map readable names to CSS selectors, in the
 * format DefinitionsExtractor loads.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ExampleDefinitionsFileCreator extends ExampleFileCreator{

	public ExampleDefinitionsFileCreator(String path) throws FileNotFoundException, UnsupportedEncodingException 
	{
		super(path,"definitions.xml");
		
		initialize();
	}

	protected void initialize() 
	{
		exampleText =
		"<definitions>\n" +
		"\t<var key=\"User Name\">#username</var>\n"+
		"\t<var key=\"Password\">#password</var>\n"+
		"\t<var key=\"Login Button\">#login > button > i</var>\n"+
		"</definitions>";
	}

}
