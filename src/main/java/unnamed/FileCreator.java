package unnamed;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Writes a text file at the given path in UTF-8, replacing any file already there.
 */
public class FileCreator extends PrintWriter {

	public FileCreator(String path) throws FileNotFoundException, UnsupportedEncodingException {
		super(path, "UTF-8");
	}
}
