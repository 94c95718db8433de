/*
 * Encodes a string with the given charset, choosing the call by platform level: below GINGERBREAD
 * it passes the charset name and returns null if that name is not supported, otherwise it passes
 * the Charset itself.
 */
package com.drameria.ad.util.file;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringCodingUtils
{
    public static byte[] getBytes(String src, Charset charSet)
    {
        byte[] bytes = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        {
            try
            {
                bytes = src.getBytes(charSet.name());
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            bytes = src.getBytes(charSet);
        }
        return bytes;
    }
}
