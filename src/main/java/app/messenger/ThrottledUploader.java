/*
 * Deletes files through an UploadTarget only when a retry backoff says another attempt is due. A
 * success resets the backoff, and a failure records the attempt time.
 */
package app.messenger;

import java.io.File;
import java.util.List;

class ThrottledUploader implements FileListChecker
{
   private final RetryBackoff backoff;
   private final UploadTarget target;

   ThrottledUploader(UploadTarget target, RetryBackoff backoff)
   {
      this.target = target;
      this.backoff = backoff;
   }

   public static ThrottledUploader create(UploadTarget target)
   {
      // Default wiring of the backoff from the shown policy objects, with the constructor values
      // as given.
      return new ThrottledUploader(target, new RetryBackoff(new RetryPolicy2(new ThrottlePolicy(new ExponentialDelay(1000L, 8), 0.1D), new CountedBase(5))));
   }

   @Override
   public boolean deleteFiles(List<File> files)
   {
      // nanoTime is monotonic, so the backoff is measured against elapsed time and ignores
      // wall-clock changes.
      long now = System.nanoTime();
      if (backoff.isRetryDue(now))
      {
         if (target.deleteFiles(files))
         {
            backoff.reset();
            return true;
         }
         backoff.markAttempt(now);
      }
      // false covers both a skipped call during backoff and a failed delete.
      return false;
   }
}
