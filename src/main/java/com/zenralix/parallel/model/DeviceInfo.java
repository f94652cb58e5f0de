/*
 * Builds one snapshot of device and environment attributes and caches it in a process-wide
 * singleton. The attributes include identifiers, locale, carrier, screen size, build fields,
 * timezone, location and VPN state, and the snapshot serializes to JSON under fixed @JSONField
 * names. Every getter goes through getCachedInfo, which builds on first use or after
 * setNeedUpdate(true). refresh rebuilds at once, and clean discards the snapshot so the next read
 * rebuilds. buildCachedInfo throws on the main looper's thread, so the first read, any read after
 * a flag or clean, and every refresh must run on a background thread.
 */
package com.zenralix.parallel.model;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.utility.DeviceUtils;
import com.zenralix.parallel.utility.ValuePair;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.Calendar;
import java.util.Locale;

public class DeviceInfo {
    /**
     * volatile so the double-checked locking in get publishes a fully constructed instance to
     * callers that skip the lock.
     */
    private static volatile DeviceInfo instance;

    /**
     * volatile so that a snapshot, fully built before assignment, is seen whole by threads reading
     * without the lock.
     */
    private volatile CachedInfo cachedInfo;
    /**
     * volatile because setNeedUpdate writes it without any lock, while getCachedInfo reads it both
     * outside and inside the lock.
     */
    private volatile boolean needUpdate = false;

    private DeviceInfo() {
    }

    /**
     * The same double-checked pattern: the unlocked check is the fast path, and the locked recheck
     * prevents a second instance.
     */
    public static DeviceInfo get() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    private void prefetch() {
        if (cachedInfo == null) {
            cachedInfo = getCachedInfo();
        }
    }

    /**
     * 转为json
     */
    public String toJson() {
        // Can return null, because CachedInfo.toJson returns null when fastjson throws.
        return getCachedInfo().toJson();
    }

    /**
     * Reads the volatile field once into a local, so the fast path returns the same object it
     * tested. Inside the lock on CachedInfo.class it rereads the field and the flag, because
     * another thread may already have rebuilt. For example, two threads both see null: the first
     * builds and stores, and the second then finds a snapshot and a cleared flag and returns
     * without building.
     */
    private CachedInfo getCachedInfo() {
        CachedInfo info = cachedInfo;
        if (info == null || needUpdate) {
            synchronized (CachedInfo.class) {
                info = cachedInfo;
                if (info == null || needUpdate) {
                    info = buildCachedInfo(DAApp.getInstance());
                    cachedInfo = info;
                    needUpdate = false;
                }
            }
        }
        return info;
    }

    /**
     * Builds outside the lock and assigns directly, so it neither waits on nor clears needUpdate.
     * It returns CachedInfo.toString(), which CachedInfo does not override, so the text is the
     * default class name and hash.
     */
    public String refresh() {
        CachedInfo info = buildCachedInfo(DAApp.getInstance());
        cachedInfo = info;
        return info.toString();
    }

    private boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Drops the snapshot without building a new one. The next getter rebuilds, and that getter
     * must then run off the UI thread.
     */
    public void clean() {
        if (cachedInfo != null) {
            cachedInfo = null;
        }
    }

    public String getMock() {
        return getCachedInfo().getMock();
    }

    public String getFbAid() {
        return getCachedInfo().getFbAid();
    }

    public String getBtMac() {
        return getCachedInfo().getBtMac();
    }

    public int getIsRTL() {
        return getCachedInfo().getIsRTL();
    }

    public String getVendor() {
        return getCachedInfo().getVendor();
    }

    public String getUserAgent() {
        return getCachedInfo().getUserAgent();
    }

    public int getTimezoneOffset() {
        return getCachedInfo().getTimezoneOffset();
    }

    public String getTimezoneId() {
        return getCachedInfo().getTimezoneId();
    }

    public int getSdkInt() {
        return getCachedInfo().getSdkInt();
    }

