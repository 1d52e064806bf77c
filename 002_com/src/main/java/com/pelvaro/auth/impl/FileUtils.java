/*
 * Static file helpers that read a whole file into memory and delete a file. Neither throws:
 * failures are logged, and the read returns null. The private constructor keeps the class from
 * being instantiated.
 */
package com.pelvaro.auth.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils
{
    private FileUtils()
    {
    }

    /**
     * Returns the file's full contents, an empty array for an empty file, and null for a null path
     * or any failure opening or reading the file.
     */
    public static byte[] getFileBytes(String path)
    {
        if(path == null)
        {
            return null;
        }

        InputStream inputStream = null;
        ByteArrayOutputStream output = null;

        try
        {
            File file = new File(path);
            output = new ByteArrayOutputStream();

            inputStream = new FileInputStream(file);
            // Reads in 4096-byte chunks. Each loop writes only the bytesRead actually filled, so a
            // short final chunk, such as 100 bytes, adds no stale buffer data.
            final byte [] buffer = new byte[4096];

            int bytesRead;

            while((bytesRead = inputStream.read(buffer)) != -1)
            {
                output.write(buffer, 0, bytesRead);
            }

            // The finally block still runs after this return and closes both streams.
            return output.toByteArray();
        }
        catch(Exception e)
        {
            // Catches Exception broadly, so a missing file, a directory or a permission error all
            // end up here as a null result.
            Utils.amWarn("The file '%s' could not be read due to exception '%s'", path, e);
            return null;
        }
        finally
        {
            // Close failures are ignored, so cleanup never replaces the method's result.
            if(output != null)
            {
                try
                {
                    output.close();
                }
                catch(IOException e)
                {
                    //Ignore
                }
            }

            if(inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch(IOException e)
                {
                    //Ignore
                }
            }
        }
    }

    /**
     * Deletes the file at path and logs the outcome. A null path is a silent no-op, and neither a
     * missing file nor a failed delete throws.
     */
    public static void delete(String path)
    {
        if(path == null)
        {
            return;
        }

        try
        {
            File file = new File(path);

            // Resolved against the working directory only so the log messages show the full
            // location.
            final String absolutePath = file.getAbsolutePath();

            if(file.exists())
            {
                if(file.delete())
                {
                    Utils.amLog("Deleted the file '%s'", absolutePath);
                }
                else
                {
                    // File.delete reports failure by returning false rather than throwing, so this
                    // branch logs that case.
                    Utils.amWarn("The file '%s' could not be deleted!", absolutePath);
                }
            }
            else
            {
                Utils.amLog("File does not exist to delete: '%s'", absolutePath);
            }
        }
        catch(Exception e)
        {
            Utils.amWarn("The file '%s' could not be deleted due to exception: %s", path, e);
        }
    }
}
