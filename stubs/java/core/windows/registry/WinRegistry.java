/*
 * Replacement for the maker's Windows registry library, which cannot be had: only the members
 * that the speech server calls.
 */
package core.windows.registry;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads values of the Windows registry through the system's `reg query` command.
 */
public class WinRegistry
{
   public static final int HKEY_CURRENT_USER = 0x80000001;
   public static final int HKEY_LOCAL_MACHINE = 0x80000002;

   /**
    * @param hkey Root key (HKEY_LOCAL_MACHINE or HKEY_CURRENT_USER)
    * @param key Key path below the root
    * @param valueName Value name; "" for the key's default value
    * @return The value, or null when the key or value is missing or there is no registry
    */
   public static String readString(int hkey, String key, String valueName)
   {
      try
      {
         String root = (hkey == HKEY_LOCAL_MACHINE) ? "HKLM" : "HKCU";
         String[] command = valueName.isEmpty() ? new String[] {"reg", "query", root + "\\" + key, "/ve"}
                                                : new String[] {"reg", "query", root + "\\" + key, "/v", valueName};
         Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
         BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
         String value = null;
         String line;
         while((line = reader.readLine()) != null)
         {
            // Value lines read "    <name>    REG_SZ    <data>"
            int typeIndex = line.indexOf("REG_SZ");
            if(typeIndex >= 0)
            {
               value = line.substring(typeIndex + "REG_SZ".length()).trim();
            }
         }
         process.waitFor();
         return value;
      }
      catch(Exception ex)
      {
         return null;
      }
   }
}
