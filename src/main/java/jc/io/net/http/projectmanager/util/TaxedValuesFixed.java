/*
 * Variant whose VAT and gross are stored as given instead of derived from net, which suits totals
 * summed elsewhere; net still comes from the base class.
 */
package jc.io.net.http.projectmanager.util;

public class TaxedValuesFixed extends TaxedValues{
	private final Currency mVATCents;
	private final Currency mBruttoCents;
	
	public TaxedValuesFixed(long pNettoCents, long pVATCents, long pBruttoCents) {
		super(pNettoCents);
		mVATCents= new Currency(pVATCents);
		mBruttoCents = new Currency(pBruttoCents);
	}
	@Override
	public Currency getVAT() {
		return mVATCents;
	}
	@Override
	public Currency getBrutto() {
		return mBruttoCents;
	}
}
