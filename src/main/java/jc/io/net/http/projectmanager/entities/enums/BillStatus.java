/*
 * Bill lifecycle states in declaration order, each paired with the TimeSlotStatus its timeslots
 * take on and a colour name for HTML display. resolve parses a state from the end of an action
 * string, and getNext steps through the declared order.
 */
package jc.io.net.http.projectmanager.entities.enums;

public enum BillStatus {

	BILLING(TimeSlotStatus.BILLING, "lime")
	, BILLED(TimeSlotStatus.BILLED, "magenta")
	, PAID(TimeSlotStatus.PAID, "red")
	, VATTED(TimeSlotStatus.PAID, "black") // this is basically the same as PAID, as far as the timeslot is concerned
	, INACTIVE(TimeSlotStatus.INACTIVE, "silver");

	public final TimeSlotStatus mTimeslotStatus;
	public final String mHtmlColorName;


	private BillStatus(TimeSlotStatus pTimeslotStatus, String pHtmlColorName) {
		mTimeslotStatus = pTimeslotStatus;
		mHtmlColorName = pHtmlColorName;
	}


	/**
	 * Matches case-insensitively on the suffix and returns the first hit in declaration order,
	 * e.g. "setBilled" gives BILLED; null if nothing matches.
	 */
	public static BillStatus resolve(final String pAction) {
		for (final BillStatus s : BillStatus.values()) if (pAction.toLowerCase().endsWith(s.toString().toLowerCase())) return s;
		return null;
	}

	/**
	 * Follows declaration order, so PAID goes to VATTED and INACTIVE, the last constant, goes to
	 * null.
	 */
	public BillStatus getNext() {
		final int newOrd = ordinal() + 1;
		if (newOrd >= values().length) return null;
		return values()[newOrd];
	}


	public boolean isForBilling() {
		if (this == BillStatus.BILLING) return true;
		return false;
	}

	/**
	 * Also see {@link TimeSlotStatus#isDangerousSetting()}
	 */
	public boolean isDangerousSetting() {
		if (this == BillStatus.BILLING) return true;
		return false;
	}
}
