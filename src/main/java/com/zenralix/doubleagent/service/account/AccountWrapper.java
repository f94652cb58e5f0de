/*
 * Extends the platform Account with one isSystem flag that survives parcelling: writeToParcel
 * appends a single byte after the Account fields, and the Parcel constructor reads it back in the
 * same place.
 */
package com.zenralix.doubleagent.service.account;

import android.accounts.Account;
import android.os.Parcel;

public class AccountWrapper extends Account{

    public boolean isSystem = false;

    public AccountWrapper(Parcel parcel) {
        super(parcel);
        // Must run after super(parcel) so the flag byte is read from the same position
        // writeToParcel appended it; 1 means true, any other byte false.
        isSystem = parcel.readByte()==(byte)1;
    }

    public AccountWrapper(String name, String type) {
        super(name, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeByte(isSystem?(byte)1:0);
    }

    /**
     * Lets parcel readers rebuild an AccountWrapper, not a plain Account, so the trailing flag
     * byte is consumed.
     */
    public static final Creator<AccountWrapper> CREATOR = new Creator<AccountWrapper>() {
        @Override
        public AccountWrapper createFromParcel(Parcel in) {
            return new AccountWrapper(in);
        }

        @Override
        public AccountWrapper[] newArray(int size) {
            return new AccountWrapper[size];
        }
    };
}
