/*
 * Classifies and normalizes URL strings and pulls a web link out of a VIEW intent. isLinkOpen
 * accepts only intents with no explicit component whose package is unset or whose init package is
 * one of two listed names. It then asks getUrlFromIntent, which passes the intent data through
 * smartUrlFilter, and a non-empty result means the intent opens a link. The remaining helpers are
 * stateless prefix checks against fixed arrays and constants.
 */
package com.zenralix.doubleagent.client.hook.oem;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.zenralix.doubleagent.client.DAClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    /**
     * Matched case-insensitively against the start of a string by regionMatches.
     */
    private static final String[] WEBURL_SCHEME = new String[]{"file:", "ftp:", "market:", "about:", "wtai:", "data:"};
    private static final String[] HISTORY_BLACK_LIST = new String[]{"about:"};
    private static final String GOOGLE_PLAY_APP_STORE_URL_PREFIX = "https://play.google.com/store/apps";
    public static final Pattern ACCEPTED_URI_SCHEMA =
            Pattern.compile("(?i)((?:http|https):\\/\\/|(?:inline|data|about|javascript):)(.*)");

    public static boolean isSepcialWebUrlScheme(String str) {
        return regionMatches(str, WEBURL_SCHEME);
    }

    private static boolean regionMatches(String str, String[] strings) {
        boolean result = false;
        if (str == null) {
            return result;
        }
        for (String s : strings) {
            if (str.regionMatches(true, 0, s, 0, s.length())) {
                return true;
            }
        }
        return result;
    }

    public static String fixUrl(String inUrl) {
        String urlPrefix = "http://";
        String result = inUrl;
        if (inUrl != null && inUrl.trim().length() != 0) {
            if (inUrl.indexOf("://") != -1 || inUrl.startsWith("about:") || inUrl.startsWith("data:")) {
                return result;
            } else {
                return urlPrefix.concat(inUrl);
            }
        } else {
            return result;
        }
    }

    /**
     * Accepts "://" only when at least one character comes before it, so "://x" (index 0) fails
     * unless it also starts with a listed host prefix.
     */
    public static boolean isUrlStart(String str) {
        if (str == null || str.length() == 0
                || (str.indexOf("://") <= 0
                && !str.startsWith("www.")
                && !str.startsWith("3g.")
                && !str.startsWith("m.")
                && !str.startsWith("wap."))) {
            return false;
        }
        return true;
    }

    public static boolean isGooglePlayAppStoreUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith(GOOGLE_PLAY_APP_STORE_URL_PREFIX);
    }


    public static boolean isLinkOpen(ContentResolver contentResolver, Intent intent) {
        if (intent != null && intent.getComponent() == null
                && (intent.getPackage() == null
                || TextUtils.equals(DAClient.getInitPackage(), "jp.naver.line.android")
                || TextUtils.equals(DAClient.getInitPackage(), "jp.co.mixi.monsterstrike"))) {
            // A null or empty filtered URL, including an action other than VIEW or missing data,
            // means no link.
            String url = getUrlFromIntent(contentResolver, intent);
            return (url == null || url.isEmpty()) ? false : true;
        }
        return false;

    }

    public static String getUrlFromIntent(ContentResolver contentResolver, Intent intent) {
        if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                return smartUrlFilter(data.toString());
            }
        }
        return null;
    }

    private static String smartUrlFilter(String result) {
        String result2 = result.trim();
        boolean inUrl = result2.indexOf(' ') != -1;
        Matcher matcher = ACCEPTED_URI_SCHEMA.matcher(result2);
        if (matcher.matches()) {
            String scheme = matcher.group(1);
            String lcScheme = scheme.toLowerCase();
            // The string is rebuilt only when the scheme had uppercase letters; otherwise the
            // trimmed input is kept as is.
            if (!lcScheme.equals(scheme)) {
                result = lcScheme + matcher.group(2);
            } else {
                result = result2;
            }
            if (inUrl) {
                return result.replace(" ", "%20");
            }
            return result;
        }
        if (!inUrl && Patterns.WEB_URL.matcher(result).matches()) {
            return URLUtil.guessUrl(result2);
        }
        return null;
    }

    public static boolean isIgnoreHistory(String inputUrl) {
        return regionMatches(inputUrl, HISTORY_BLACK_LIST);
    }

    public static String getOriginalURL(String url) {
        url = fixUrl(url);
        if (url != null && url.trim().length() != 0) {
            url.toLowerCase();
        }
        return url;
    }

    /**
     * Case-sensitive and requires "//" after "market:", which is stricter than the "market:" entry
     * in WEBURL_SCHEME.
     */
    public static boolean isMarketSchemeUrl(String url) {
        return url != null && url.startsWith("market://");
    }
}
