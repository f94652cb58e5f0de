package com.zenralix.parallel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's bookmarks, newest first, kept in the browser process's own preferences as a JSON
 * list of {title, url}. A url is stored once; adding it again moves it to the front.
 */
public final class BookmarkManager {
    private static BookmarkManager instance;
    private final SharedPreferences preferences;

    private BookmarkManager(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences("browser_bookmarks", Context.MODE_PRIVATE);
    }

    public static synchronized BookmarkManager getInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkManager(context);
        }
        return instance;
    }

    public synchronized void addBookmark(String title, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        JSONArray bookmarks = read();
        for (int i = bookmarks.size() - 1; i >= 0; i--) {
            if (url.equals(bookmarks.getJSONObject(i).getString("url"))) {
                bookmarks.remove(i);
            }
        }
        JSONObject bookmark = new JSONObject();
        bookmark.put("title", TextUtils.isEmpty(title) ? url : title);
        bookmark.put("url", url);
        bookmarks.add(0, bookmark);
        preferences.edit().putString("bookmarks", bookmarks.toJSONString()).apply();
    }

    /**
     * Each entry is {title, url}.
     */
    public synchronized List<String[]> getBookmarks() {
        JSONArray bookmarks = read();
        List<String[]> result = new ArrayList<>(bookmarks.size());
        for (int i = 0; i < bookmarks.size(); i++) {
            JSONObject bookmark = bookmarks.getJSONObject(i);
            result.add(new String[]{bookmark.getString("title"), bookmark.getString("url")});
        }
        return result;
    }

    private JSONArray read() {
        String stored = preferences.getString("bookmarks", null);
        JSONArray bookmarks = TextUtils.isEmpty(stored) ? null : JSON.parseArray(stored);
        return bookmarks == null ? new JSONArray() : bookmarks;
    }
}
