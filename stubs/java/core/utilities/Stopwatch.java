/*
 * Replacement for the maker's utility library, which cannot be had: only the members that the
 * speech server calls.
 */
package core.utilities;

/**
 * Measures elapsed time between start and stop.
 */
public class Stopwatch
{
   private long fStartTime = 0;
   private long fStopTime = 0;

   public void start()
   {
      fStartTime = System.nanoTime();
      fStopTime = 0;
   }

   public void stop()
   {
      fStopTime = System.nanoTime();
   }

   /** @return The elapsed time in milliseconds, up to now while running */
   public String toString()
   {
      long stopTime = (fStopTime == 0) ? System.nanoTime() : fStopTime;
      return ((stopTime - fStartTime) / 1000000) + " ms";
   }
}
