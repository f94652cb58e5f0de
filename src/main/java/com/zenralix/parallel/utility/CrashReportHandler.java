/*
 * Uncaught-exception handler that saves the stack trace and the name of the top activity under
 * "last_error_report", then passes the crash on to the handler it wraps.
 * DisplayUtils.useFeatureFlagsStore() decides whether the text goes to FeatureFlags or to
 * ConfigPreferences.
 */
package com.zenralix.parallel.utility;

import com.zenralix.parallel.FeatureFlags;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler defaultHandler;
    
    public CrashReportHandler(Thread.UncaughtExceptionHandler original)
    {
        this.defaultHandler = original;
    }
    
    @Override
    public final void uncaughtException(Thread thread,Throwable ex)
    {
        try
        {
            Writer mStringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(mStringWriter));
            // Looking up the top activity may fail; that failure is dropped so the stack trace is
            // still saved.
            try
            {
                mStringWriter.append("running activity=" + ViewUtils.getTopActivityName());
            }
            catch(Exception itemException)
            {
            
            }
            if(DisplayUtils.useFeatureFlagsStore())
            {
                FeatureFlags.getInstance().putString("last_error_report",mStringWriter.toString());
            }
            else
            {
                ConfigPreferences.getInstance().putString2("last_error_report",mStringWriter.toString());
            }
        }
        finally
        {
            // Sits in finally so the wrapped handler runs even if saving the report throws; the
            // handler passed to the constructor must not be null.
            this.defaultHandler.uncaughtException(thread,ex);
        }
    }
}
