package com.zenralix.doubleagent.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.config.LBEUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;

/**
 * A virtual (clone) user and the device identity its apps see: IMEI, Android id, Wi-Fi MAC and
 * Bluetooth addresses and SIM serial of their own, each unlike the device's and the other users'
 * (DAPackageManager.DeviceSet), and an advertising id. The same parcel form crosses to virtual
 * processes and is stored in DAPackageManager's packages file.
 */
public class DAUser implements Parcelable {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IMEI = 0;
    private static final int ANDROID_ID = 1;
    private static final int MAC = 2;
    private static final int BLUETOOTH = 3;
    private static final int SIM_SERIAL = 4;

    public int uid;
    public String imei;
    public String androidId;
    public String macAddress;
    public String bluetoothAddress;
    public String simSerialNumber;
    public String adid;
    public boolean limitAdTracking;
    public boolean gmsSetupCompleted;

    public static final Creator<DAUser> CREATOR = new Creator<DAUser>() {
        @Override
        public DAUser createFromParcel(Parcel in) {
            return new DAUser(in);
        }

        @Override
        public DAUser[] newArray(int size) {
            return new DAUser[size];
        }
    };

    public DAUser() {
    }

    protected DAUser(Parcel in) {
        uid = in.readInt();
        imei = in.readString();
        androidId = in.readString();
        macAddress = in.readString();
        bluetoothAddress = in.readString();
        simSerialNumber = in.readString();
        adid = in.readString();
        limitAdTracking = in.readByte() != 0;
        gmsSetupCompleted = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(imei);
        dest.writeString(androidId);
        dest.writeString(macAddress);
        dest.writeString(bluetoothAddress);
        dest.writeString(simSerialNumber);
        dest.writeString(adid);
        dest.writeByte((byte) (limitAdTracking ? 1 : 0));
        dest.writeByte((byte) (gmsSetupCompleted ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void copy(DAUser other) {
        uid = other.uid;
        imei = other.imei;
        androidId = other.androidId;
        macAddress = other.macAddress;
        bluetoothAddress = other.bluetoothAddress;
        simSerialNumber = other.simSerialNumber;
        adid = other.adid;
        limitAdTracking = other.limitAdTracking;
        gmsSetupCompleted = other.gmsSetupCompleted;
    }

    /**
     * A user record of the packages file. A version 1 file (deviceSet given) kept no identifiers,
     * so the user gets them here.
     */
    public static DAUser readUser(Parcel in, int version, DAPackageManager.DeviceSet deviceSet) {
        DAUser user = new DAUser(in);
        if (deviceSet != null) {
            update1_2(user, deviceSet);
        }
        return user;
    }

    /**
     * Gives the user each device identifier it lacks, unlike those in deviceSet, which then holds
     * them too.
     */
    public static void update1_2(DAUser user, DAPackageManager.DeviceSet deviceSet) {
        if (user.imei == null) {
            user.imei = unique(deviceSet.imeiSet, IMEI);
        }
        if (user.androidId == null) {
            user.androidId = unique(deviceSet.androidIdSet, ANDROID_ID);
        }
        if (user.macAddress == null) {
            user.macAddress = unique(deviceSet.macAdressSet, MAC);
        }
        if (user.bluetoothAddress == null) {
            user.bluetoothAddress = unique(deviceSet.bluethAdressSet, BLUETOOTH);
        }
        if (user.simSerialNumber == null) {
            user.simSerialNumber = unique(deviceSet.simSerialNumberSet, SIM_SERIAL);
        }
    }

    /**
     * Gives the user an advertising id of its own when it has none.
     */
    public static void updateB_C(DAUser user) {
        if (user.adid == null) {
            user.adid = LBEUtils.createAdId();
        }
    }

    /**
     * The Wi-Fi MAC address that the user's apps read, kept in the file "mac_address" of the
     * user's data root.
     */
    public static void writeUserMacAddress(int uid, String macAddress) {
        if (macAddress == null) {
            return;
        }
        File file = new File(LocalPackageService.getInternalStorageRootDataPath(uid), "mac_address");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write((macAddress + "\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String unique(Set<String> taken, int kind) {
        String value;
        do {
            value = generate(kind);
        } while (taken.contains(value));
        taken.add(value);
        return value;
    }

    private static String generate(int kind) {
        switch (kind) {
            case IMEI:
                return withLuhnDigit("35" + digits(12));
            case ANDROID_ID:
                return String.format(Locale.ENGLISH, "%016x", RANDOM.nextLong());
            case MAC:
                // A unicast address marked as locally administered.
                return address(0x02, "%02x");
            case BLUETOOTH:
                return address(RANDOM.nextInt(256) & 0xfc, "%02X");
            default:
                return withLuhnDigit("89" + digits(17));
        }
    }

    private static String digits(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    private static String address(int first, String format) {
        StringBuilder builder = new StringBuilder(String.format(Locale.ENGLISH, format, first));
        for (int i = 0; i < 5; i++) {
            builder.append(':').append(String.format(Locale.ENGLISH, format, RANDOM.nextInt(256)));
        }
        return builder.toString();
    }

    /**
     * IMEIs and SIM serials (ICCIDs) end in the Luhn check digit of the digits before it.
     */
    private static String withLuhnDigit(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 0) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return digits + (10 - sum % 10) % 10;
    }
}
