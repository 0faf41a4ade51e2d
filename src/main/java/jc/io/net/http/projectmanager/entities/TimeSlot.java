/*
 * Persistent record of a work interval for one project, optionally assigned to a bill by id. A
 * slot is open from construction, with mStart set to the current time, until close sets mEnd and
 * marks it CLOSED. setBill moves the slot between bills under checks and clears both bills' cached
 * values. equals and hashCode compare every field except mId.
 */
package jc.io.net.http.projectmanager.entities;

import java.util.Date;

import jc.io.net.http.projectmanager.entities.enums.BillStatus;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.lib.container.db.persistence.interfaces.JcPaClass;

@JcPaClass
public class TimeSlot {

    public final long	mId;
    public long			mProjectId;
    /**
     * 0 means no bill; setBill is the only method that changes it.
     */
    private long		mBillId;
    public String		mTaskCategory = null;
    public String		mTaskDesc	= null;
    public Date			mStart		= null;
    public Date			mEnd		= null;
    public TimeSlotStatus mStatus	= TimeSlotStatus.OPEN;

    public TimeSlot(Project pProject, String pTaskCategory, String pTaskDesc) {
        mId = 0;

        mProjectId		= pProject.mId;
        mStart			= new Date();
        mTaskCategory	= pTaskCategory;
        mTaskDesc		= pTaskDesc;
    }

    /**
     * A slot without an end, still running, counts as 0 ms.
     */
    public long getDurationMs() {
    	if (mEnd!=null && mStart!=null)
    		return mEnd.getTime()-mStart.getTime();
    	return 0;
    }

    /** Returns the category of the given timeSlot as a String.
     * If no category is given this will return an empty String.
     * @return the category of the given timeSlot or an empty String
     */
    public String getTaskCategory() {
		if (mTaskCategory==null)
			return "";
		return mTaskCategory;
	}

	public String getTaskDesc() {
		if (mTaskDesc==null)
			return "";
		return mTaskDesc;
	}

    public void close() {
    	// Keeps an end time already set and fills only a missing one, so closing twice does not
    	// move the end.
    	if (mEnd==null)
    		mEnd = new Date();

    	mStatus = TimeSlotStatus.CLOSED;
    }

    /**
     * The caller must name the currently assigned bill, or null for none, and both bills must be
     * in BILLING. Example: moving a slot from bill 7 to bill 9 needs pOldBill with id 7; passing
     * null instead throws, since 7 differs from 0.
     */
    public void setBill(Bill pOldBill, Bill pNewBill) throws IllegalAccessException {
    	final long oldBillId = pOldBill==null?0:pOldBill.mId;
    	if (mBillId!=oldBillId)
    		throw new IllegalAccessException("Old Bill ID not matching! Is "+mBillId+", but "+oldBillId+" was given!");
    	if (pOldBill!=null && pOldBill.mStatus!=BillStatus.BILLING)
    		throw new IllegalAccessException("Currently assigned Bill is not in status "+BillStatus.BILLING+", but in "+pOldBill.mStatus+"!");
    	if (pNewBill!=null && pNewBill.mStatus!=BillStatus.BILLING)
    		throw new IllegalAccessException("Future assigned Bill is not in status "+BillStatus.BILLING+", but in "+pNewBill.mStatus+"!");
    	mBillId = pNewBill==null?0:pNewBill.mId;

    	// Both bills' cached values are cleared because their totals depend on which slots they
    	// hold.
    	if (pOldBill!=null)
    		pOldBill.resetValue();
    	if (pNewBill!=null)
    		pNewBill.resetValue();
    }

    public long getBillId() {return mBillId;}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Accumulated as a long, so the long ids enter the sum in full, then truncated to int at
		// the end.
		long result = 1;
		result = prime * result + mBillId;
		result = prime * result + (mEnd == null ? 0 : mEnd.hashCode());
		result = prime * result + mProjectId;
		result = prime * result + (mStart == null ? 0 : mStart.hashCode());
		result = prime * result + (mStatus == null ? 0 : mStatus.hashCode());
		result = prime * result + (mTaskCategory == null ? 0 : mTaskCategory.hashCode());
		result = prime * result + (mTaskDesc == null ? 0 : mTaskDesc.hashCode());
		return (int)result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final TimeSlot other = (TimeSlot) obj;
		if (mBillId != other.mBillId)
			return false;
		if (mEnd == null) {
			if (other.mEnd != null)
				return false;
		} else if (!mEnd.equals(other.mEnd))
			return false;
		if (mProjectId != other.mProjectId)
			return false;
		if (mStart == null) {
			if (other.mStart != null)
				return false;
		} else if (!mStart.equals(other.mStart))
			return false;
		if (mStatus != other.mStatus)
			return false;
		if (mTaskCategory == null) {
			if (other.mTaskCategory != null)
				return false;
		} else if (!mTaskCategory.equals(other.mTaskCategory))
			return false;
		if (mTaskDesc == null) {
			if (other.mTaskDesc != null)
				return false;
		} else if (!mTaskDesc.equals(other.mTaskDesc))
			return false;
		return true;
	}

    @Override
    public String toString() {
        return "(" + mId + ") " + mTaskDesc;
    }

}
