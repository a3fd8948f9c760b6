/*
 * Prints each log message to standard output, wrapped in the base class's prefix and suffix.
 */
package unnamed;

public class ConsoleApplitoolsSimpleTestRunnerLogger extends ApplitoolsSimpleTestRunnerLogger {
    public ConsoleApplitoolsSimpleTestRunnerLogger() {
        type = LOG_TYPES.Console;
    }

    @Override
    public void log(String msg) {
        System.out.print(getPrefix() + msg + getSuffix());
    }
}
