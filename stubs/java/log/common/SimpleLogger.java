/*
 * Replacement for the maker's logging library, which cannot be had: only the members that the
 * speech server calls.
 */
package log.common;

/**
 * Console logger writing to standard error, so that standard output stays free for a program's
 * own output and for the stdio protocol. Level 0 prints nothing, 1 only errors, 2 and above
 * everything.
 */
public class SimpleLogger implements CascadingLoggerInterface
{
   private String fOwner;
   private int fLogLevel;

   public SimpleLogger(Class<?> owner, int logLevel)
   {
      fOwner = owner.getSimpleName();
      fLogLevel = logLevel;
   }

   public CascadingLoggerInterface clone(Class<?> owner)
   {
      return new SimpleLogger(owner, fLogLevel);
   }

   public void notify(String message)
   {
      if(fLogLevel >= 2)
      {
         System.err.println("[" + fOwner + "] " + message);
      }
   }

   public void error(String message)
   {
      if(fLogLevel >= 1)
      {
         System.err.println("[" + fOwner + "] ERROR " + message);
      }
   }
}
