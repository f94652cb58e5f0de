/*
 * Holds one account of a virtual user (vuid): name, type, password, previous name, auth tokens,
 * string extras and, on Android O and later, a per-package visibility map. writeToParcel always
 * writes the current layout, which is version 2. The Parcel constructor reads that same layout,
 * while readAccount also accepts version 1 and then runs upgrade steps to bring the record up to
 * version 2. Field order must stay identical across writeToParcel, the Parcel constructor,
 * readVersion1 and readVersion2.
 */
package com.zenralix.doubleagent.service.account;

import android.accounts.Account;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class DAAccount implements Parcelable {

    public int vuid;
    public String name;
    public String type;
    public String password;
    public long lastAuthenticated;
    public String previousName;

    public Map<String, String> authTokens;
    public Map<String, String> extras;
    /**
     * Stays null below Android O; every read and write of it is guarded by the same SDK check.
     */
    public Map<String, Integer> packageVisibility;

    public DAAccount(int vuid, Account account) {
        this.vuid = vuid;
        this.name = account.name;
        this.type = account.type;
        authTokens = new HashMap<>();
        extras = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageVisibility = new HashMap<>();
        }
    }

    /**
     * Reads exactly the layout writeToParcel writes; the visibility block is present only on O and
     * later, so a parcel must be read at the same side of that SDK check it was written at.
     */
    protected DAAccount(Parcel in) {
        vuid = in.readInt();
        name = in.readString();
        type = in.readString();
        password = in.readString();
        previousName = in.readString();
        authTokens = new HashMap<>();
        int authTokenSize = in.readInt();
        for (int i = 0;i<authTokenSize;i++){
            authTokens.put(in.readString(),in.readString());
        }
        lastAuthenticated = in.readLong();
        extras = new HashMap<>();
        int extrasSize = in.readInt();
        for (int i = 0;i<extrasSize;i++){
            extras.put(in.readString(),in.readString());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageVisibility = new HashMap<>();
            int packageVisibilitySize = in.readInt();
            for (int i=0;i<packageVisibilitySize;i++){
                packageVisibility.put(in.readString(),in.readInt());
            }
        }
    }

    /**
     * Only used by readVersion1, which fills every field itself.
     */
    private DAAccount() {

    }

    /**
     * Picks a reader by stored layout version, then applies each upgrade step above that version.
     * For version 1, readVersion1 runs and the loop runs i = 2, calling update1_2. For version 2,
     * readVersion2 runs and the loop starts at 3, so nothing is applied.
     */
    public static DAAccount readAccount(Parcel parcel,int version){
       DAAccount account;
       if (version == 1){
           account = readVersion1(parcel);
       }else if(version == 2){
           account = readVersion2(parcel);
       }else{
           account = CREATOR.createFromParcel(parcel);
       }

       // Step i upgrades a record from layout i-1 to layout i, so a newer layout needs a new case
       // here plus a higher loop bound.
       for (int i=version+1;i<=2;i++){
           switch (i){
               case 2:
                   update1_2(account);
                   break;
           }
       }
       return account;
    }

    /**
     * Layout 1 had no visibility data, so on O and later an empty map is set; otherwise
     * writeToParcel would call size() on null.
     */
    private static void update1_2(DAAccount account){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            account.packageVisibility = new HashMap<>();
        }
    }

    /**
     * Layout 1 is the current layout without the trailing package-visibility block.
     */
    private static DAAccount readVersion1(Parcel parcel){
        DAAccount account = new DAAccount();
        account.vuid = parcel.readInt();
        account.name = parcel.readString();
        account.type = parcel.readString();
        account.password = parcel.readString();
        account.previousName = parcel.readString();
        account.authTokens = new HashMap<>();
        int authTokenSize = parcel.readInt();
        for (int i = 0;i<authTokenSize;i++){
            account.authTokens.put(parcel.readString(),parcel.readString());
        }
        account.lastAuthenticated = parcel.readLong();
        account.extras = new HashMap<>();
        int extrasSize = parcel.readInt();
        for (int i = 0;i<extrasSize;i++){
            account.extras.put(parcel.readString(),parcel.readString());
        }

        return account;
    }

    /**
     * Layout 2 adds the visibility block after the layout 1 fields, which matches what
     * writeToParcel writes today.
     */
    private static DAAccount readVersion2(Parcel parcel){
        DAAccount account = readVersion1(parcel);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            account.packageVisibility = new HashMap<>();
            int packageVisibilitySize = parcel.readInt();
            for (int i=0;i<packageVisibilitySize;i++){
                account.packageVisibility.put(parcel.readString(),parcel.readInt());
            }
        }

        return account;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vuid);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(password);
        dest.writeString(previousName);

        // authTokens and extras must be non-null here; each map is written as a count followed by
        // key/value pairs, the shape the readers expect.
        dest.writeInt(authTokens.size());
        for (Map.Entry<String,String> token : authTokens.entrySet()){
            dest.writeString(token.getKey());
            dest.writeString(token.getValue());
        }

        dest.writeLong(lastAuthenticated);

        dest.writeInt(extras.size());
        for (Map.Entry<String,String> extra : extras.entrySet()){
            dest.writeString(extra.getKey());
            dest.writeString(extra.getValue());
        }

        // Only on O and later, which matches the guarded reads; packageVisibility must be non-null
        // at that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dest.writeInt(packageVisibility.size());
            for (Map.Entry<String,Integer> value : packageVisibility.entrySet()){
                dest.writeString(value.getKey());
                dest.writeInt(value.getValue());
            }
        }
    }

    public static final Creator<DAAccount> CREATOR = new Creator<DAAccount>() {
        @Override
        public DAAccount createFromParcel(Parcel in) {
            return new DAAccount(in);
        }

        @Override
        public DAAccount[] newArray(int size) {
            return new DAAccount[size];
        }
    };
}
