/*
 * An immutable amount of money counted in whole cents; add returns a new instance and leaves this
 * one unchanged, and toString renders it with a comma before the last two digits, a leading minus
 * for negatives and a euro sign.
 */
package jc.io.net.http.projectmanager.util;

public class Currency {
	// In Cent Dargestellt
	private final long mCents;
	
	public Currency(long pCents) {
		mCents = pCents;
	}

	public long getCents() {
		return mCents;
	}

	public Currency add(long pNettoCents) {
		return new Currency(mCents + pNettoCents);
	}

	public Currency add(Currency pOther) {
		// A null operand adds nothing.
		return new Currency(mCents + (pOther == null ? 0 : pOther.mCents));
	}

	@Override
	public String toString() {
		// The three leading zeros ensure at least four digits, so the cut two places from the end
		// never runs past the front.
		String ret = "000" + Math.abs(mCents);
		ret = ret.substring(0, ret.length() - 2) + "," + ret.substring(ret.length() - 2);
		// Drops the zeros before the first other character: 12356 gives 000123,56 and then 123,56,
		// while 5 gives 00,05 and then ,05, which the next step turns into 0,05.
		int zeroIndex = -1;
		for (int i = 0; i < ret.length(); i++) {
			char c = ret.charAt(i);
			if (c == '0') zeroIndex = i;
			else break;
		}
		if (zeroIndex >= 0) ret = ret.substring(zeroIndex + 1);
		if (ret.startsWith(",")) ret = "0" + ret;
		if (mCents < 0) ret = "-" + ret;
		ret += " €";
		return ret;
	}

	public static void main(String[] args) {
		System.out.println(new Currency(1));
		System.out.println(new Currency(12));
		System.out.println(new Currency(123));
		System.out.println(new Currency(1234));
		System.out.println(new Currency(1235));
		System.out.println(new Currency(12356));
		
		System.out.println(new Currency(-1));
		System.out.println(new Currency(-12));
		System.out.println(new Currency(-123));
		System.out.println(new Currency(-1234));
		System.out.println(new Currency(-1235));
		System.out.println(new Currency(-12356));
	}
}
