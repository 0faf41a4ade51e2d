/*
 * Persistent bill that caches its computed ProjectValues as a string in mProjectValues. resetValue
 * clears the cache. getValue either parses the cached string or recomputes through
 * UBill.checkUpdateBillPrices and saves the bill. setStatus pushes the bill's status down to every
 * TimeSlot stored with this bill's id.
 */
package jc.io.net.http.projectmanager.entities;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import jc.io.net.http.projectmanager.entities.enums.BillStatus;
import jc.io.net.http.projectmanager.util.ProjectValues;
import jc.io.net.http.projectmanager.util.UBill;
import jc.io.net.http.projectmanager.util.UProject;
import jc.lib.container.db.persistence.interfaces.JcPaClass;

@JcPaClass
public class Bill {

    public static final float DEFAULT_VALUE = 0f;

    public final long mId;

    public String        mName           = null;
    public Client        mClient         = null;
    public BillStatus    mStatus         = BillStatus.BILLING;
    public Date          mCreatedDate    = null;
    public Date          mBilledDate     = null;
    public Date          mPayUntilDate   = null;
    public Date          mPaidDate       = null;
    public Date          mVATtedDate     = null;
    public String        mProjectValues  = null;
    public String        mBillPdfName    = null;
    public String        mStatisticsPdfName = null;

    /**
     * A dummy bill is still computed by getValue but is not saved through UProject.sPA.
     */
    private boolean mIsDummy = false;

    public Bill() {
        mId = 0L;

        mCreatedDate = new Date();
        resetValue();
    }

    public Bill(boolean pIsDummy) {
        this();
        mIsDummy = pIsDummy;
    }

    public void resetValue() {
        mProjectValues = null;
    }

    public boolean needsRecalculation() {
        // Both null and the text "-" mark a stale cache that getValue must recompute.
        if (mProjectValues == null || mProjectValues.equals("-")) return true;
        return false;
    }

    public ProjectValues getValue() throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
        System.out.println("	" + mName + ": Needs recalc: " + needsRecalculation());

        if (!needsRecalculation()) return new ProjectValues(mProjectValues);

        new IOException().printStackTrace(System.out);

        // The new values are stored as text before saving, so the next call parses them instead of
        // recomputing.
        final ProjectValues ret = UBill.checkUpdateBillPrices(this);
        mProjectValues = ret.toString();

        if (!mIsDummy) UProject.sPA.save(this);

        return ret;
    }

    public void setStatus(BillStatus pStatus) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
        mStatus = pStatus;

        // Each slot assigned to this bill takes the timeslot status linked to the new bill status,
        // and all loaded slots are saved together.
        final ArrayList<TimeSlot> timeSlots = UProject.sPA.loadInstances(TimeSlot.class, " WHERE mbillid=" + mId);
        for (final TimeSlot ts : timeSlots)
            ts.mStatus = mStatus.mTimeslotStatus;
        UProject.sPA.saveItems(timeSlots);
    }

    public BillStatus getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "Bill [" + mName + "]";
    }

}
