/*
 * Reads a whole file into memory as a byte array.
 */
package com.allafen.app.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("ALL")
public class Utils {

    private static final Logger LOGGER = Logger.getLogger(Utils.class);

    /**
     * Copies the file into a growing buffer in chunks of up to the buffer's length and returns the
     * collected bytes; an empty file gives an empty array. On an IOException or OutOfMemoryError
     * it logs the error and returns null. Try-with-resources closes the input stream.
     */
    public static byte[] convertFileToByteArray(File f)
    {
        byte[] byteArray = null;
        try (InputStream inputStream = new FileInputStream(f))
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[2663];
            int bytesRead =0;

            while ((bytesRead = inputStream.read(b)) != -1)
            {
                bos.write(b, 0, bytesRead);
            }
            byteArray = bos.toByteArray();
            bos.close();
        }

        catch(IOException ex)
        {
            LOGGER.error(ex.getMessage(),ex);
        }

        catch(OutOfMemoryError ex)
        {
            LOGGER.error(ex.getMessage(),ex);
        }

        return byteArray;
    }

}
