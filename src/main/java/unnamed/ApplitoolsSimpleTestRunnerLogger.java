/*
 * Gives the program one shared logger, created on first request according to the static type,
 * which starts as Console. Subclasses supply log and can build each line from the prefix and
 * suffix hooks.
 */
package unnamed;

public abstract class ApplitoolsSimpleTestRunnerLogger {
    protected static ApplitoolsSimpleTestRunnerLogger applitoolsSimpleTestRunnerLogger = null;
    protected static LOG_TYPES type = LOG_TYPES.Console;
    public abstract void log(String msg);
      public static ApplitoolsSimpleTestRunnerLogger getInstance(){
          if(applitoolsSimpleTestRunnerLogger == null){
              switch (type){
                  case Console:
                      applitoolsSimpleTestRunnerLogger = new ConsoleApplitoolsSimpleTestRunnerLogger();
                      break;
                  default:
              }
          }
          return applitoolsSimpleTestRunnerLogger;
      }

    /**
     * Empty by default, so messages print as given.
     */
    protected String getPrefix(){
        return "";
    }

    /**
     * Every console message ends with a CR LF pair.
     */
    protected String getSuffix(){
        return "\r\n";
    }
}
