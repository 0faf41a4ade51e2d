/*
 * Checks the rules of money, VAT, project value lines, pay-until dates, statuses, slot billing and
 * parent walks on plain objects, opening no database connection. The bill and project helpers at
 * the end set ids through JcPAClass and set fields directly, so each test builds its small object
 * graph by hand.
 */
package jc.io.net.http.projectmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.BillStatus;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.servlets.bill.SaveBill;
import jc.io.net.http.projectmanager.util.Currency;
import jc.io.net.http.projectmanager.util.ProjectValues;
import jc.io.net.http.projectmanager.util.TaxedValues;
import jc.lib.container.db.persistence.util.JcPAClass;

/** The rules that the jobs rest on: money, VAT, pay-until dates, statuses, slot billing, project walks. */
class RulesTest {

	@Test
	void currencyFormatsCentsWithCommaAndSign() {
		// Cents are shown with a comma before the last two digits, keeping two decimals even for 0
		// and 1 cent, then a space and the euro sign; a negative value puts the minus before the
		// whole number, so -12 cents gives -0,12.
		assertEquals("0,01 €", new Currency(1).toString());
		assertEquals("0,00 €", new Currency(0).toString());
		assertEquals("12,34 €", new Currency(1234).toString());
		assertEquals("-0,12 €", new Currency(-12).toString());
		assertEquals("-123,56 €", new Currency(-12356).toString());
	}

	@Test
	void vatRoundsUpToTheNextCent() {
		// A netto of 101 cents is expected to give 20 cents VAT and a brutto of 121, with the
		// fraction of a cent going up.
		final TaxedValues v = new TaxedValues(101L);
		assertEquals(20, v.getVAT().getCents());
		assertEquals(121, v.getBrutto().getCents());
		// A float euro amount is also turned into cents: 12.345 is expected as 1235, with the half
		// cent rounded up.
		assertEquals(1235, new TaxedValues(12.345f).getNettoCents());
	}

	@Test
	void projectValuesParseSumAndWriteBack() {
		// Each line is a cent amount, a colon and a name; the blank line and the line without a
		// colon are skipped, so only two projects remain.
		final ProjectValues pv = new ProjectValues("101:Alpha\n\nno colon\n201:Beta: two");
		assertNull(pv.getException());
		assertEquals(2, pv.getProjects().size());
		// Only the first colon splits the line, so the name keeps its own colon.
		assertEquals("Beta: two", pv.getProjects().get(1).mProjectName);
		assertEquals(302, pv.getTaxedValue().getNettoCents());
		// VAT is taken per line, 20 on 101 plus 39 on 201, and then summed to 59; brutto is netto
		// plus that sum.
		assertEquals(20 + 39, pv.getTaxedValue().getVAT().getCents());
		assertEquals(302 + 59, pv.getTaxedValue().getBrutto().getCents());
		// Writing back keeps only the parsed lines, joined by newlines.
		assertEquals("101:Alpha\n201:Beta: two", pv.toString());

		// A non-numeric amount is not thrown: it is kept as the exception, and the values fall to
		// zero netto.
		final ProjectValues bad = new ProjectValues("x:Alpha");
		assertTrue(bad.getException() instanceof NumberFormatException);
		assertEquals(0, bad.getTaxedValue().getNettoCents());
		// Null text gives an empty project list, not an error.
		assertEquals(0, new ProjectValues((String) null).getProjects().size());
	}

	@Test
	void payUntilIsTheTenthOfThisOrTheNextMonth() throws Exception {
		final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// A day before the 10th yields the 10th of the same month, and a later day yields the 10th
		// of the next month; December rolls into January of the next year, and the time of day is
		// kept.
		assertEquals("2026-03-10 14:30", f.format(SaveBill.getPayUntilDate(f.parse("2026-03-05 14:30"))));
		assertEquals("2026-04-10 09:00", f.format(SaveBill.getPayUntilDate(f.parse("2026-03-20 09:00"))));
		assertEquals("2027-01-10 09:00", f.format(SaveBill.getPayUntilDate(f.parse("2026-12-20 09:00"))));
	}

