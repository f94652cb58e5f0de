/*
 * Value key identifying a notification by uid, package, id and tag, for use in hash-based
 * collections.
 */
package com.zenralix.doubleagent.service;

import android.text.TextUtils;

class DANotificationKey {
    public int uid;
    public String pkg;
    public int id;
    public String tag;
    
    public DANotificationKey(int uid, String pkg, int id, String tag) {
        this.uid = uid;
        this.pkg = pkg;
        this.id = id;
        this.tag = tag;
    }
    
    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null; the strings are compared with TextUtils.equals, so two
        // null packages or tags match.
        boolean equals = o instanceof DANotificationKey;
        if (equals) {
            DANotificationKey key = (DANotificationKey)o;
            equals = uid == key.uid && id == key.id
                    && TextUtils.equals(pkg, key.pkg) && TextUtils.equals(tag, key.tag);
        }
        return equals;
    }
    
    @Override
    public int hashCode() {
        // Sum of the fields, with null strings adding 0; e.g. uid 10, id 3 and null pkg and tag
        // give 13. Equal keys have equal fields, so their hashes agree.
        int hash = uid + id;
        if (pkg != null) {
            hash += pkg.hashCode();
        }
        if (tag != null) {
            hash += tag.hashCode();
        }
        return hash;
    }
}
