/*
 * Makes DiskCache2 write gzip-compressed files by wrapping each file output stream in a
 * GZIPOutputStream. The constructor passes its arguments through unchanged.
 */
package app.messenger;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipDiskCache extends DiskCache2
{
    public GzipDiskCache(Context context, File baseDir, String dir, String prefix)
            throws IOException
    {
        super(context, baseDir, dir, prefix);
    }

    @Override
    public OutputStream openOutputStream(File f)
    {
        try
        {
            return new GZIPOutputStream(new FileOutputStream(f));
        }
        catch (Throwable undeclared)
        {
            // Any failure, including a checked FileNotFoundException or IOException, propagates as
            // the original Throwable rather than wrapped, so the override needs no throws clause.
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Erasure makes this cast unchecked at run time, so the Throwable is thrown as-is. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
