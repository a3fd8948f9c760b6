/*
 * Declares private counters for tests and steps, and for passed, failed, new and aborted tests.
 */
package unnamed;

public class ReportHandler 
{
	private int numberOfTetsts;
	private int numberOfSteps;
	private int numbeOfPassedTests;
	private int numberOfFailedTests;
	private int numberOfNewTests;
	private int numberOfAbortedTests;
}
