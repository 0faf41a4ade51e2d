package jc.io.net.http.projectmanager.entities.enums;

public enum TimeSlotStatus {

	/*
	Status:
	* OPEN: still to work on
	* CLOSED: worked on, fixed, but not billed yet (or study material that counts as already accomplished)
	* BILLING: sitting on a just-being-printed bill
	* BILLED: printed, but not yet payed
	* PAID: payed, and added to vat-return
	 */
	OPEN
	, CLOSED
	, BILLING
	, BILLED
	, PAID
	, INACTIVE
	, IRRELEVANT // used to actually throw timeslots out of the model

	;

	public static TimeSlotStatus resolve(final String pAction) {
		for (final TimeSlotStatus s : TimeSlotStatus.values()) if (pAction.toLowerCase().endsWith(s.toString().toLowerCase())) return s;
		return null;
	}

	public TimeSlotStatus getNext() {
		final int newOrd = ordinal() + 1;
		if (newOrd >= values().length) return null;
		return values()[newOrd];
	}


	public boolean isForBilling() {
		if (this == TimeSlotStatus.BILLING) return true;
		return false;
	}

	/**
	 * Also see {@link BillStatus#isDangerousSetting()}
	 */
	public boolean isDangerousSetting() {
		if (this == TimeSlotStatus.OPEN) return true;
		return false;
	}

}
