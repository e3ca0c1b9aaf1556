/*
 * Holds the schedule for one stop in one direction and carries it through a Parcel. The private
 * constructor reads the fields in exactly the order that writeToParcel writes them. CREATOR gives
 * Android that constructor, and newArray, when it rebuilds instances or arrays. The nullable id
 * and the date go through writeValue and readValue rather than writeLong, so a null on the sending
 * side is still null after the trip.
 */
package dorlaren.android.ontime.bauers.shared;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The schedule of one stop in one direction: the next departure as a time and as text, and the
 * coming departures as text. Parcelable, as the stop times dialog receives arrays of it.
 */
public class FormattedStopSchedule implements Parcelable {

	private Long externalSystemId;
	private String direction;
	private String formattedSchedule;
	private String formattedNextStopTime;
	private Date nextStopTime;

	public FormattedStopSchedule() {
	}

	/**
	 * Each read must match writeToParcel field for field. Swapping two readString calls would not
	 * fail; it would quietly exchange the direction and the schedule text.
	 */
	private FormattedStopSchedule(Parcel in) {
		externalSystemId = (Long) in.readValue(Long.class.getClassLoader());
		direction = in.readString();
		formattedSchedule = in.readString();
		formattedNextStopTime = in.readString();
		// The date travels as epoch milliseconds boxed in a Long. A null Long means there is no
		// next time, so nextStopTime stays null instead of becoming a Date at millisecond zero.
		Long time = (Long) in.readValue(Long.class.getClassLoader());
		nextStopTime = (time == null) ? null : new Date(time);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(externalSystemId);
		out.writeString(direction);
		out.writeString(formattedSchedule);
		out.writeString(formattedNextStopTime);
		// The conditional has type Long, so the null branch is written as a null value and
		// getTime() is boxed; no unboxing of null happens here.
		out.writeValue(nextStopTime == null ? null : nextStopTime.getTime());
	}

	@Override
	public int describeContents() {
		// None of the fields is a file descriptor, so no content flags are reported.
		return 0;
	}

	public static final Parcelable.Creator<FormattedStopSchedule> CREATOR = new Parcelable.Creator<FormattedStopSchedule>() {
		public FormattedStopSchedule createFromParcel(Parcel in) {
			return new FormattedStopSchedule(in);
		}

		public FormattedStopSchedule[] newArray(int size) {
			return new FormattedStopSchedule[size];
		}
	};

	public Long getExternalSystemId() {
		return externalSystemId;
	}

	public void setExternalSystemId(Long externalSystemId) {
		this.externalSystemId = externalSystemId;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getFormattedSchedule() {
		return formattedSchedule;
	}

	public void setFormattedSchedule(String formattedSchedule) {
		this.formattedSchedule = formattedSchedule;
	}

	public String getFormattedNextStopTime() {
		return formattedNextStopTime;
	}

	public void setFormattedNextStopTime(String formattedNextStopTime) {
		this.formattedNextStopTime = formattedNextStopTime;
	}

	public Date getNextStopTime() {
		return nextStopTime;
	}

	public void setNextStopTime(Date nextStopTime) {
		this.nextStopTime = nextStopTime;
	}
}
