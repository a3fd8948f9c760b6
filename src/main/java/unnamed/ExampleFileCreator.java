/*
 * Base for sample-file writers. Subclass constructors set exampleText, and create writes it as one
 * line through FileCreator and then closes it.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public abstract class ExampleFileCreator extends FileCreator {

	protected String exampleText;
	
	public ExampleFileCreator(String directory, String name) throws FileNotFoundException, UnsupportedEncodingException {
		// The directory is concatenated with the name without a separator, so it needs a trailing
		// one.
		super(directory+name);
	}

	public void create()
	{
		println(exampleText);
		close();
	}
}
