/*
 * Declares adding a set of label strings to an object and reading them back.
 */
package unnamed;

import java.util.HashSet;

public interface Lableable {
	public void addLables(HashSet<String> lables);
	public HashSet<String> getLables();
}
