package com.zenralix.parallel.utility;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.DeepLinkData;

public final class DeepLinkManager
{
    private boolean themeLink;
    
    private DeepLinkManager()
    {
        this.themeLink = false;
    }
    
    public static DeepLinkManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }
    
    /**
     * The first launch is detected when the stored "homepage_launch_count" is 0.
     */
    public static boolean isFirstLaunch()
    {
        return ConfigPreferences.getInstance().getIntWithDefault("homepage_launch_count") == 0;
    }
    
    public final void fetchDeepLink(Context context)
    {
        // Captured before the fetch starts so that the callback can measure how long the fetch
        // took.
        final long startTime = System.currentTimeMillis();
        final DeepLinkManager manager = this;
        DeepLinkData.fetch(context.getApplicationContext(),new DeepLinkData.FetchCallback()
                {
                    @Override
                    public final void onFetched(DeepLinkData link)
                    {
                        long targetTime = System.currentTimeMillis() - startTime;
                        manager.themeLink = DeepLinkManager.isThemeUri(link);
                        boolean hasLink = link != null;
                        String linkString = manager.themeLink?"theme":"common";
                        // Converts milliseconds to seconds before ViewUtils.round; for example,
                        // 1530 ms becomes 1.53f before rounding.
                        float inSecond = ViewUtils.round((float)targetTime / 1000);
                        if(hasLink)
                        {
                            String url = link.getUrl() != null?link.getUrl().toString():null;
                            String source = link.getSource() != null?link.getSource().toString():null;
                            // The target URI string is passed in the argument position after
                            // source.
                            String medium = link.getTargetUri() != null?link.getTargetUri().toString():null;
                            Analytics.trackDeepLinkFetch(linkString,inSecond,true,url,link.getCampaign(),link.getContent(),source,medium);
                        }
                        else
                        {
                            // A null link is tracked as a failed fetch with every link field null,
                            // but it still carries the label and the elapsed time.
                            Analytics.trackDeepLinkFetch(linkString,inSecond,false,null,null,null,null,null);
                        }
                    }
                });
    }
    
    public final boolean isThemeLink()
    {
        return this.themeLink;
    }
    
    /**
     * True only when the target URI has scheme "parallel" and host "theme". A null link, or any
     * exception such as one from a null target URI, gives false.
     */
    private static boolean isThemeUri(DeepLinkData link)
    {
        if(link != null)
        {
            try
            {
                Uri uri = link.getTargetUri();
                if(TextUtils.equals("theme",uri.getHost())&&TextUtils.equals("parallel",uri.getScheme()))
                {
                    return true;
                }
                return false;
            }
            catch(Exception itemException)
            {
                itemException.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Holder idiom: the JVM initializes this class on the first getInstance call, so the manager
     * is created lazily and only once.
     */
    static final class InstanceHolder
    {
        public static final DeepLinkManager INSTANCE;
        
        static
        {
            INSTANCE = new DeepLinkManager();
        }
    }
}
