package com.zenralix.doubleagent.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenralix.doubleagent.client.DACapabilities;
import com.zenralix.doubleagent.service.account.IDAAccountManager;
import com.zenralix.doubleagent.service.location.IDALocationService;
import com.zenralix.doubleagent.service.plugin.PluginConfig;
import com.zenralix.doubleagent.service.plugin.ThemeConfig;

public class DAClientConfig implements Parcelable{

    public int vuid;
    public int vpid;
    public int remoteUid;

    public String processName;
    public String hostedPackage;
    public String corePackage;
    public String initPackage;
    public IDAActivityManager daActivityManager;
    public IDAPackageManager daPackageManager;
    public IDAAccountManager daAccountManager;
    public IDAContentService daContentService;
    public IDAServiceManager daServiceManager;
    public IDALocationService daLocationService;
    public DAUser daUser;

    public DACapabilities capabilities;

    @Deprecated
    public boolean gmsSupported = true;
    public ThemeConfig theme;
    public PluginConfig[] plugins;
    public boolean gmsEnabled = true;
    public IBinder appOpsManager = null;

    public DAClientConfig() {
    }

    protected DAClientConfig(Parcel in) {
        vuid = in.readInt();
        vpid = in.readInt();
        remoteUid = in.readInt();
        processName = in.readString();
        hostedPackage = in.readString();
        corePackage = in.readString();
        initPackage = in.readString();
        if (in.readInt()!=0) {
            daActivityManager = IDAActivityManager.Stub.asInterface(in.readStrongBinder());
        }
        if (in.readInt()!=0) {
            daPackageManager = IDAPackageManager.Stub.asInterface(in.readStrongBinder());
        }
        if (in.readInt()!=0) {
            daAccountManager = IDAAccountManager.Stub.asInterface(in.readStrongBinder());
        }
        if (in.readInt()!=0) {
            daContentService = IDAContentService.Stub.asInterface(in.readStrongBinder());
        }
        if (in.readInt()!=0) {
            daServiceManager = IDAServiceManager.Stub.asInterface(in.readStrongBinder());
        }
        if (in.readInt()!=0) {
            daLocationService = IDALocationService.Stub.asInterface(in.readStrongBinder());
        }
        if (in.readInt()!=0) {
            daUser = DAUser.CREATOR.createFromParcel(in);
        }
        if (in.readInt()!=0) {
            capabilities = DACapabilities.CREATOR.createFromParcel(in);
        }
        gmsSupported = in.readByte() == 1;
        if (in.readInt()!=0) {
            theme = ThemeConfig.CREATOR.createFromParcel(in);
        }
        int pluginCount = in.readInt();
        if (pluginCount > 0) {
            plugins = new PluginConfig[pluginCount];
            for (int i = 0; i < pluginCount; i++) {
                plugins[i] = PluginConfig.CREATOR.createFromParcel(in);
            }
        }
        gmsEnabled = in.readByte() == 1;
        appOpsManager=in.readStrongBinder();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vuid);
        dest.writeInt(vpid);
        dest.writeInt(remoteUid);
        dest.writeString(processName);
        dest.writeString(hostedPackage);
        dest.writeString(corePackage);
        dest.writeString(initPackage);
        if (daActivityManager!=null) {
            dest.writeInt(1);
            dest.writeStrongBinder(daActivityManager.asBinder());
        }else {
            dest.writeInt(0);
        }
        if (daPackageManager!=null) {
            dest.writeInt(1);
            dest.writeStrongBinder(daPackageManager.asBinder());
        }else {
            dest.writeInt(0);
        }
        if (daAccountManager!=null) {
            dest.writeInt(1);
            dest.writeStrongBinder(daAccountManager.asBinder());
        }else {
            dest.writeInt(0);
        }
        if (daContentService!=null) {
            dest.writeInt(1);
            dest.writeStrongBinder(daContentService.asBinder());
        }else {
            dest.writeInt(0);
        }
        if (daServiceManager!=null) {
            dest.writeInt(1);
            dest.writeStrongBinder(daServiceManager.asBinder());
        }else {
            dest.writeInt(0);
        }
        if (daLocationService !=null) {
            dest.writeInt(1);
            dest.writeStrongBinder(daLocationService.asBinder());
        }else {
            dest.writeInt(0);
        }
        if (daUser!=null) {
            dest.writeInt(1);
            daUser.writeToParcel(dest, flags);
        }else {
            dest.writeInt(0);
        }
        if (capabilities!=null) {
            dest.writeInt(1);
            capabilities.writeToParcel(dest, flags);
        }else{
            dest.writeInt(0);
        }
        dest.writeByte((byte) (gmsSupported ? 1 : 0));
        if (theme!=null) {
            dest.writeInt(1);
            theme.writeToParcel(dest, flags);
        }else {
            dest.writeInt(0);
        }
        if (plugins != null && plugins.length > 0) {
            dest.writeInt(plugins.length);
            for (int i = 0; i < plugins.length; i++) {
                plugins[i].writeToParcel(dest, flags);
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeByte((byte) (gmsEnabled ? 1 : 0));
        dest.writeStrongBinder(appOpsManager);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DAClientConfig> CREATOR = new Creator<DAClientConfig>() {
        @Override
        public DAClientConfig createFromParcel(Parcel in) {
            return new DAClientConfig(in);
        }

        @Override
        public DAClientConfig[] newArray(int size) {
            return new DAClientConfig[size];
        }
    };
}
