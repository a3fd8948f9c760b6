/*
 * Lazily created, process-wide key/value store for variable definitions, shared by every caller of
 * getInstance. Each key can be written only once.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class DefinitionsHolder {

	public static DefinitionsHolder instance = null;
	
	private Map <String,String> variables;
	
	private DefinitionsHolder()
	{
		variables = new HashMap<String,String>();
	}
	
	public static DefinitionsHolder getInstance()
	{
		if(instance==null)
		{
			instance = new DefinitionsHolder();
		}
		return instance;
	}
	
	public boolean addVariable(String key,String value)
	{
		// Duplicates are reported by returning false instead of replacing the stored value.
		if(variables.containsKey(key))
		{
			return false;
		}
		variables.put(key, value);
		return true;
	}
	
	public String getVariableValue(String key)
	{
		// Returns null for a key that was never added.
		return variables.get(key);
	}
}
