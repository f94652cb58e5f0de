// Import-only declaration of a binder interface whose Java already exists. As with a
// parcelable declaration, the build runs no file with this mark through aidl.
package com.zenralix.mdremote.common;

interface LockScreenNotificationListener {}
