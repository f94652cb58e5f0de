/*
 * Builds one snapshot of app-side attributes and caches it in a process-wide singleton. The
 * snapshot covers channel, package, version, file and signature hashes, installer, and account
 * login states inside and outside the clone space. Every public getter goes through getCachedInfo,
 * which builds the snapshot when none exists or when needUpdate is true, then clears the flag.
 * refresh rebuilds at once. Building reads DAApp.getInstance(), so the application object must
 * exist before the first read. toJson serializes the cached snapshot with fastjson.
 */
package com.zenralix.parallel.model;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.FeatureManager;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DeviceUtils;

public class ClientInfo {
    /**
     * volatile so that the double-checked locking in get publishes a fully constructed instance to
     * threads that skip the lock.
     */
    private static volatile ClientInfo instance;

    private CachedInfo cachedInfo;
    /**
     * Set from outside to ask for a rebuild. It is read and cleared by getCachedInfo under the
     * instance lock, while setNeedUpdate and isNeedUpdate touch it without locking.
     */
    private boolean needUpdate = false;

    private ClientInfo() {
    }

    /**
     * The unlocked first check avoids locking on every call once the instance exists. The second
     * check inside the lock stops two threads that both saw null from creating two instances.
     */
    public static ClientInfo get() {
        if (instance == null) {
            synchronized (ClientInfo.class) {
                if (instance == null) {
                    instance = new ClientInfo();
                }
            }
        }
        return instance;
    }

    /**
     * synchronized on the instance, so concurrent getters share one build. The flag is cleared
     * only after the new snapshot is stored, so a failed build leaves it set for the next call.
     */
    private synchronized CachedInfo getCachedInfo() {
        if (cachedInfo == null || needUpdate) {
            cachedInfo = buildCachedInfo(DAApp.getInstance());
            needUpdate = false;
        }
        return cachedInfo;
    }

    /**
     * 暴露给外层强制刷新
     */
    public synchronized void refresh() {
        // Rebuilds even when the snapshot is current, but leaves needUpdate as it is. A pending
        // flag therefore still causes one more rebuild on the next read.
        cachedInfo = buildCachedInfo(DAApp.getInstance());
    }

