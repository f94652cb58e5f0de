/*
 * Computes MD5 digests of byte arrays or files and formats them as uppercase hex. Any failure
 * yields null instead of an exception.
 */
package com.zenralix.parallel.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class Md5Utils
{
    private static final char HEX_DIGITS[];
    
    static
    {
        HEX_DIGITS = new char[]{
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F'};
    }
    
    public static String md5Hex(byte[] data)
    {
        String result = null;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            result = toHex(digest.digest());
            return result;
        }
        catch(Throwable exception)
        {
        
        }
        return result;
    }
    
    /**
     * Reads the file in 8192-byte chunks so it is never held in memory whole. Returns null when
     * the file cannot be opened or read.
     */
    public static String md5File(File file)
    {
        String result = null;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream fileInputStream = new FileInputStream(file);
            try
            {
                byte[] bytes = new byte[8192];
                int read;
                while((read = fileInputStream.read(bytes)) > 0)
                {
                    digest.update(bytes, 0, read);
                }
            }
            finally
            {
                // The stream is closed even when a read fails.
                fileInputStream.close();
            }
            result = toHex(digest.digest());
            return result;
        }
        catch(Throwable exception)
        {
        }
        return result;
    }
    
    /**
     * Each byte becomes two characters, so a 16-byte MD5 digest gives 32 characters.
     */
    private static String toHex(byte[] hash)
    {
        int size = hash.length;
        StringBuffer buffer = new StringBuffer(size * 2);
        for(int i = 0; i < size; i++)
        {
            byte b = hash[i];
            // The masks stop sign extension. For byte 0xA7 (-89), (b & 240) >> 4 is 10, giving
            // 'A', and b & 15 is 7, giving '7', so the pair is "A7".
            buffer.append(HEX_DIGITS[(b & 240) >> 4]).append(HEX_DIGITS[b & 15]);
        }
        return buffer.toString();
    }
}
