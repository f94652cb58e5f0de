/*
 * Common base for site entries: subclasses set the title and icon id; entries start visible and
 * unpinned.
 */
package com.zenralix.parallel.ui.browser;

public abstract class SiteEntry {
    protected int iconResId;
    protected String title;
    public boolean visible = true;
    public boolean pinned = false;

    public final String getTitle() {
        return this.title;
    }
}