    /**
     * 转为json
     */
    public String toJson() {
        // Builds the snapshot first if needed, so the first call pays for the package manager and
        // account queries.
        return getCachedInfo().toJson();
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getGpCountry() {
        return getCachedInfo().getGpCountry();
    }

    public String getFlags() {
        return getCachedInfo().getFlags();
    }

    /**
     * Each delegating getter calls getCachedInfo, so any of them can trigger a full rebuild when
     * needUpdate is set.
     */
    public String getChannel() {
        return getCachedInfo().getChannel();
    }

    public String getFileMD5() {
        return getCachedInfo().getFileMD5();
    }

    public String getPkgName() {
        return getCachedInfo().getPkgName();
    }

    public String getSignatureMD5() {
        return getCachedInfo().getSignatureMD5();
    }

    public int getVersionCode() {
        return getCachedInfo().getVersionCode();
    }

    public String getVersionName() {
        return getCachedInfo().getVersionName();
    }

    public boolean isLoginFB() {
        return getCachedInfo().isLoginFB();
    }

    public boolean isLoginGP() {
        return getCachedInfo().isLoginGP();
    }

    public boolean isLoginFBInPS() {
        return getCachedInfo().isLoginFBInPS();
    }

    public boolean isLoginGPInPS() {
        return getCachedInfo().isLoginGPInPS();
    }

    public boolean isDebug() {
        return getCachedInfo().isDebug();
    }

    public String getInstallerPackageName() {
        return getCachedInfo().getInstallerPackageName();
    }

    public String getPsGpCountry() {
        return getCachedInfo().getPsGpCountry();
    }

    public String getChannelNetwork() {
        return getCachedInfo().getChannelNetwork();
    }

    public String getChannelCampaign() {
        return getCachedInfo().getChannelCampaign();
    }

    public String getChannelAdGroup() {
        return getCachedInfo().getChannelAdGroup();
    }

    public int getUserGroupId() {
        return getCachedInfo().getUserGroupId();
    }

    /**
     * Holder for one snapshot. Only buildCachedInfo fills it, and the outer class replaces it
     * whole, so a caller holding an older instance keeps a consistent set of values.
     */
    class CachedInfo {

        private String gpCountry;
        private String channel;
        private String fileMD5;
        private String pkgName;
        private String signatureMD5;
        private int versionCode;
        private String versionName;
        private String flags;
        private boolean isLoginFB;
        private boolean isLoginGP;
        private boolean isLoginFBInPS;
        private boolean isLoginGPInPS;
        private boolean debug;
        private String installerPackageName;
        private String psGpCountry;
        private String channelNetwork; //来源渠道
        private String channelCampaign;
        private String channelAdGroup;
        private int userGroupId;

        private CachedInfo() {
        }

        public String getFlags() {
            return flags;
        }

        public void setFlags(String flags) {
            this.flags = flags;
        }

        public String getGpCountry() {
            return gpCountry;
        }

        public void setGpCountry(String gpCountry) {
            this.gpCountry = gpCountry;
        }

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public String getFileMD5() {
            return fileMD5;
        }

        public void setFileMD5(String fileMD5) {
            this.fileMD5 = fileMD5;
        }

        public String getPkgName() {
            return pkgName;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public String getSignatureMD5() {
            return signatureMD5;
        }

        public void setSignatureMD5(String signatureMD5) {
            this.signatureMD5 = signatureMD5;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public boolean isLoginFB() {
            return isLoginFB;
        }

        public void setLoginFB(boolean loginFB) {
            isLoginFB = loginFB;
        }

        public boolean isLoginGP() {
            return isLoginGP;
        }

        public void setLoginGP(boolean loginGP) {
            isLoginGP = loginGP;
        }

        public boolean isLoginFBInPS() {
            return isLoginFBInPS;
        }

        public void setLoginFBInPS(boolean loginFBInPS) {
            isLoginFBInPS = loginFBInPS;
        }

        public boolean isLoginGPInPS() {
            return isLoginGPInPS;
        }

        public void setLoginGPInPS(boolean loginGPInPS) {
            isLoginGPInPS = loginGPInPS;
        }

        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        public String getInstallerPackageName() {
            return installerPackageName;
        }

        public void setInstallerPackageName(String installerPackageName) {
            this.installerPackageName = installerPackageName;
        }

        public String getPsGpCountry() {
            return psGpCountry;
        }

        public void setPsGpCountry(String psGpCountry) {
            this.psGpCountry = psGpCountry;
        }

        public String getChannelNetwork() {
            return channelNetwork;
        }

        public void setChannelNetwork(String channelNetwork) {
            this.channelNetwork = channelNetwork;
        }

        public String getChannelCampaign() {
            return channelCampaign;
        }

        public void setChannelCampaign(String channelCampaign) {
            this.channelCampaign = channelCampaign;
        }

        public String getChannelAdGroup() {
            return channelAdGroup;
        }

        public void setChannelAdGroup(String channelAdGroup) {
            this.channelAdGroup = channelAdGroup;
        }

        public void setUserGroupId(int userGroupId) {
            this.userGroupId = userGroupId;
        }

        public int getUserGroupId() {
            return userGroupId;
        }

        @Override
        public String toString() {
            return "AdClientInfo{" +
                    "gpCountry='" + gpCountry + '\'' +
                    ", channel='" + channel + '\'' +
                    ", fileMD5='" + fileMD5 + '\'' +
                    ", pkgName='" + pkgName + '\'' +
                    ", signatureMD5='" + signatureMD5 + '\'' +
                    ", versionCode=" + versionCode +
                    ", versionName='" + versionName + '\'' +
                    ", isLoginFB=" + isLoginFB +
                    ", isLoginGP=" + isLoginGP +
                    ", isLoginFBInPS=" + isLoginFBInPS +
                    ", installerPackageName=" + installerPackageName +
                    ", psGpCountry=" + psGpCountry +
                    ", channelNetwork=" + channelNetwork +
                    ", channelCampaign=" + channelCampaign +
                    ", channelAdGroup=" + channelAdGroup +
                    ", userGroupId=" + userGroupId +
                    ", flags=" + flags +
                    '}';
        }

        public String toJson() {
            return JSON.toJSONString(this);
        }

    }

    /**
     * Fills the attributes one by one. Strings from preferences, the package manager and
     * DeviceUtils pass through checkNull, so they become "" rather than null. Channel, package
     * name, version and debug are fixed literals here, not read from the installed package.
     */
    private CachedInfo buildCachedInfo(Context context) {
        CachedInfo adClientInfo = new CachedInfo();

        // Both country fields start empty, and nothing later in this method fills them.
        adClientInfo.setGpCountry("");
        adClientInfo.setPsGpCountry("");
        // The user group id comes straight from FeatureManager with no default or range check.
        adClientInfo.setUserGroupId(FeatureManager.getUserDimen(context));
        adClientInfo.setChannel("P1");
        // The three ad-channel values are read from ConfigPreferences by key. A missing or empty
        // stored value becomes "".
        adClientInfo.setChannelNetwork(checkNull(ConfigPreferences.getInstance().getStringWithDefault("ad_channel_net_work")));
        adClientInfo.setChannelCampaign(checkNull(ConfigPreferences.getInstance().getStringWithDefault("ad_channel_campaign")));
        adClientInfo.setChannelAdGroup(checkNull(ConfigPreferences.getInstance().getStringWithDefault("ad_channel_ad_group")));
        adClientInfo.setPkgName("com.vapp.aide.intl");
        adClientInfo.setVersionCode(34);
        adClientInfo.setVersionName("3.1.7070");
        // ApplicationInfo.flags is a bit mask stored as its decimal text; for example, a mask of
        // 0x44 is saved as "68".
        adClientInfo.setFlags(String.valueOf(context.getApplicationInfo().flags));
        // getPackageInfo can throw NameNotFoundException. The catch lets the build continue, and
        // in that case fileMD5 stays null instead of becoming "".
        try {
            adClientInfo.setFileMD5(checkNull(DeviceUtils.getFileMd5(context.getPackageManager().getPackageInfo(context.getPackageName(), 0))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The signature hash is taken from DAApp.getInstance() rather than the context argument.
        // Both are the same object when the call comes from getCachedInfo or refresh.
        adClientInfo.setSignatureMD5(checkNull(DeviceUtils.getSignatureMd5(DAApp.getInstance())));

        // The package manager returns null when no installer is on record, and checkNull turns
        // that into "".
        adClientInfo.setInstallerPackageName(checkNull(context.getPackageManager().getInstallerPackageName(context.getPackageName())));

        // The result array follows the order of the account-type array: index 0 answers
        // "com.google" and index 1 "com.facebook.auth.login". Reordering one array means
        // reordering the setters too.
        boolean[] result = DeviceUtils.getLoginStates(context, new String[]{"com.google", "com.facebook.auth.login"});

        adClientInfo.setLoginGP(result[0]);
        adClientInfo.setLoginFB(result[1]);

        // Same two account types, checked inside the space of the clone user (getMdServerFlag()), with
        // the same index order.
        result = DeviceUtils.getLoginStatesInSpace(context, DAApp.getInstance().getMdServerFlag(), new String[]{"com.google", "com.facebook.auth.login"});
        adClientInfo.setLoginGPInPS(result[0]);
        adClientInfo.setLoginFBInPS(result[1]);

        adClientInfo.setDebug(false);

        return adClientInfo;
    }

    /**
     * Maps both null and "" to "", so every field set through it holds a non-null string.
     */
    private String checkNull(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }
}
