package com.zenralix.parallel.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message shown as a notification; it comes back with the notification's click, where the time
 * it was shown gives how long it stayed.
 */
public class MessageContent implements Parcelable {
    private String id;
    private int type;
    private String title;
    private long showTimestamp;

    protected MessageContent(Parcel in) {
        this.id = in.readString();
        this.type = in.readInt();
        this.title = in.readString();
        this.showTimestamp = in.readLong();
    }

    public static final Creator<MessageContent> CREATOR = new Creator<MessageContent>() {
        @Override
        public MessageContent createFromParcel(Parcel in) {
            return new MessageContent(in);
        }

        @Override
        public MessageContent[] newArray(int size) {
            return new MessageContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.type);
        dest.writeString(this.title);
        dest.writeLong(this.showTimestamp);
    }

    public String getId() {
        return this.id;
    }

    public int getType() {
        return this.type;
    }

    public String getTitle() {
        return this.title;
    }

    public long getShowTimestamp() {
        return this.showTimestamp;
    }
}
