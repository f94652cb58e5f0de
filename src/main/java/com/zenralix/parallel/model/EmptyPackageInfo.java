package com.zenralix.parallel.model;

import android.content.pm.PackageInfo;

import com.zenralix.parallel.ads.formats.NativeAd;

/**
 * A home-grid entry that is no installed app: a blank cell, the gift box, the browser, the control
 * center, the incognito-install entry or a native ad card. Each has a package name of its own that
 * no app can have, since the grid keys badges and clicks by package name.
 */
public class EmptyPackageInfo extends PackageInfo {

    EmptyPackageInfo(String placeholderName) {
        this.packageName = placeholderName;
    }

    public static final class BlankPackageInfo extends EmptyPackageInfo {
        public static final BlankPackageInfo instance = new BlankPackageInfo();

        private BlankPackageInfo() {
            super(":blank");
        }
    }

    public static final class GiftBoxPackageInfo extends EmptyPackageInfo {
        public static final GiftBoxPackageInfo instance = new GiftBoxPackageInfo();

        private GiftBoxPackageInfo() {
            super(":gift_box");
        }
    }

    public static final class BrowserPackageInfo extends EmptyPackageInfo {
        public static final BrowserPackageInfo instance = new BrowserPackageInfo();

        private BrowserPackageInfo() {
            super(":browser");
        }
    }

    public static final class ControlCenterPackageInfo extends EmptyPackageInfo {
        public static final ControlCenterPackageInfo instance = new ControlCenterPackageInfo();

        private ControlCenterPackageInfo() {
            super(":control_center");
        }
    }

    public static final class IncognitoInstallPackageInfo extends EmptyPackageInfo {
        public static final IncognitoInstallPackageInfo instance = new IncognitoInstallPackageInfo();

        private IncognitoInstallPackageInfo() {
            super(":incognito_install");
        }
    }

    public static final class NativeADCardPackageInfo extends EmptyPackageInfo {
        private final NativeAd nativeAd;

        public NativeADCardPackageInfo(NativeAd nativeAd) {
            super(":native_ad_card");
            this.nativeAd = nativeAd;
        }

        public NativeAd getNativeAd() {
            return this.nativeAd;
        }
    }
}
