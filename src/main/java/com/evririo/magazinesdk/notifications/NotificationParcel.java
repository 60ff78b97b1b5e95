/*
 * Builds a parcelable copy of the fields needed to show and track one loaded notification,
 * including a share variant of its action URL. The Parcel constructor and writeToParcel handle the
 * same fields in the same order, which lets CREATOR rebuild an equal object on the receiving side.
 */
package com.evririo.magazinesdk.notifications;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evririo.magazinesdk.notifications.source.NotificationSource;

/**
 * Snapshot of one notification passed between components as a Parcel; fields are copied from a
 * MagazineNotification.
 */
public final class NotificationParcel implements Parcelable {

    String notificationId;
    int shownCount;

    String reportedId;
    String sourceId;
    String sourceName;
    String sourceUri;
    String shareUri;
    String setterName;

    NotificationBuilder.Template template;
    NotificationSource.SourceType sourceType;

    long snoozeTime;
    long validityTime;

    /**
     * Needs loadedData to be set, because the source id, title and action URL are taken from it.
     */
    public NotificationParcel(MagazineNotification magazineNotification) {
        notificationId = magazineNotification.notificationId;
        shownCount = magazineNotification.shownCount;

        reportedId = magazineNotification.getId();

        sourceId = magazineNotification.loadedData.id;
        sourceName = magazineNotification.loadedData.title;
        sourceUri = magazineNotification.loadedData.actionUrl;
        // shareUri is the action URL with shareToggled=true appended as one more query parameter
        // after any existing ones.
        Uri.Builder builder = Uri.parse(magazineNotification.loadedData.actionUrl).buildUpon();
        builder.appendQueryParameter("shareToggled", "true");
        shareUri = builder.build().toString();

        setterName = magazineNotification.name;
        template = magazineNotification.template;
        sourceType = magazineNotification.sourceType;
        snoozeTime = magazineNotification.snoozeTime;
        validityTime = magazineNotification.validityTime;
    }

    /**
     * Must read in exactly the order that writeToParcel writes; a mismatch would misassign every
     * later field.
     */
    protected NotificationParcel(Parcel in) {
        notificationId = in.readString();
        shownCount = in.readInt();

        reportedId = in.readString();
        sourceId = in.readString();
        sourceName = in.readString();
        sourceUri = in.readString();
        shareUri = in.readString();
        setterName = in.readString();

        // readSerializable returns the enum constant itself, because Java serialization resolves
        // enums by name.
        template = (NotificationBuilder.Template) in.readSerializable();
        sourceType = (NotificationSource.SourceType) in.readSerializable();

        snoozeTime = in.readLong();
        validityTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(notificationId);
        dest.writeInt(shownCount);

        dest.writeString(reportedId);
        dest.writeString(sourceId);
        dest.writeString(sourceName);
        dest.writeString(sourceUri);
        dest.writeString(shareUri);
        dest.writeString(setterName);

        dest.writeSerializable(template);
        dest.writeSerializable(sourceType);

        dest.writeLong(snoozeTime);
        dest.writeLong(validityTime);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<NotificationParcel> CREATOR = new Creator<NotificationParcel>() {
        @Override
        public NotificationParcel createFromParcel(Parcel in) {
            return new NotificationParcel(in);
        }

        @Override
        public NotificationParcel[] newArray(int size) {
            return new NotificationParcel[size];
        }
    };
}
