/*
 * Holds one operating message as an InAppInfo plus local read count, priority and CTA-clicked
 * flag, and converts it to and from the provider's operating_message row. toContentValues
 * serializes InAppInfo to JSON in the data column beside its mid and priority, and
 * MessageCursor.toMessage parses that JSON back from the cursor's current row. The Parcelable
 * methods copy the same four fields, so a message can be passed between components.
 */
package com.zenralix.parallel.ui.operatingcenter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.zenralix.parallel.ads.placement.PlacementManager.InAppInfo;
import com.zenralix.parallel.utility.EscapeProguard;

public class OperatingMessage implements Parcelable, EscapeProguard {

  public static final Creator<OperatingMessage> CREATOR =
      new Creator<OperatingMessage>() {
        @Override
        public final OperatingMessage createFromParcel(Parcel in) {
          return new OperatingMessage(in);
        }

        @Override
        public final OperatingMessage[] newArray(int size) {
          return new OperatingMessage[size];
        }
      };

  private InAppInfo inAppInfo;
  private int readCount = 0;
  private int priority = 0;
  private boolean ctaClicked = false;

  public OperatingMessage() {

  }

  protected OperatingMessage(Parcel in) {
    // Fields are read in the order writeToParcel writes them: InAppInfo, readCount, priority, then
    // one byte for ctaClicked; changing either side alone corrupts the fields read after it.
    inAppInfo = in.readParcelable(InAppInfo.class.getClassLoader());
    readCount = in.readInt();
    priority = in.readInt();
    ctaClicked = in.readByte() != 0;
  }

  public OperatingMessage(InAppInfo inAppInfo) {
    this.inAppInfo = inAppInfo;
  }

  public InAppInfo getInAppInfo() {
    return inAppInfo;
  }

  public void setInAppInfo(InAppInfo inAppInfo) {
    this.inAppInfo = inAppInfo;
  }

  public int getReadCount() {
    return readCount;
  }

  public void setReadCount(int readCount) {
    this.readCount = readCount;
  }

  public boolean isCtaClicked() {
    return ctaClicked;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public void setCtaClicked(boolean ctaClicked) {
    this.ctaClicked = ctaClicked;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(inAppInfo, flags);
    dest.writeInt(readCount);
    dest.writeInt(priority);
    dest.writeByte(ctaClicked ? (byte) 1 : (byte) 0);
  }

  public ContentValues toContentValues() {
    ContentValues values = new ContentValues(5);
    // inAppInfo must be set, since mid, data and show_priority all come from it.
    values.put("mid", inAppInfo.getMid());
    values.put("data", JSON.toJSONString(inAppInfo));
    values.put("read_count", getReadCount());
    // show_priority comes from InAppInfo's priority, not from this object's priority field, while
    // toMessage reads that column into the priority field.
    values.put("show_priority", inAppInfo.getPriority());
    // Stored as 1 or 0 to match the BOOLEAN DEFAULT 0 column, and toMessage treats only 1 as
    // clicked.
    values.put("cta_clicked", isCtaClicked() ? 1 : 0);
    return values;
  }

  @Override
  public String toString() {
    StringBuffer _sb =new StringBuffer();
    _sb.append("{ readCount:").append(readCount).append("\n");
    _sb.append(" ctaClicked:").append(ctaClicked).append("\n");
    _sb.append(" priority:").append(priority).append("\n");
    // Calls toString on inAppInfo directly, so it needs inAppInfo to be set.
    _sb.append(" inappinfo:").append(inAppInfo.toString());
    _sb.append(" }");
    return _sb.toString();
  }

  public static final class MessageCursor {
    private Cursor cursor;

    public MessageCursor(Cursor c) {
      this.cursor = c;
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first, and the
     * projection must include data, read_count, show_priority and cta_clicked.
     */
    public final OperatingMessage toMessage() {
      OperatingMessage message = new OperatingMessage();
      message.setInAppInfo(JSON.parseObject(
          cursor.getString(cursor.getColumnIndex("data")),
          InAppInfo.class));
      message.setReadCount(cursor.getInt(
          cursor.getColumnIndex("read_count")));
      message.setPriority(cursor.getInt(
          cursor.getColumnIndex("show_priority")));
      message.setCtaClicked(cursor.getInt(
          cursor.getColumnIndex("cta_clicked")) == 1);
      return message;
    }

    public final int getReadCount2() {
      // Reads only read_count from the current row, without parsing the JSON data column that
      // toMessage deserializes.
      return cursor.getInt(
          cursor.getColumnIndex("read_count"));
    }
  }
}
