/*
 * Replacement for the maker's logging library, which cannot be had: only the members that the
 * speech server calls.
 */
package log.common;

/**
 * Logger that keeps its text in memory until getMessages is called.
 */
public class BufferLogger implements CascadingLoggerInterface
{
   private String fOwner;
   private int fLogLevel;
   private StringBuffer fMessages = new StringBuffer();

   public BufferLogger(Class<?> owner, int logLevel)
   {
      fOwner = owner.getSimpleName();
      fLogLevel = logLevel;
   }

   public CascadingLoggerInterface clone(Class<?> owner)
   {
      return new LinkLogger(this, owner);
   }

   public void notify(String message)
   {
      if(fLogLevel >= 2)
      {
         fMessages.append("[" + fOwner + "] " + message + "\n");
      }
   }

   public void error(String message)
   {
      if(fLogLevel >= 1)
      {
         fMessages.append("[" + fOwner + "] ERROR " + message + "\n");
      }
   }

   /** @return The text collected so far */
   public String getMessages()
   {
      return fMessages.toString();
   }
}
