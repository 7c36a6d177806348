/*
 * Replacement for the maker's logging library, which cannot be had: only the members that the
 * speech server calls.
 */
package log.common;

/**
 * A logger that every class clones with its own class.
 */
public interface CascadingLoggerInterface
{
   /** @return A logger that writes through this one, naming the given class */
   public CascadingLoggerInterface clone(Class<?> owner);

   public void notify(String message);

   public void error(String message);
}
