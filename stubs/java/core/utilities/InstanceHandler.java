/*
 * Replacement for the maker's utility library, which cannot be had: only the members that the
 * speech server calls.
 */
package core.utilities;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Single-instance check through a file lock held for the life of the process.
 */
public class InstanceHandler
{
   private static FileLock fLock; //Kept so the lock is not released by garbage collection

   /** @return False when another process holds the lock on that file */
   public static boolean lockInstance(String lockFilePath)
   {
      try
      {
         FileLock lock = new RandomAccessFile(lockFilePath, "rw").getChannel().tryLock();
         if(lock == null)
         {
            return false;
         }
         fLock = lock;
         return true;
      }
      catch(Exception ex)
      {
         return false;
      }
   }
}
