/*
 * Records the outcome of one network test (download speed, upload speed or ping time) and can pass
 * between Android components as a Parcelable. The factory methods DownloadSpeed, UploadSpeed and
 * PingTime each build a new result, format the measured value and its limit as text, decide
 * success, and load a localized caption and information text from the Context's resources. The
 * error variants call those factories with a zero speed or a negative ping time. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order.
 */
package com.dormevio.android.corrlinksvideo.client;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormevio.android.corrlinksvideo.R;

import java.util.Locale;

public class NetworkTestResult implements Parcelable {
	public double speed;
	public double time;
	public double minimum;
	public double maximum;
    public String description;
	public NetworkTestType type;
	public String caption;
	public String requirement;
	public String result;
	public Boolean successful;
	public String information;
	/**
	 * Set from the device's manufacturer and model joined by a hyphen; the information texts use
	 * the calling instance's value, not the new result's.
	 */
	private String deviceName = Build.MANUFACTURER
			+ "-" + Build.MODEL;

	public NetworkTestResult() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing the order on either
	 * side shifts every later value.
	 */
	protected NetworkTestResult(Parcel in) {
		speed = in.readDouble();
		time = in.readDouble();
		minimum = in.readDouble();
		maximum = in.readDouble();
        description = in.readString();
		// type travels as its ordinal, so writer and reader must see the same NetworkTestType
		// constant order.
		type = NetworkTestType.values()[in.readInt()];
		caption = in.readString();
		requirement = in.readString();
		result = in.readString();
		byte tmpSuccessful = in.readByte();
		// Decodes the three-state byte: 0 means null, 1 true, 2 false.
		successful = tmpSuccessful == 0 ? null : tmpSuccessful == 1;
		information = in.readString();
		deviceName = in.readString();
	}

	/**
	 * Android uses CREATOR to rebuild single instances and arrays from a Parcel.
	 */
	public static final Creator<NetworkTestResult> CREATOR = new Creator<NetworkTestResult>() {
		@Override
		public NetworkTestResult createFromParcel(Parcel in) {
			return new NetworkTestResult(in);
		}

		@Override
		public NetworkTestResult[] newArray(int size) {
			return new NetworkTestResult[size];
		}
	};

	/**
	 * Reports a speed of 0.0, which counts as unsuccessful only when minimum is above zero.
	 */
	public NetworkTestResult DownloadError(double minimum, Context context) {
		return DownloadSpeed(0.0, minimum, context);
	}
	
	public NetworkTestResult UploadError(double minimum, Context context) {
		return UploadSpeed(0.0, minimum, context);
	}
	
	/**
	 * Reports a negative time, which always fails.
	 */
	public NetworkTestResult PingError(double maximum, Context context) {
		// The -1.0 is also shown as the result text "-1 ms".
		return PingTime(-1.0, maximum, context);
	}

	/**
	 * Builds a new result rather than changing this one. requirement, result and successful must
	 * be set before getDownloadInformation reads them.
	 */
	public NetworkTestResult DownloadSpeed(double value, double minimum, Context context) {
		NetworkTestResult result = new NetworkTestResult();
		result.speed = value;
		result.minimum = minimum;
		result.type = NetworkTestType.DownloadSpeed;
		result.requirement = formatBytesPerSecond(minimum);
		result.result = formatBytesPerSecond(value);
		result.successful = isSuccessful(value, minimum);
		result.information = getDownloadInformation(result, context);
		result.caption = getDownloadCaption(context);
		return result;
	}

	public NetworkTestResult UploadSpeed(double value, double minimum, Context context) {
		NetworkTestResult result = new NetworkTestResult();
		result.speed = value;
		result.minimum = minimum;
		result.type = NetworkTestType.UploadSpeed;
		result.requirement = formatBytesPerSecond(minimum);
		result.result = formatBytesPerSecond(value);
		result.successful = isSuccessful(value, minimum);
		result.information = getUploadInformation(result, context);
		result.caption = getUploadCaption(context);
		return result;
	}

	/**
	 * Same flow as the speed factories, but the value goes into time, the limit into maximum, and
	 * both are formatted as milliseconds.
	 */
	public NetworkTestResult PingTime(double value, double maximum, Context context) {
		NetworkTestResult result = new NetworkTestResult();
		result.time = value;
		result.maximum = maximum;
		result.type = NetworkTestType.PingTime;
		result.requirement = formatTime(maximum);
		result.result = formatTime(value);
		result.successful = isPingSuccessful(value, maximum);
		result.information = getPingInformation(result, context);
		result.caption = getPingCaption(context);
		return result;
	}

