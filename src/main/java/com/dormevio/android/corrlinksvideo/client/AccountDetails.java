/*
 * Carries a signed-in account's id, email address, auth date and auth HMAC between components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order. The
 * nullable accountId is written as a presence byte followed by the int.
 */
package com.dormevio.android.corrlinksvideo.client;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountDetails implements Parcelable {

    protected AccountDetails(Parcel in) {
        accountEmailAddress = in.readString();
        // A 0 byte means accountId was null; any other value is followed by the int.
        if (in.readByte() == 0) {
            accountId = null;
        } else {
            accountId = in.readInt();
        }
        authDate = in.readString();
        authHmac = in.readString();
    }

    public static final Creator<AccountDetails> CREATOR = new Creator<AccountDetails>() {
        @Override
        public AccountDetails createFromParcel(Parcel in) {
            return new AccountDetails(in);
        }

        @Override
        public AccountDetails[] newArray(int size) {
            return new AccountDetails[size];
        }
    };

    public final Integer accountId;
    public final String accountEmailAddress;
    public final String authHmac;
    public final String authDate;

    @androidx.annotation.NonNull
    @Override
    public String toString() {
        // authDate and authHmac are left out of the string.
        return "AccountDetails{" +
                "accountId=" + accountId +
                ", accountEmailAddress='" + accountEmailAddress + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (email, presence byte, id, date, HMAC) must match the reading constructor
        // exactly.
        dest.writeString(accountEmailAddress);
        if (accountId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(accountId);
        }
        dest.writeString(authDate);
        dest.writeString(authHmac);
    }
}
