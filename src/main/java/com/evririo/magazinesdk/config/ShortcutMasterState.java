/*
 * Pairs a shortcut enabled flag with a timestamp, compares the pair by value and can be passed
 * through Android Parcels; CommonPrefs stores and reads the same two fields.
 */
package com.evririo.magazinesdk.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class ShortcutMasterState implements Parcelable {
    public boolean enabled;
    public long timestamp;

    public ShortcutMasterState()
    {
    }

    public ShortcutMasterState(boolean enabled, long timestamp) {
        this.enabled = enabled;
        this.timestamp = timestamp;
    }

    // Parcelable interface support
    protected ShortcutMasterState(final Parcel in) {
        // Reads the fields in the order writeToParcel writes them, byte flag then long; changing
        // one side without the other corrupts the restored state.
        enabled = in.readByte() != 0;
        timestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeLong(timestamp);
    }

    public static final Creator<ShortcutMasterState> CREATOR = new Creator<ShortcutMasterState>() {
        @Override
        public ShortcutMasterState createFromParcel(final Parcel in) {
            return new ShortcutMasterState(in);
        }

        @Override
        public ShortcutMasterState[] newArray(final int size) {
            return new ShortcutMasterState[size];
        }
    };

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ShortcutMasterState that = (ShortcutMasterState) o;

        return enabled == that.enabled && timestamp == that.timestamp;
    }

    @Override
    public int hashCode() {
        // Folds the long's high and low halves into the usual 31-multiplier hash. For example,
        // enabled true and timestamp 5 give 31*1 + 5 = 36, so the hash matches equals, which
        // compares both fields.
        int result = (enabled ? 1 : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ShortcutUserMasterState{" +
                "mEnabled=" + enabled +
                ", mTimestamp=" + timestamp +
                '}';
    }
}
