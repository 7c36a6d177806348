package sh.common;

/**
 * Identifiers shared by the whole server.
 */
public class SHIdentifiers
{
   private static int fClientInternalMarker = 0;

   /**
    * @return A new number for each client, starting at 1
    */
   public static synchronized int getNewClientInternalMarker()
   {
      // The increment and the read share one lock, so no two clients get the same number.
      fClientInternalMarker++;
      return fClientInternalMarker;
   }
}
