/*
 * Wraps a time slot so that equality and hashing depend only on its project id and task
 * description, which lets slots with the same pair collapse into one key in hash-based
 * collections.
 */
package jc.io.net.http.projectmanager.util;

import jc.io.net.http.projectmanager.entities.TimeSlot;

public class TimeslotTop10Wrapper {

	private final TimeSlot mTimeSlot;

	public TimeslotTop10Wrapper(TimeSlot pTimeSlot) {
		mTimeSlot = pTimeSlot;
	}

	public TimeSlot getTimeSlot() {
		return mTimeSlot;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		long result = 1;
		// The value is computed in a long and cut to int on return, and equals compares the same
		// two fields, which keeps both methods consistent.
		result = prime * result + mTimeSlot.mProjectId;
		result = prime * result + ((mTimeSlot.mTaskDesc == null) ? 0 : mTimeSlot.mTaskDesc.hashCode());
		return (int) result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeslotTop10Wrapper other = (TimeslotTop10Wrapper) obj;
		if (mTimeSlot.mProjectId != other.mTimeSlot.mProjectId)
			return false;
		if (mTimeSlot.mTaskDesc == null) {
			if (other.mTimeSlot.mTaskDesc != null)
				return false;
		}
		else if (!mTimeSlot.mTaskDesc.equals(other.mTimeSlot.mTaskDesc))
			return false;
		return true;
	}
}
