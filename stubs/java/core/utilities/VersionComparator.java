/*
 * Replacement for the maker's utility library, which cannot be had: only the members that the
 * speech server calls.
 */
package core.utilities;

/**
 * Compares dotted version numbers part by part, numerically.
 */
public class VersionComparator
{
   /**
    * @return True when the second version is greater than the first; a null first version counts
    * as lower than any version.
    */
   public static boolean isSecondVersionGreater(String firstVersion, String secondVersion)
   {
      if(secondVersion == null)
      {
         return false;
      }
      if(firstVersion == null)
      {
         return true;
      }
      String[] first = firstVersion.trim().split("\\.");
      String[] second = secondVersion.trim().split("\\.");
      for(int n = 0; n < Math.max(first.length, second.length); n++)
      {
         int firstPart = (n < first.length) ? Integer.parseInt(first[n]) : 0;
         int secondPart = (n < second.length) ? Integer.parseInt(second[n]) : 0;
         if(firstPart != secondPart)
         {
            return secondPart > firstPart;
         }
      }
      return false;
   }
}
