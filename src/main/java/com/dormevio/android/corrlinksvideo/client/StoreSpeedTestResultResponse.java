/*
 * Server reply to storing speed results, also built locally to carry an error message. It is
 * Parcelable so it can pass between Android components. The Parcel constructor reads in the same
 * order writeToParcel writes: the stored byte, message, then description.
 */
package com.dormevio.android.corrlinksvideo.client;

import android.os.Parcel;
import android.os.Parcelable;

//Creating the StoreSpeedTestResultResponse Api Object
public class StoreSpeedTestResultResponse implements Parcelable {
    public Boolean stored;
    public String message;
    public String description;


    public StoreSpeedTestResultResponse() {

    }

    protected StoreSpeedTestResultResponse(Parcel in) {
        byte tmpStored = in.readByte();
        // Byte 0 restores null; any other byte becomes true only when it equals 1.
        stored = tmpStored == 0 ? null : tmpStored == 1;
        message = in.readString();
        description = in.readString();
    }

    public static final Creator<StoreSpeedTestResultResponse> CREATOR = new Creator<StoreSpeedTestResultResponse>() {
        @Override
        public StoreSpeedTestResultResponse createFromParcel(Parcel in) {
            return new StoreSpeedTestResultResponse(in);
        }

        @Override
        public StoreSpeedTestResultResponse[] newArray(int size) {
            return new StoreSpeedTestResultResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Encodes the nullable Boolean as one byte: 0 for null, 1 for true, 2 for false; for
        // example false writes 2, which reads back as 2 == 1, that is false.
        dest.writeByte((byte) (stored == null ? 0 : stored ? 1 : 2));
        dest.writeString(message);
        dest.writeString(description);
    }
}
