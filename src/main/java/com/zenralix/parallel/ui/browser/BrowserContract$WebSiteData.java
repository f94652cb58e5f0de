/*
 * Holds one shortcut site (its title, its URL and either a bundled drawable id or a remote icon
 * URL) so it can be passed through a Parcel and draw its own icon. The title, the icon id and the
 * visible and pinned flags come from SiteEntry. CREATOR and the Parcel constructor rebuild exactly
 * what writeToParcel writes.
 */
package com.zenralix.parallel.ui.browser;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.ViewUtils;

public class BrowserContract$WebSiteData extends SiteEntry implements Parcelable {
    public static final Parcelable.Creator<BrowserContract$WebSiteData> CREATOR = new Parcelable.Creator<BrowserContract$WebSiteData>() {
        @Override
        public final BrowserContract$WebSiteData createFromParcel(Parcel parcel) {
            return new BrowserContract$WebSiteData(parcel);
        }

        @Override
        public final BrowserContract$WebSiteData[] newArray(int i) {
            return new BrowserContract$WebSiteData[i];
        }
    };
    public String url;
    private String iconUrl;

    /**
     * Remote-icon form: iconResId stays 0, so bindIcon falls through to the URL.
     */
    public BrowserContract$WebSiteData(String str, String str2, String str3) {
        this.iconUrl = str;
        this.title = str2;
        this.url = str3;
    }

    /**
     * Bundled-icon form: iconUrl stays null.
     */
    public BrowserContract$WebSiteData(int i, String str, String str2) {
        this.iconResId = i;
        this.title = str;
        this.url = str2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The field order here must match the Parcel constructor below, or values land in the
        // wrong fields.
        parcel.writeString(this.iconUrl);
        parcel.writeString(this.title);
        parcel.writeString(this.url);
        parcel.writeInt(this.iconResId);
    }

    protected BrowserContract$WebSiteData(Parcel parcel) {
        this.iconUrl = parcel.readString();
        this.title = parcel.readString();
        this.url = parcel.readString();
        this.iconResId = parcel.readInt();
    }

    public final void bindIcon(ImageView imageView) {
        // A positive resource id wins over the URL; with id 0 and no URL the view is left
        // untouched.
        if (this.iconResId > 0) {
            imageView.setImageResource(this.iconResId);
        } else if (!TextUtils.isEmpty(this.iconUrl)) {
            ViewUtils.loadImage(imageView, this.iconUrl, R.drawable.ic_site_default, 0, 0);
        }
    }
}
