/*
 * Carries one download task's patient details between components as a Parcelable. writeToParcel
 * and createFromParcel handle patient ID, patient name, series index and task content in the same
 * order. strTaskType is not written, so it comes back null after a round trip.
 */
package mr.ultrasound.ultrasync.taskmanage;

import android.os.Parcel;
import android.os.Parcelable;

public class NetTaskPatInfo implements Parcelable
{
	public String strTaskType = null;
	public String strPatientID = null;
	public String strPatientName = null;
	/**
	 * -1 is the value before a series index is assigned.
	 */
	public int nSeriesIndex = -1;
	public int nTaskContent = 0;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order of these writes must match the reads in createFromParcel, or the fields are
		// read back shifted.
		dest.writeString(strPatientID);
		dest.writeString(strPatientName);
		dest.writeInt(nSeriesIndex);
		dest.writeInt(nTaskContent);
	}

	public static final Parcelable.Creator<NetTaskPatInfo> CREATOR = new Parcelable.Creator<NetTaskPatInfo>()
	{
		public NetTaskPatInfo createFromParcel(Parcel source)
		{
			NetTaskPatInfo task = new NetTaskPatInfo();
			task.strPatientID = source.readString();
			task.strPatientName = source.readString();
			task.nSeriesIndex = source.readInt();
			task.nTaskContent = source.readInt();
			return task;
		}

		public NetTaskPatInfo[] newArray(int size)
		{
			return new NetTaskPatInfo[size];
		}
	};
}