    public int getResolutionHeight() {
        return getCachedInfo().getResolutionHeight();
    }

    public int getResolutionWidth() {
        return getCachedInfo().getResolutionWidth();
    }

    public String getProduct() {
        return getCachedInfo().getProduct();
    }

    public String getOsVersion() {
        return getCachedInfo().getOsVersion();
    }

    public int getNetworkType() {
        return getCachedInfo().getNetworkType();
    }

    public String getNetworkCountry() {
        return getCachedInfo().getNetworkCountry();
    }

    public String getNetCarrier() {
        return getCachedInfo().getNetCarrier();
    }

    public String getModel() {
        return getCachedInfo().getModel();
    }

    public String getMac() {
        return getCachedInfo().getMac();
    }

    public String getLocalLanguage() {
        return getCachedInfo().getLocalLanguage();
    }

    public double getLongitude() {
        return getCachedInfo().getLongitude();
    }

    public double getLatitude() {
        return getCachedInfo().getLatitude();
    }

    public String getImei() {
        return getCachedInfo().getImei();
    }

    public String getFingerprint() {
        return getCachedInfo().getFingerprint();
    }

    public String getDeviceCountry() {
        return getCachedInfo().getDeviceCountry();
    }

    public String getConfigLanguage() {
        return getCachedInfo().getConfigLanguage();
    }

    public String getClientIP() {
        return getCachedInfo().getClientIP();
    }

    public String getAndroidId() {
        return getCachedInfo().getAndroidId();
    }

    public String getAndroidAdId() {
        return getCachedInfo().getAndroidAdId();
    }

