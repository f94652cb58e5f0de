package com.zenralix.doubleagent.client.hook.oem;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.service.proxy.ContentProviderProxy;

import java.util.ArrayList;

/**
 * Makes what a clone hands to an app outside the space usable there: content Uris of the clone's
 * own providers, which exist only inside the space, are wrapped into the host's provider proxy.
 */
public class AppIntentAdapater {

    /**
     * The proxy Uri for a content Uri served by a provider of a package in the space; any other
     * Uri is returned as given.
     */
    public static Uri createContentProviderProxy(int vuid, Context context, Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || uri.getAuthority() == null) {
            return uri;
        }
        ProviderInfo info = LocalPackageService.getInstance().resolvePluginContentProvider(uri.getAuthority(), 0);
        if (info == null) {
            return uri;
        }
        return ContentProviderProxy.getWrappedUri(vuid, uri.getAuthority(), uri);
    }

    /**
     * Wraps the intent's data, clip items and stream extras, as one Uri or a list of them.
     */
    public static void createContentProviderProxyIntent(int vuid, Context context, Intent intent) {
        if (intent.getData() != null) {
            intent.setDataAndType(createContentProviderProxy(vuid, context, intent.getData()), intent.getType());
        }
        ClipData clip = intent.getClipData();
        if (clip != null) {
            ClipData wrapped = null;
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                item = new ClipData.Item(item.getText(), item.getIntent(), createContentProviderProxy(vuid, context, item.getUri()));
                if (wrapped == null) {
                    wrapped = new ClipData(clip.getDescription(), item);
                } else {
                    wrapped.addItem(item);
                }
            }
            intent.setClipData(wrapped);
        }
        try {
            Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream instanceof Uri) {
                intent.putExtra(Intent.EXTRA_STREAM, createContentProviderProxy(vuid, context, (Uri) stream));
            } else {
                ArrayList<Parcelable> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) {
                    for (int i = 0; i < streams.size(); i++) {
                        if (streams.get(i) instanceof Uri) {
                            streams.set(i, createContentProviderProxy(vuid, context, (Uri) streams.get(i)));
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // extras of a class this process can't load are left as they are
        }
    }

    /**
     * An outer app may read the Uris the intent carries.
     */
    public static void updateOuterAppIntentParams(String packageName, Intent intent) {
        if (intent.getData() != null || intent.getClipData() != null || intent.hasExtra(Intent.EXTRA_STREAM)) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
