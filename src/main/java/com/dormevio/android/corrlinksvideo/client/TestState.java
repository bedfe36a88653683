/*
 * Records one test run: start and end times, abort and firewall flags, network and audio/video
 * results keyed by test type, and account and location details. It turns them into a short result
 * code string and can pass through an Android Parcel. Callers start the run with startTest, store
 * results with the setters, then close it with endTest or abortTest. getResultCode then reads the
 * abort and firewall flags together with the two success checks. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, because the Parcel carries no field names.
 */
package com.dormevio.android.corrlinksvideo.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class TestState implements Parcelable {

    private static final String TAG = "TestState";
    public DateTime startedAt;
    public DateTime endedAt;
    public Boolean aborted = false;
    public Boolean firewallFailed = false;
    public String testToken;
    public List<NetworkTestResult> networkTestResults;
    public List<AudioVideoTestResult> audioVideoTestResults;
    public StoreSpeedTestResultResponse storeSpeedTestResultResponse;
    /**
     * Neither this field nor resultCode is touched by getTimeTakenInSeconds or getResultCode,
     * which compute their values fresh. They are stored, parcelled and printed only.
     */
    public Integer timeTakenInSeconds;
    public Integer resultCode;
    /**
     * getResultCode maps each outcome to the short string in value. value is private, so it is
     * read only inside this class.
     */
    public enum ResultCode {
        Success("OK"),
        NotStarted("NOTEST"),
        Aborted("BADUSER"),
        FirewallFailed("BADFIREWALL"),
        NetworkFailed("BADNET"),
        AudioVideoFailed("BADAV");

        private final String value;

        ResultCode(final String value) {
            this.value = value;
        }
    }
    public AccountDetails accountDetails;
    public String validateLocationCode;

    public TestState() {
        Log.d(TAG, "Creating new TestState" + this.hashCode());
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field in
     * one method without the other would shift every later read.
     */
    protected TestState(Parcel in) {
        long dateMillis = in.readLong();
        // A stored 0 stands for null, so a time of exactly 0 ms after the epoch comes back as
        // null.
        startedAt = dateMillis == 0 ? null : new DateTime(dateMillis);

        dateMillis = in.readLong();
        endedAt = dateMillis == 0 ? null : new DateTime(dateMillis);

        byte b = in.readByte();
        // Decodes the three-state byte: 0 is null, 1 is true, and any other value (2 is written)
        // is false.
        aborted = b == 0 ? null : b == 1;

        b = in.readByte();
        firewallFailed = b == 0 ? null : b == 1;

        testToken = in.readString();
        networkTestResults = in.createTypedArrayList(NetworkTestResult.CREATOR);
        audioVideoTestResults = in.createTypedArrayList(AudioVideoTestResult.CREATOR);

        storeSpeedTestResultResponse = in.readParcelable(StoreSpeedTestResultResponse.class.getClassLoader());

        // A presence byte comes first, and the int follows only when that byte is non-zero.
        if (in.readByte() == 0) {
            timeTakenInSeconds = null;
        } else {
            timeTakenInSeconds = in.readInt();
        }

        if (in.readByte() == 0) {
            resultCode = null;
        } else {
            resultCode = in.readInt();
        }

        accountDetails = in.readParcelable(AccountDetails.class.getClassLoader());
        validateLocationCode = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<TestState> CREATOR = new Creator<TestState>() {
        @Override
        public TestState createFromParcel(Parcel in) {
            return new TestState(in);
        }

        @Override
        public TestState[] newArray(int size) {
            return new TestState[size];
        }
    };

    /**
     * Keys the stored result by its own type field, so result must not be null here.
     */
    public void setNetworkTestResult(final NetworkTestResult result) {
        setNetworkTestResult(result.type, result);
    }

    /**
     * Keeps at most one result per type: it removes the first match, then appends the new one. For
     * example, [A1, B1] with a new A2 becomes [B1, A2]. A null result only removes the old entry.
     * A missing list is created on first use.
     */
    private void setNetworkTestResult(final NetworkTestType type, final NetworkTestResult result) {

        Log.i(TAG, "Storing Network Test Result: " + type + " - hashcode " + this.hashCode());
        List<NetworkTestResult> existingResults = networkTestResults;
        if (existingResults == null) {
            existingResults = new ArrayList<>();
        }

        NetworkTestResult existingResult = getNetworkTestResult(type, existingResults);
        if (existingResult != null) {
            existingResults.remove(existingResult);
        }

        if (result != null) {
            existingResults.add(result);
        }

        networkTestResults = existingResults;
    }

    /**
     * Returns the first entry whose type is the same as the requested one (compared with ==), or
     * null for a null or empty list or no match.
     */
    private NetworkTestResult getNetworkTestResult(final NetworkTestType type, final List<NetworkTestResult> theTestResults) {

        if (theTestResults != null && theTestResults.size() > 0) {

            List<NetworkTestResult> filteredResults = new ArrayList<>();
            for (NetworkTestResult result :
                    theTestResults) {
                if (result.type == type) {
                    filteredResults.add(result);
                }
            }

            if (filteredResults.size() > 0) {
                return filteredResults.get(0);
            }
        }

        return null;

    }

    /**
     * Unlike the network setter, the key is passed in rather than read from result. So a result
     * whose own type differs from the key can be stored, and it will later match on its own type.
     */
    public void setAudioVideoTestResult(final AudioVideoTestType type, final AudioVideoTestResult result) {

        Log.i(TAG, "Storing AV Test Result: " + type + " - hashcode " + this.hashCode());
        List<AudioVideoTestResult> existingResults = audioVideoTestResults;
        if (existingResults == null) {
            existingResults = new ArrayList<>();
        }

        AudioVideoTestResult existingResult = getAudioVideoTestResult(type, existingResults);
        if (existingResult != null) {
            existingResults.remove(existingResult);
        }

        if (result != null) {
            existingResults.add(result);
        }

        audioVideoTestResults = existingResults;
    }

    /**
     * Returns the first audio/video result whose type matches, or null when the list is null,
     * empty or has no match.
     */
    private AudioVideoTestResult getAudioVideoTestResult(final AudioVideoTestType type, final List<AudioVideoTestResult> theTestResults) {
        if (theTestResults != null && theTestResults.size() > 0) {

            List<AudioVideoTestResult> filteredResults = new ArrayList<>();
            for (AudioVideoTestResult result :
                    theTestResults) {
                if (result.type == type) {
                    filteredResults.add(result);
                }
            }

            if (filteredResults.size() > 0) {
                return filteredResults.get(0);
            }
        }

        return null;
    }

    /**
     * Only the first call records the start time, so repeated calls keep the original.
     */
    public void startTest() {

        if (startedAt == null) {
            startedAt = new DateTime();
        }
    }

    /**
     * Only the first call records the end time. abortTest also calls this, so an aborted run keeps
     * its earlier end time if it already had one.
     */
    public void endTest() {

        if (endedAt == null) {
            endedAt = new DateTime();
        }

    }

    /**
     * The cast applies to the millisecond difference before the division, so 90,500 ms gives 90. A
     * gap longer than the int range (about 24.8 days) overflows before dividing.
     */
    public Integer getTimeTakenInSeconds() {
        if (startedAt != null && endedAt != null)
            return (int) (endedAt.getMillis() - startedAt.getMillis()) / 1000;
        return null;
    }

    /**
     * Marks the run aborted, sets firewallFailed to true as well, and records the end time if none
     * is set yet.
     */
    public void abortTest() {
        this.aborted = true;

        if (!this.firewallFailed) {
            this.firewallFailed = true;
        }

        endTest();

    }

    @Override
    public String toString() {
        return "TestState{" +
                "\nhash=" + this.hashCode() +
                "\naborted=" + aborted +
                ",\n startedAt=" + startedAt +
                ",\n endedAt=" + endedAt +
                ",\n firewallFailed=" + firewallFailed +
                ",\n testToken='" + testToken + '\'' +
                ",\n networkTestResults=" + networkTestResults +
                ",\n audioVideoTestResults=" + audioVideoTestResults +
                ",\n storeSpeedTestResultResponse=" + storeSpeedTestResultResponse +
                ",\n timeTakenInSeconds=" + timeTakenInSeconds +
                ",\n resultCode=" + resultCode +
                ",\n accountDetails=" + accountDetails +
                ",\n validateLocationCode='" + validateLocationCode + '\'' +
                '}';
    }

    /**
     * Checks run in a fixed order: all succeeded, then aborted, then network failure, then the
     * firewall flag, then audio/video failure. The first check that matches decides the code.
     */
    public String getResultCode() {
        Log.i(TAG, "Calculating Result Code" + this);

        Boolean allSucceeded = getAllTestsSucceeded();
        Log.i(TAG, "All Tests Succeeded: " + allSucceeded);
        if (allSucceeded != null && allSucceeded) {
            Log.d(TAG, "Result Code Calculation: All Tests Succeeded " + ResultCode.Success.value);
            return ResultCode.Success.value;
        }
        Log.i(TAG, "Aborted: " + aborted);
        if (aborted != null && aborted) {
            // An aborted run that never started reports NOTEST. Because abortTest always sets
            // firewallFailed, an aborted run that had started reports BADFIREWALL rather than
            // BADUSER.
            if (startedAt == null) {
                Log.d(TAG, "Result Code Calculation: Not Started " + ResultCode.NotStarted.value);
                return ResultCode.NotStarted.value;
            } else if (firewallFailed != null && firewallFailed) {
                Log.d(TAG, "Result Code Calculation: Firewall Failed: " + ResultCode.FirewallFailed.value);
                return ResultCode.FirewallFailed.value;
            } else {
                return ResultCode.Aborted.value;
            }
        }
        // Network failure is checked before the firewall flag, so a run that failed both reports
        // BADNET.
        Boolean networkTestSucceeded = getNetworkTestsSucceeded();
        Log.i(TAG, "Network Tests Succeeded: " + networkTestSucceeded);
        if (networkTestSucceeded != null && !networkTestSucceeded) {
            Log.d(TAG, "Result Code Calculation: Network Failed: " + ResultCode.NetworkFailed.value);
            return ResultCode.NetworkFailed.value;
        }

        Log.i(TAG, "Firewall Failed: " + firewallFailed);
        if (firewallFailed != null && firewallFailed) {
            Log.d(TAG, "Result Code Calculation: Firewall Failed: " + ResultCode.FirewallFailed.value);
            return ResultCode.FirewallFailed.value;
        }

        // Reached only when the network results did not report failure and firewallFailed is not
        // true.
        Boolean audioVideoTestsSucceeded = getAudioVideoTestsSucceeded();
        Log.i(TAG, "Audio Video Tests Succeeded: " + audioVideoTestsSucceeded);
        if (audioVideoTestsSucceeded != null && !audioVideoTestsSucceeded) {
            Log.d(TAG, "Result Code Calculation: AV Failed: " + ResultCode.AudioVideoFailed.value);
            return ResultCode.AudioVideoFailed.value;
        }

        // Returned when no earlier check matched.
        Log.d(TAG, "Result Code Calculation Assuming Aborted: " + ResultCode.Aborted.value);
        return ResultCode.Aborted.value;
    }

    /**
     * A null or empty list gives false. If every result has a null outcome, the answer is true.
     * For example, [true, null, false] gives false, and [null] gives true.
     */
    public Boolean getAudioVideoTestsSucceeded() {
        // If any are false then all are false, otherwise all true; results without an outcome are skipped
        Boolean allSucceeded = true;
        if (audioVideoTestResults != null && audioVideoTestResults.size() > 0) {
            for (AudioVideoTestResult result :
                    audioVideoTestResults) {
                if (result.successful != null) {
                    if (allSucceeded) {
                        allSucceeded = result.successful;
                    }
                }
            }
        } else {
            allSucceeded = false;
        }

        return allSucceeded;

    }

    /**
     * Both answers are combined with AND, so a run with no results in either list does not count
     * as succeeded.
     */
    public Boolean getAllTestsSucceeded() {

        Boolean networkTestsSucceeded = getNetworkTestsSucceeded();
        Boolean audioVideoTestsSucceeded = getAudioVideoTestsSucceeded();

        if (audioVideoTestsSucceeded != null && networkTestsSucceeded != null) {
            return networkTestsSucceeded && audioVideoTestsSucceeded;
        }

        return false;
    }

    /**
     * A null or empty list gives false. Once a false outcome is seen, later outcomes are ignored,
     * so [true, false, true] stays false.
     */
    public Boolean getNetworkTestsSucceeded() {
        // If any are false then all are false, otherwise all true; results without an outcome are skipped
        Boolean allSucceeded = true;
        if (networkTestResults != null && networkTestResults.size() > 0) {
            for (NetworkTestResult result :
                    networkTestResults) {
                if (result.successful != null) {
                    if (allSucceeded) {
                        allSucceeded = result.successful;
                    }
                }
            }
        } else {
            allSucceeded = false;
        }
        return allSucceeded;
    }

    @Override
    public int describeContents() {
        // 0 tells Android the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null dates are written as 0, which the Parcel constructor turns back into null.
        dest.writeLong(startedAt == null ? 0 : startedAt.getMillis());
        dest.writeLong(endedAt == null ? 0 : endedAt.getMillis());
        // Booleans are written as three-state bytes: 0 for null, 1 for true and 2 for false.
        dest.writeByte((byte) (aborted == null ? 0 : (aborted ? 1 : 2)));
        dest.writeByte((byte) (firewallFailed == null ? 0 : (firewallFailed ? 1 : 2)));
        dest.writeString(testToken);
        dest.writeTypedList(networkTestResults);
        dest.writeTypedList(audioVideoTestResults);

        // The nested objects are written with their own Parcelable logic, and the Parcel
        // constructor reads them back with their class loaders.
        dest.writeParcelable(storeSpeedTestResultResponse, flags);

        // The nullable Integers are written as a presence byte followed by the value only when it
        // is present, matching the reads in the Parcel constructor.
        if (timeTakenInSeconds == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(timeTakenInSeconds);
        }

        if (resultCode == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(resultCode);
        }

        dest.writeParcelable(accountDetails, flags);
        dest.writeString(validateLocationCode);

    }
}
