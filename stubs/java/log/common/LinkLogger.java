/*
 * Replacement for the maker's logging library, which cannot be had: only the members that the
 * speech server calls.
 */
package log.common;

/**
 * Logger that writes through a parent logger, naming its own class.
 */
public class LinkLogger implements CascadingLoggerInterface
{
   private CascadingLoggerInterface fParent;
   private String fOwner;

   public LinkLogger(CascadingLoggerInterface parent, Class<?> owner)
   {
      fParent = parent;
      fOwner = owner.getSimpleName();
   }

   public CascadingLoggerInterface clone(Class<?> owner)
   {
      return new LinkLogger(fParent, owner);
   }

   public void notify(String message)
   {
      fParent.notify(fOwner + ": " + message);
   }

   public void error(String message)
   {
      fParent.error(fOwner + ": " + message);
   }
}
