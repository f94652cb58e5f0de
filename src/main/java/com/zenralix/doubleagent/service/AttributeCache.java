package com.zenralix.doubleagent.service;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Styled attributes of other packages' themes, read once per package, theme and attribute set
 * (as the framework's own AttributeCache does for window styles).
 */
public class AttributeCache {
    private static AttributeCache sInstance;

    private final Context mContext;
    private final Map<String, SparseArray<Map<int[], Entry>>> mPackages = new HashMap<>();

    public static class Entry {
        public final Context context;
        public final TypedArray array;

        public Entry(Context context, TypedArray array) {
            this.context = context;
            this.array = array;
        }
    }

    private AttributeCache(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new AttributeCache(context);
        }
    }

    public static AttributeCache instance() {
        return sInstance;
    }

    /**
     * Null when the package can't be opened or its theme lacks the attributes.
     */
    public Entry get(String packageName, int resId, int[] styleable) {
        synchronized (this) {
            SparseArray<Map<int[], Entry>> themes = mPackages.get(packageName);
            if (themes == null) {
                themes = new SparseArray<>();
                mPackages.put(packageName, themes);
            }
            Map<int[], Entry> entries = themes.get(resId);
            if (entries == null) {
                entries = new HashMap<>();
                themes.put(resId, entries);
            }
            Entry entry = entries.get(styleable);
            if (entry != null) {
                return entry;
            }
            try {
                Context context = mContext.createPackageContext(packageName, 0);
                if (resId != 0) {
                    context.setTheme(resId);
                }
                entry = new Entry(context, context.obtainStyledAttributes(resId, styleable));
                entries.put(styleable, entry);
            } catch (Exception e) {
                return null;
            }
            return entry;
        }
    }
}