	/**
	 * Scales by powers of 1000 and truncates: 2500000 gives a log ratio of about 2.13, so exponent
	 * 2, unit M and the text "2 MB". Values below 1000 print the raw double, so 0.0 gives "0.0 B";
	 * values far past the T range, such as 1e16, make charAt throw
	 * StringIndexOutOfBoundsException.
	 */
	private String stringFromByteCount(Double value) {
		double base = 1000;
		if (value < base)
			return value + " B";
		int exponent = (int)(Math.log(value) / Math.log(base));
		char unit = "KMGT".charAt(exponent - 1);
		int bytes = (int)(value / Math.pow(base, exponent));
		return String.format(Locale.getDefault(), "%d %sB", bytes, unit);
	}

	/**
	 * A null input fails; otherwise a speed equal to the minimum passes, as 500 against 500 does.
	 */
	private Boolean isSuccessful(Double speed, Double minimum) {
		if (speed == null || minimum == null)
			return false;
		return speed >= minimum;
	}

	/**
	 * A negative time marks an error and fails; otherwise a time equal to the maximum passes.
	 */
	private Boolean isPingSuccessful(Double time, Double maximum) {
		if (time == null || maximum == null)
			return false;
		if (time < 0)
			return false;
		return time <= maximum;
	}

	/**
	 * Fills the format with deviceName, requirement text and result text, in that order, and on
	 * failure appends a blank line and the failed-test text naming the device. result.successful
	 * must be set first, because a null would throw when unboxed.
	 */
	private String getPingInformation(NetworkTestResult result, Context context) {
		String format = context.getResources().getString(R.string.Test_PingSpeedInformation);
		String s = String.format(format, deviceName, result.requirement, result.result);
		if (!result.successful) {
			format = context.getResources().getString(R.string.Test_SpeedTestFailedInformation);
			s += "\n\n" + String.format(format, deviceName);
		}
		return s;
	}

	/**
	 * Same layout as the ping text, using the download format string.
	 */
	private String getDownloadInformation(NetworkTestResult result, Context context) {
		String format = context.getResources().getString(R.string.Test_DownloadSpeedInformation);
		String s = String.format(format, deviceName, result.requirement, result.result);
		if (!result.successful) {
			format = context.getResources().getString(R.string.Test_SpeedTestFailedInformation);
			s += "\n\n" + String.format(format, deviceName);
		}
		return s;
	}

	/**
	 * Same layout as the ping text, using the upload format string.
	 */
	private String getUploadInformation(NetworkTestResult result, Context context) {
		String format = context.getResources().getString(R.string.Test_UploadSpeedInformation);
		String s = String.format(format, deviceName, result.requirement, result.result);
		if (!result.successful) {
			format = context.getResources().getString(R.string.Test_SpeedTestFailedInformation);
			s += "\n\n" + String.format(format, deviceName);
		}
		return s;
	}

	private String getPingCaption(Context context) {
		return context.getResources().getString(R.string.Test_PingSpeedCaption);
			}

	private String getDownloadCaption(Context context) {
		return context.getResources().getString(R.string.Test_DownloadSpeedCaption);
			}

	private String getUploadCaption(Context context) {
		return context.getResources().getString(R.string.Test_UploadSpeedCaption);
		}

	/**
	 * Appends "ps" to the byte-count text, so 2500000 becomes "2 MBps"; a null gives "N/A".
	 */
	private String formatBytesPerSecond(Double value) {
		if (value != null)
			return stringFromByteCount(value) + "ps";
		return "N/A";
	}

	/**
	 * intValue truncates toward zero: 45.9 gives "45 ms" and -1.0 gives "-1 ms".
	 */
	private String formatTime(Double value) {
		if (value != null)
			return String.format(Locale.getDefault(), "%d", value.intValue()) + " ms";
		return "N/A";
	}

	@Override
	public int describeContents() {
		// 0 signals that the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(speed);
		dest.writeDouble(time);
		dest.writeDouble(minimum);
		dest.writeDouble(maximum);
        dest.writeString(description);
		// Only the ordinal is written, so a null type throws NullPointerException here.
		dest.writeInt(type.ordinal());
		dest.writeString(caption);
		dest.writeString(requirement);
		dest.writeString(result);
		// Packs the nullable Boolean into one byte (0 null, 1 true, 2 false) to match the Parcel
		// constructor.
		dest.writeByte((byte) (successful == null ? 0 : successful ? 1 : 2));
		dest.writeString(information);
		dest.writeString(deviceName);
	}
}
