/*
 * Holds one audio or video check outcome with a localized caption and result text, and can be
 * passed as a Parcelable. InstructedVideo and RecordedVideo each build a fresh result from two
 * flags, which must both be true for success. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.dormevio.android.corrlinksvideo.client;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormevio.android.corrlinksvideo.R;

public class AudioVideoTestResult implements Parcelable {

    public String result;
    public String caption;
    public AudioVideoTestType type;
    public Boolean successful;
    public String description;

    public AudioVideoTestResult() {
    }

    protected AudioVideoTestResult(Parcel in) {
        // The type is read by ordinal, so reordering AudioVideoTestType constants changes the
        // meaning of parceled data.
        type = AudioVideoTestType.values()[in.readInt()];
        caption = in.readString();
        result = in.readString();
        byte tmpSuccessful = in.readByte();
        successful = tmpSuccessful == 0 ? null : tmpSuccessful == 1;
        description = in.readString();
    }

    public static final Creator<AudioVideoTestResult> CREATOR = new Creator<AudioVideoTestResult>() {
        @Override
        public AudioVideoTestResult createFromParcel(Parcel in) {
            return new AudioVideoTestResult(in);
        }

        @Override
        public AudioVideoTestResult[] newArray(int size) {
            return new AudioVideoTestResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeString(caption);
        dest.writeString(result);
        dest.writeByte((byte) (successful == null ? 0 : (successful ? 1 : 2)));
        dest.writeString(description);
    }

    @androidx.annotation.NonNull
    @Override
    public String toString() {
        return "AudioVideoTestResult{" +
                "\ncaption='" + caption + '\'' +
                ",\n type=" + type +
                ",\n result='" + result + '\'' +
                ",\n successful=" + successful +
                ",\n description='" + description + '\'' +
                '}';
    }

    /**
     * Builds a new instance and leaves this one unchanged; for example, (true, null) gives
     * successful false and the failure text.
     */
    public AudioVideoTestResult InstructedVideo(Boolean manualInstructedVideo, Boolean instructedVideo, Context context) {
        AudioVideoTestResult audioVideoTestResult = new AudioVideoTestResult();
        audioVideoTestResult.type = AudioVideoTestType.InstructionVideo;
        audioVideoTestResult.successful = isSuccessful(manualInstructedVideo, instructedVideo);
        audioVideoTestResult.result = getResult(audioVideoTestResult.successful, context);
        audioVideoTestResult.caption = getInstructedVideoCaption(context);
        return audioVideoTestResult;
    }

    public AudioVideoTestResult RecordedVideo(Boolean manualRecordedVideo, Boolean recordedVideo, Context context) {
        AudioVideoTestResult audioVideoTestResult = new AudioVideoTestResult();
        audioVideoTestResult.type = AudioVideoTestType.RecordedVideo;
        audioVideoTestResult.successful = isSuccessful(manualRecordedVideo, recordedVideo);
        audioVideoTestResult.result = getResult(audioVideoTestResult.successful, context);
        audioVideoTestResult.caption = getRecordedVideoCaption(context);
        return audioVideoTestResult;
    }

    /**
     * Succeeds only when every flag is non-null and true; a null or false flag fails the whole
     * check. With the two-argument calls above the array is never null.
     */
    private Boolean isSuccessful(Boolean... manualChecks) {
        if (manualChecks != null) {
            boolean ret = true;
            for (Boolean b : manualChecks) {
                if (b == null || !b) {
                    ret = false;
                }
            }
            return ret;
        } else {
            return false;
        }
    }

    private String getResult(Boolean successful, Context context) {
        // A null outcome is shown as failure, the same as false.
        return successful == null || !successful ? context.getResources().getString(R.string.Test_Failure) : context.getResources().getString(R.string.Test_Success);
    }
    private String getInstructedVideoCaption(Context context){
        return context.getResources().getString(R.string.Test_InstructionalVideoCaption);
    }
    private String getRecordedVideoCaption(Context context){
        return context.getResources().getString(R.string.Test_RecordedVideoCaption);
    }
}
