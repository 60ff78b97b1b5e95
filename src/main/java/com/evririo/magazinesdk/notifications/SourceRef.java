/*
 * Carries a source id and its source type between Android components as a Parcelable.
 * writeToParcel writes the id and then the type, and the private Parcel constructor used by
 * CREATOR reads them back in that same order.
 */
package com.evririo.magazinesdk.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.evririo.magazinesdk.notifications.source.NotificationSource;

final class SourceRef implements Parcelable {

    String sourceId;
    private NotificationSource.SourceType sourceType;

    private SourceRef(Parcel in) {
        sourceId = in.readString();
        sourceType = (NotificationSource.SourceType) in.readSerializable();
    }

    public SourceRef(String sourceId, NotificationSource.SourceType sourceType) {
        this.sourceId = sourceId;
        this.sourceType = sourceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sourceId);
        dest.writeSerializable(sourceType);
    }

    public static final Creator<SourceRef> CREATOR = new Creator<SourceRef>() {
        @Override
        public SourceRef createFromParcel(Parcel in) {
            return new SourceRef(in);
        }

        @Override
        public SourceRef[] newArray(int size) {
            return new SourceRef[size];
        }
    };
}