	@Test
	void statusesResolveByEndingAndStepForward() {
		// resolve matches a status by the end of the given text, so a parameter such as setBILLED
		// finds BILLED; text with no match gives null.
		assertEquals(BillStatus.BILLED, BillStatus.resolve("setBILLED"));
		assertNull(BillStatus.resolve("setNothing"));
		// getNext steps one status forward, and INACTIVE has no next status.
		assertEquals(BillStatus.BILLED, BillStatus.BILLING.getNext());
		assertNull(BillStatus.INACTIVE.getNext());
		// The ending match ignores case, as showClosed finds CLOSED.
		assertEquals(TimeSlotStatus.CLOSED, TimeSlotStatus.resolve("showClosed"));
		assertEquals(TimeSlotStatus.BILLING, TimeSlotStatus.CLOSED.getNext());
		assertNull(TimeSlotStatus.IRRELEVANT.getNext());
		// Each bill status carries the time slot status that goes with it, here VATTED with PAID.
		assertEquals(TimeSlotStatus.PAID, BillStatus.VATTED.mTimeslotStatus);
	}

	@Test
	void setBillRefusesWrongOldBillAndBillsOutOfBilling() throws Exception {
		final TimeSlot ts = new TimeSlot(new Project(), "cat", "desc");
		final Bill a = bill(5, BillStatus.BILLING);
		final Bill b = bill(6, BillStatus.BILLING);
		a.mProjectValues = "1:x";
		// Attaching from no bill works while the new bill is in BILLING, and it clears that bill's
		// stored project values.
		ts.setBill(null, a);
		assertEquals(5, ts.getBillId());
		assertNull(a.mProjectValues);

		// The old bill passed must be the one the slot holds; b is not, so the call is refused.
		assertThrows(IllegalAccessException.class, () -> ts.setBill(b, null));
		// A target bill outside BILLING is refused.
		assertThrows(IllegalAccessException.class, () -> ts.setBill(a, bill(7, BillStatus.BILLED)));
		a.mStatus = BillStatus.PAID;
		// The current bill must itself still be in BILLING before the slot may leave it.
		assertThrows(IllegalAccessException.class, () -> ts.setBill(a, b));
		// The refused calls leave the slot on bill 5.
		assertEquals(5, ts.getBillId());
		a.mStatus = BillStatus.BILLING;
		// Passing null as the new bill detaches the slot, leaving bill id 0.
		ts.setBill(a, null);
		assertEquals(0, ts.getBillId());
	}

	@Test
	void parentWalks() throws Exception {
		final Project a = project(1, "A", null);
		final Project b = project(2, "B", a);
		final Project c = project(3, "C", b);
		b.mIsBillingProject = true;

		// Depth counts from the top: 0 is the root A, and a depth past the chain gives the nearest
		// parent B; a root itself gives null.
		assertSame(a, c.getParentByDepth(0));
		assertSame(b, c.getParentByDepth(5));
		assertNull(a.getParentByDepth(0));
		assertEquals("A - B - C", c.getFullName());
		// The billing name is only the name of the nearest billing project, not the path below it.
		assertEquals("B", c.getFullName_billing());
		assertSame(b, c.getParent_billing());
		// The nearest billing project may be the project itself; when there is none, the result is
		// null.
		assertSame(b, b.getParent_billing());
		assertNull(a.getParent_billing());
		// isInHierarchyOf holds for descendants, not for ancestors.
		assertTrue(c.isInHierarchyOf(a));
		assertFalse(a.isInHierarchyOf(c));
	}

	private static Bill bill(long pId, BillStatus pStatus) throws Exception {
		final Bill ret = new Bill(true);
		// The id is set directly through JcPAClass, with no save.
		JcPAClass.setId(ret, pId);
		ret.mStatus = pStatus;
		return ret;
	}

	private static Project project(long pId, String pName, Project pParent) throws Exception {
		final Project ret = new Project();
		JcPAClass.setId(ret, pId);
		ret.mName = pName;
		ret.mParent = pParent;
		return ret;
	}
}
