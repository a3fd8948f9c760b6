/*
 * Lists two log kinds, Console and File.
 */
package unnamed;

public enum LOG_TYPES 
{
	Console, File
}
