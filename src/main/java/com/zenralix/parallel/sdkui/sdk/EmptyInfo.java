/*
 * A PackageInfo subclass that adds no members, so its instances can be told apart from plain
 * PackageInfo by type.
 */
package com.zenralix.parallel.sdkui.sdk;

import android.content.pm.PackageInfo;

public class EmptyInfo extends PackageInfo {
}
