/*
 * Mutable holder for one app row's icon, label, package name, size and checked flag.
 */
package com.zenralix.parallel.ui.manager;

import android.graphics.drawable.Drawable;

public class AppEntry {
    public boolean checked;
    public Drawable icon;
    public CharSequence label;
    public String packageName;
    public long size;
}
