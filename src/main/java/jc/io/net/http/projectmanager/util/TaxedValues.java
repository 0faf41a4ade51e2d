/*
 * Holds a net amount in cents and derives 19 percent VAT and the gross amount on each call.
 */
package jc.io.net.http.projectmanager.util;

public class TaxedValues {
	
	protected final long mNettoCents;

	public TaxedValues(long pNettoCents) {
		mNettoCents = pNettoCents;
	}

	public TaxedValues(float pNettoValue) {
		mNettoCents = Math.round(pNettoValue * 100);
	}
	
	public long getNettoCents() {
		return mNettoCents;
	}
	
	public Currency getNetto() {
		return new Currency(mNettoCents);
	}

	public Currency getVAT() {
		float val = mNettoCents * 0.19F;
		// VAT rounds up to a whole cent, so 1050 net gives 199.5 and then 200.
		int cents = (int) Math.ceil(val);
		return new Currency(cents);
	}

	public Currency getBrutto() {
		float val = mNettoCents * 0.19F;
		// Gross uses the same rounding, so net plus VAT equals gross.
		long cents = mNettoCents + (long)Math.ceil(val);
		return new Currency(cents);
	}
	
	@Override
	public String toString() {
		return "(" + getNetto() + "/" + getVAT() + "/" + getBrutto() + ")"; 
	}
}
