/*
 * Lists four result states: passed, failed, new and missing.
 */
package unnamed;

public enum ResultStatus 
{
	PASSED,
	FAILED,
	NEW,
	MISSING
}
