/*
 * Talks to the virtual-space app through content provider calls on a fixed authority: listing the
 * packages installed in it, installing one and deleting one. Each call catches any Throwable,
 * prints it and carries on, so callers never see an exception.
 */
package com.zenralix.parallel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class VirtualPackageClient {
    private final Context context;
    private final Uri authorityUri = Uri.parse("content://com.vapp.aide.intl.sdk");
    private final ContentResolver resolver;

    public VirtualPackageClient(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    public final List<PackageInfo> getInstalledPackages() {
        try {
            // The provider returns PackageInfo parcelables under extra_packages; the class loader
            // is set before reading them back.
            Bundle bundle = this.resolver.call(this.authorityUri, "get_installed_virtual_packages", null, null);
            bundle.setClassLoader(this.context.getClassLoader());
            ArrayList parcelableArrayList = bundle.getParcelableArrayList("extra_packages");
            List arrayList = new ArrayList(parcelableArrayList.size());
            Iterator it = parcelableArrayList.iterator();
            while (it.hasNext()) {
                arrayList.add((PackageInfo) ((Parcelable) it.next()));
            }
            // A fresh mutable list on success; on any error, including a null bundle or a missing
            // key, an immutable empty list instead.
            return arrayList;
        } catch (Throwable th) {
            th.printStackTrace();
            return Collections.emptyList();
        }
    }

    public final void installPackage(String packageName) {
        try {
            // The package name travels as the call's arg string, with no extras.
            this.resolver.call(this.authorityUri, "install_virtual_packages", packageName, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void deletePackage(String packageName) {
        try {
            this.resolver.call(this.authorityUri, "delete_package", packageName, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
