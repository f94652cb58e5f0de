/*
 * Builds the list of share destinations for the share grid by reading display names and package
 * names from two parallel string array resources on the loader's background thread. Each entry
 * becomes two ShareTarget objects: one for the app as installed on the device (outer) and one for
 * its copy inside the parallel space (inner). Both share an icon picked by a substring of the
 * package name. ShareTarget also picks a share link per app and per side when it is built, and
 * ShareActivity fills in its resolveInfo later, when it resolves the share intent.
 */
package com.zenralix.parallel.ui.share;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.AbstractResultLoader;

import java.util.ArrayList;
import java.util.List;

public final class AppShareLoader extends AbstractResultLoader {
    /**
     * Indexed by iconResFor: 0 for WhatsApp, 1 for Facebook, 2 for Twitter, and 3 for Messenger
     * and every package that matches none of the others.
     */
    private static final int[] iconResIds = new int[]{
            R.drawable.ic_social_whatsapp,
            R.drawable.ic_social_facebook,
            R.drawable.ic_social_twitter,
            R.drawable.ic_social_messenger
    };

    public AppShareLoader(Context context) {
        super(context);
    }

    @Override
    public final Object loadInBackground() {
        List<ShareTarget> shareTargetList = new ArrayList<>();
        String[] names = getContext().getResources().getStringArray(R.array.app_share_names);
        String[] types = getContext().getResources().getStringArray(R.array.app_share_packages);
        // The loop runs to names.length, so the packages array must have at least as many entries.
        // Outer is added before inner, so four entries give eight grid items in outer/inner pairs.
        for (int i = 0; i < names.length; i++) {
            shareTargetList.add(new ShareTarget(names[i], iconResFor(types[i]), true/* outer*/, types[i]));
            shareTargetList.add(new ShareTarget(names[i], iconResFor(types[i]), false/* inner*/, types[i]));
        }
        return shareTargetList;
    }

    /**
     * Substrings are checked in order and the first match wins. A package matching none of them,
     * for example one containing "orca", falls through to index 3.
     */
    private static int iconResFor(String packageName) {
        if (packageName.contains("whatsapp")) {
            return iconResIds[0];
        } else if (packageName.contains("katana")) {
            return iconResIds[1];
        } else if (packageName.contains("twitter")) {
            return iconResIds[2];
        }
        return iconResIds[3];
    }


    public static final class ShareTarget {
        public String packageName;
        public String label;
        public boolean isOuter = false;
        private int iconRes;
        public String shareUrl;
        public ResolveInfo resolveInfo;

        public ShareTarget(String label, int iconRes, boolean isOuter, String packageName) {
            super();
            this.label = label;
            this.iconRes = iconRes;
            this.isOuter = isOuter;
            this.packageName = packageName;
            // The link depends on a package substring and on isOuter. A package matching none of
            // the four keeps the empty string, which ShareActivity later formats into the share
            // text.
            String shareUrl = "";
            if (packageName.contains("katana")) {
                shareUrl = isOuter ? "http://m.onelink.me/FACEBOOK_OUTER_LINK_ID" : "http://m.onelink.me/FACEBOOK_INNER_LINK_ID";
            } else if (packageName.contains("whatsapp")) {
                shareUrl = isOuter ? "http://m.onelink.me/WHATSAPP_OUTER_LINK_ID" : "http://m.onelink.me/WHATSAPP_INNER_LINK_ID";
            } else if (packageName.contains("twitter")) {
                shareUrl = isOuter ? "http://m.onelink.me/TWITTER_OUTER_LINK_ID" : "http://m.onelink.me/TWITTER_INNER_LINK_ID";
            } else if (packageName.contains("orca")) {
                shareUrl = isOuter ? "http://m.onelink.me/MESSENGER_OUTER_LINK_ID" : "http://m.onelink.me/MESSENGER_INNER_LINK_ID";
            }
            this.shareUrl = shareUrl;
        }

        public final void setIcon(ImageView view) {
            view.setImageResource(iconRes);
        }
    }
}
