/*
 * Background loader that builds the list of shortcut sites. loadInBackground requests a fresh list
 * from the server when the network is up and the on-disk cached response is absent or older than a
 * day, and writes status-1 responses back to that cache. It reads the cache when there is no
 * response or a status-0 response, and uses the built-in resource arrays when that still leaves no
 * sites. Titles listed in site_icon_found_text_array get the bundled drawable at the same position
 * in siteIcons.
 */
package com.zenralix.parallel.ui.browser;

import android.content.Context;

import com.zenralix.parallel.DeviceInfo2;
import com.zenralix.parallel.ProtocolException;
import com.zenralix.parallel.R;
import com.zenralix.parallel.WebSiteItem;
import com.zenralix.parallel.WebSiteRequest;
import com.zenralix.parallel.WebSiteResponse;
import com.zenralix.parallel.AdManager.AdPolicy;
import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class WebSiteProvider extends AbstractResultLoader {
    /**
     * Parallel to R.array.site_icon_found_text_array: the title at index i maps to siteIcons[i],
     * so both must keep one order and this array must be at least as long, or the lookups below
     * throw.
     */
    private static final int[] siteIcons = new int[]{R.drawable.ic_site_google, R.drawable.ic_site_youtube, R.drawable.ic_site_facebook, R.drawable.ic_site_twitter, R.drawable.ic_site_instagram, R.drawable.ic_site_wikipedia, R.drawable.ic_site_amazon,
            R.drawable.ic_site_ebay, R.drawable.ic_site_yahoo, R.drawable.ic_site_bing, R.drawable.ic_site_reddit, R.drawable.ic_site_linkedin, R.drawable.ic_site_netflix, R.drawable.ic_site_cnn, R.drawable.ic_site_bbc, R.drawable.ic_site_espn,
            R.drawable.ic_site_imdb, R.drawable.ic_site_pinterest, R.drawable.ic_site_tumblr, R.drawable.ic_site_quora, R.drawable.ic_site_booking, R.drawable.ic_site_tripadvisor, R.drawable.ic_site_gmail, R.drawable.ic_site_outlook, R.drawable.ic_site_dropbox,
            R.drawable.ic_site_weather};

    /**
     * Returns null when the cache file is missing, empty or cannot be parsed.
     */
    private WebSiteResponse loadCachedSites() {
        WebSiteResponse webSiteResponse = null;
        byte[] data = AdPolicy.readFile(getContext(), "browser_website_response_file.info");
        if (!AdPolicy.isEmpty(data)) {
            try {
                webSiteResponse = WebSiteResponse.parseFrom(data);
            } catch (ProtocolException e) {
                // an unreadable cache counts as no cache
            }
        }
        return webSiteResponse;
    }

    @Override
    public final Object loadInBackground() {
        WebSiteResponse response = null;
        boolean useCache;
        // When offline, no request is made and the cache read below supplies the sites.
        if (!DisplayUtils.isNetworkAvailable(getContext())) {
            useCache = true;
        } else {
            // A file time of 0 forces a request. Example: a file written two hours ago is
            // 7,200,000 ms old, under 86,400,000, so it is reused; at 25 hours a new request is
            // made.
            long modified = AdPolicy.getFileTime(getContext(), "browser_website_response_file.info");
            // a cached response younger than one day is reused
            useCache = modified != 0L && System.currentTimeMillis() - modified < 86400000L;
        }
        if (!useCache) {
            Context context = getContext();
            WebSiteRequest webSiteRequest = new WebSiteRequest();
            webSiteRequest.appInfo = AdPolicy.getAppInfo();
            DeviceInfo2 deviceInfo = AdPolicy.createDeviceInfo();
            Locale locale = context.getResources().getConfiguration().locale;
            // The request's language comes from the resource configuration, falling back to the
            // default locale.
            deviceInfo.language = (locale == null ? Locale.getDefault() : locale).getLanguage();
            webSiteRequest.deviceInfo = deviceInfo;
            response = AdPolicy.requestWebSites(getContext(), webSiteRequest);
            // Only status-1 responses overwrite the cache, so a failed request leaves the previous
            // cached file in place.
            if (response != null && response.status == 1) {
                Context cacheContext = getContext();
                if (response != null) {
                    byte[] data = WebSiteResponse.toByteArray(response);
                    if (!AdPolicy.isEmpty(data)) {
                        AdPolicy.writeFile(cacheContext, "browser_website_response_file.info", data);
                    }
                }
            }
        }
        // A null response here means the cache was chosen or the request failed. A response with
        // any status other than 0 or 1 is kept, yields no sites and so leads to the defaults.
        if (response == null || response.status == 0) {
            response = loadCachedSites();
        }
        List<BrowserContract$WebSiteData> arrayList = new ArrayList<>();
        if (response != null && response.status == 1) {
            WebSiteItem[] webSiteItemArr = response.sites;
            String[] stringArray = getContext().getResources().getStringArray(R.array.site_icon_found_text_array);
            if (webSiteItemArr != null && webSiteItemArr.length > 0) {
                for (WebSiteItem webSiteItem : webSiteItemArr) {
                    // Exact title match; unmatched items keep the icon id sent by the server.
                    int index = ViewUtils.indexOf(stringArray, webSiteItem.title);
                    if (index >= 0) {
                        arrayList.add(new BrowserContract$WebSiteData(siteIcons[index], webSiteItem.title, webSiteItem.url));
                    } else {
                        arrayList.add(new BrowserContract$WebSiteData(webSiteItem.iconResId, webSiteItem.title, webSiteItem.url));
                    }
                }
            }
        }
        return arrayList.size() == 0 ? loadDefaultSites() : arrayList;
    }

    public WebSiteProvider(Context context) {
        super(context);
    }

    /**
     * Pairs titles and URLs by index, stopping at the shorter array: 10 URLs and 8 titles give 8
     * entries. Titles without a bundled icon get id 0 and no URL, so bindIcon draws nothing for
     * them.
     */
    private List<BrowserContract$WebSiteData> loadDefaultSites() {
        List<BrowserContract$WebSiteData> arrayList = new ArrayList<>();
        String[] stringArray = getContext().getResources().getStringArray(R.array.site_url_array);
        String[] stringArray2 = getContext().getResources().getStringArray(R.array.site_found_text_array);
        String[] stringArray3 = getContext().getResources().getStringArray(R.array.site_icon_found_text_array);
        if (!(stringArray2 == null || stringArray == null)) {
            for (int i = 0; i < Math.min(stringArray2.length, stringArray.length); i++) {
                int index = ViewUtils.indexOf(stringArray3, stringArray2[i]);
                arrayList.add(new BrowserContract$WebSiteData(index >= 0 ? siteIcons[index] : 0, stringArray2[i], stringArray[i]));
            }
        }
        return arrayList;
    }
}