    public boolean isVpnConnected() {
        return getCachedInfo().isVpnConnected();
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    /**
     * Only marks the snapshot as stale. The rebuild happens inside whichever getter is called
     * next, on that caller's thread.
     */
    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    class CachedInfo {

        @JSONField(name = "androidId")
        private String androidId;
        @JSONField(name = "androidAdId")
        private String androidAdId;
        @JSONField(name = "deviceCountry")
        private String deviceCountry;
        @JSONField(name = "configLanguage")
        private String configLanguage;
        @JSONField(name = "clientIP")
        private String clientIP;
        @JSONField(name = "networkCountry")
        private String networkCountry;
        @JSONField(name = "networkType")
        private int networkType;
        @JSONField(name = "netCarrier")
        private String netCarrier;
        @JSONField(name = "osVersion")
        private String osVersion;
        @JSONField(name = "resolutionHeight")
        private int resolutionHeight;
        @JSONField(name = "resolutionWidth")
        private int resolutionWidth;
        @JSONField(name = "sdkInt")
        private int sdkInt;
        @JSONField(name = "model")
        private String model;
        @JSONField(name = "product")
        private String product;
        @JSONField(name = "fingerprint")
        private String fingerprint;
        @JSONField(name = "mac")
        private String mac;
        @JSONField(name = "imei")
        private String imei;
        @JSONField(name = "longitude")
        private double longitude;
        @JSONField(name = "latitude")
        private double latitude;
        @JSONField(name = "localLanguage")
        private String localLanguage;
        @JSONField(name = "userAgent")
        private String userAgent;
        @JSONField(name = "timezoneId")
        private String timezoneId;
        @JSONField(name = "timezoneOffset")
        private int timezoneOffset;
        @JSONField(name = "vendor")
        private String vendor;
        @JSONField(name = "isRTL")
        private int isRTL;
        @JSONField(name = "btMac")
        private String btMac;
        @JSONField(name = "fbAid")
        private String fbAid;
        @JSONField(name = "mock")
        private String mock;
        @JSONField(name = "vpnConnected")
        private boolean vpnConnected;

        private CachedInfo() {
        }

        public String getMock() {
            return mock;
        }

        public void setMock(String mock) {
            this.mock = mock;
        }

        public String getFbAid() {
            return fbAid;
        }

        public void setFbAid(String fbAid) {
            this.fbAid = fbAid;
        }

        public String getBtMac() {
            return btMac;
        }

        public void setBtMac(String btMac) {
            this.btMac = btMac;
        }

        public int getIsRTL() {
            return isRTL;
        }

        public void setIsRTL(int isRTL) {
            this.isRTL = isRTL;
        }

        public String getVendor() {
            return vendor;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        public int getTimezoneOffset() {
            return timezoneOffset;
        }

        public void setTimezoneOffset(int timezoneOffset) {
            this.timezoneOffset = timezoneOffset;
        }

        public String getTimezoneId() {
            return timezoneId;
        }

        public void setTimezoneId(String timezoneId) {
            this.timezoneId = timezoneId;
        }

        public int getSdkInt() {
            return sdkInt;
        }

        public void setSdkInt(int sdkInt) {
            this.sdkInt = sdkInt;
        }

        public int getResolutionHeight() {
            return resolutionHeight;
        }

        public void setResolutionHeight(int resolutionHeight) {
            this.resolutionHeight = resolutionHeight;
        }

        public int getResolutionWidth() {
            return resolutionWidth;
        }

        public void setResolutionWidth(int resolutionWidth) {
            this.resolutionWidth = resolutionWidth;
        }

        public String getProduct() {
            return product;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public int getNetworkType() {
            return networkType;
        }

        public void setNetworkType(int networkType) {
            this.networkType = networkType;
        }

        public String getNetworkCountry() {
            return networkCountry;
        }

        public void setNetworkCountry(String networkCountry) {
            this.networkCountry = networkCountry;
        }

        public String getNetCarrier() {
            return netCarrier;
        }

        public void setNetCarrier(String netCarrier) {
            this.netCarrier = netCarrier;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getLocalLanguage() {
            return localLanguage;
        }

        public void setLocalLanguage(String localLanguage) {
            this.localLanguage = localLanguage;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public void setFingerprint(String fingerprint) {
            this.fingerprint = fingerprint;
        }

        public String getDeviceCountry() {
            return deviceCountry;
        }

        public void setDeviceCountry(String deviceCountry) {
            this.deviceCountry = deviceCountry;
        }

        public String getConfigLanguage() {
            return configLanguage;
        }

        public void setConfigLanguage(String configLanguage) {
            this.configLanguage = configLanguage;
        }

        public String getClientIP() {
            return clientIP;
        }

        public void setClientIP(String clientIP) {
            this.clientIP = clientIP;
        }

        public String getAndroidId() {
            return androidId;
        }

        public void setAndroidId(String androidId) {
            this.androidId = androidId;
        }

        public String getAndroidAdId() {
            return androidAdId;
        }

        public void setAndroidAdId(String androidAdId) {
            this.androidAdId = androidAdId;
        }

        /**
         * On any serialization exception the stack trace is printed and null is returned instead
         * of a string.
         */
        public String toJson() {
            String json = null;
            try {
                json = JSON.toJSONString(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        public boolean isVpnConnected() {
            return vpnConnected;
        }

        public void setVpnConnected(boolean vpnConnected) {
            this.vpnConnected = vpnConnected;
        }
    }

    /**
     * Maps both null and "" to "", so the fields set through it are never null.
     */
    private String checkNull(String value) {
        return (TextUtils.isEmpty(value) ? "" : value);
    }

    /**
     * The thread check comes before any query, so a call from the main thread fails with
     * RuntimeException before touching a system service. Each call makes a fresh CachedInfo and
     * does not touch the cached field; the callers store it.
     */
    private CachedInfo buildCachedInfo(Context ctx) {
        if (isUiThread()) {
            throw new RuntimeException("buildCachedInfo must be run on a non-ui thread");
        }
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        CachedInfo adDeviceInfo = new CachedInfo();
        // Each DeviceUtils string result is normalized by checkNull, so an identifier that cannot
        // be read is stored as "".
        adDeviceInfo.setAndroidAdId(checkNull(DeviceUtils.getAdvertisingId(ctx)));
        adDeviceInfo.setAndroidId(checkNull(DeviceUtils.getAndroidId(ctx)));
        adDeviceInfo.setClientIP(checkNull(DeviceUtils.getClientIp()));
        adDeviceInfo.setConfigLanguage(checkNull(DeviceUtils.getConfigLanguage(ctx)));
        // Without a TelephonyManager, carrier and network country stay null and networkType stays
        // 0. This differs from the checkNull-wrapped strings, which are at least "".
        if (telephonyManager != null) {
            adDeviceInfo.setNetCarrier(checkNull(telephonyManager.getNetworkOperatorName()));
            adDeviceInfo.setNetworkCountry(checkNull(telephonyManager.getNetworkCountryIso()));
            adDeviceInfo.setNetworkType(telephonyManager.getNetworkType());
        }
        adDeviceInfo.setDeviceCountry(checkNull(DeviceUtils.getDeviceCountry(ctx)));
        // Build constants are stored as they are, without checkNull.
        adDeviceInfo.setFingerprint(Build.FINGERPRINT);
        // IMEI is always recorded as "" whatever the device reports.
        adDeviceInfo.setImei("");
        // first must hold a Double latitude and second a Double longitude, or the casts throw
        // ClassCastException. When the pair is null, both coordinates keep their default 0.0.
        ValuePair locationInfo = DeviceUtils.getLocation(ctx);
        if (locationInfo != null) {
            adDeviceInfo.setLatitude((Double) locationInfo.first);
            adDeviceInfo.setLongitude((Double) locationInfo.second);
        }
        adDeviceInfo.setUserAgent(checkNull(DeviceUtils.getUserAgent(ctx)));
        // Uses the JVM default locale's language code, which can differ from the configuration
        // language read earlier.
        adDeviceInfo.setLocalLanguage(checkNull(Locale.getDefault().getLanguage()));
        adDeviceInfo.setMac(checkNull(DeviceUtils.getMacAddress("wlan0")));
        adDeviceInfo.setModel(Build.MODEL);
        adDeviceInfo.setOsVersion(Build.VERSION.RELEASE);
        adDeviceInfo.setProduct(Build.PRODUCT);
        // Height and width are in pixels from the resources' display metrics, for example 2340 by
        // 1080.
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        adDeviceInfo.setResolutionHeight(displayMetrics.heightPixels);
        adDeviceInfo.setResolutionWidth(displayMetrics.widthPixels);
        adDeviceInfo.setSdkInt(Build.VERSION.SDK_INT);
        // Both timezone values come from the default calendar's zone at build time; a later zone
        // change shows only after a rebuild.
        adDeviceInfo.setTimezoneId(checkNull(Calendar.getInstance().getTimeZone().getID()));
        // getRawOffset is milliseconds from UTC without daylight saving. A UTC+5:30 zone, for
        // example, gives 19800000 in every season.
        adDeviceInfo.setTimezoneOffset(Calendar.getInstance().getTimeZone().getRawOffset());
        adDeviceInfo.setUserAgent(checkNull(DeviceUtils.getUserAgent(ctx)));
        adDeviceInfo.setVendor(Build.MANUFACTURER);
        // Stored as an int flag: 1 when ViewUtils.isRtl returns true, otherwise 0.
        adDeviceInfo.setIsRTL(ViewUtils.isRtl(ctx) ? 1 : 0);
        adDeviceInfo.setBtMac(checkNull(DeviceUtils.getBluetoothMac(ctx)));
        adDeviceInfo.setFbAid(checkNull(DeviceUtils.getFacebookAttributionId(ctx)));
        // Unlike the string fields, the VPN state is a primitive and needs no null handling.
        adDeviceInfo.setVpnConnected(DeviceUtils.isVpnConnected());
        return adDeviceInfo;
    }
}
