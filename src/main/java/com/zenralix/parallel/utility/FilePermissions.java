/*
 * Looks up android.os.FileUtils.setPermissions by reflection once, when the class loads, and
 * applies a fixed mode to a path through it. If the lookup fails the method reference stays null,
 * and every call then returns -1.
 */
package com.zenralix.parallel.utility;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public final class FilePermissions
{
    private static Method setPermissionsMethod;
    
    static
    {
        FilePermissions.setPermissionsMethod = null;
        try
        {
            Class<?> fileUtilClass = Class.forName("android.os.FileUtils");
            FilePermissions.setPermissionsMethod = fileUtilClass.getMethod("setPermissions",String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE);
            FilePermissions.setPermissionsMethod.setAccessible(true);
        }
        catch(Exception ignored)
        {
        
        }
        Pattern.compile("[\\w%+,./=_-]+");
    }
    
    /**
     * Returns whatever FileUtils.setPermissions returns, or -1 when the reflective call cannot be
     * made or throws.
     */
    public static int setPermissions(String path)
    {
        int result = -1;
        try
        {
            // mode 0775, owner and group left unchanged
            result = (Integer)setPermissionsMethod.invoke(null, path, 509, -1, -1);
        }
        catch(Exception ignored)
        {
        
        }
        return result;
    }
}
