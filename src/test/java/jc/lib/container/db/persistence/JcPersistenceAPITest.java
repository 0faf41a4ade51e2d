/*
 * Runs the persistence API against a MySQL database that is dropped and opened again through
 * KittenDB, so each run starts empty. One static API instance serves all tests, which share the
 * database and leave their rows in place. Calling reset between steps empties what the API holds
 * in memory, so the next load reads the rows back. The tests cover save, update and delete, saving
 * through references, reference cycles, one object per id, and the forms of loading an id that has
 * no row.
 */
package jc.lib.container.db.persistence;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.entities.Client;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.BillStatus;
import jc.io.net.http.projectmanager.entities.enums.ProjectType;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.util.KittenDB;
import jc.lib.container.db.JcDb;
import jc.lib.container.db.persistence.connectors.JcPaConnectorMySQL;
import jc.lib.java.lang.exceptions.clientside.entity.JcXEntityNotFoundException;

/** The persistence API on a database that starts empty, joined as UProject joins it. */
class JcPersistenceAPITest {
	/**
	 * Shared by every test, so rows saved by one test stay visible to the next.
	 */
	private static JcPersistenceAPI sPA;

	@BeforeAll
	static void connect() throws Exception {
		// initDB is called once to get a connection that can run the DROP, then again so the API
		// works on the newly created database.
		KittenDB.initDB("ficken").sqlExecute("DROP DATABASE httpkitten_ficken");
		final JcDb db = KittenDB.initDB("ficken");
		sPA = new JcPersistenceAPI(new JcPaConnectorMySQL(db));
	}

	@Test
	void saveLoadUpdateDeleteAndResetOnAnEmptyDatabase() throws Exception {
		final Client client = new Client();
		client.mName = "Ünïcode € client";
		final Bill bill = new Bill();
		bill.mName = "bill";
		bill.mClient = client;
		bill.mStatus = BillStatus.PAID;
		bill.mBilledDate = new Date(1_700_000_000_123L);
		// Saving the bill also saves the client it references, so both get ids.
		sPA.save(bill);
		assertTrue(client.mId > 0 && bill.mId > 0);

		// reset forgets loaded objects, so the next load builds a new instance from the row, as
		// assertNotSame checks.
		sPA.reset();
		final Bill loaded = sPA.loadInstance(Bill.class, bill.mId);
		assertNotSame(bill, loaded);
		assertEquals("Ünïcode € client", loaded.mClient.mName);
		assertEquals(BillStatus.PAID, loaded.mStatus);
		// The date comes back with its milliseconds, and a date that was never set comes back
		// null.
		assertEquals(bill.mBilledDate, loaded.mBilledDate);
		assertNull(loaded.mPaidDate);

		loaded.mName = "renamed";
		// Saving an object that already has an id updates its row, so only one bill named renamed
		// exists afterwards.
		sPA.save(loaded);
		sPA.reset();
		assertEquals(1, sPA.loadInstances(Bill.class, "WHERE mname=?", "renamed").size());

		// delete reports success with true; afterwards, loading with a null fallback returns null
		// instead of throwing.
		assertTrue(sPA.delete(sPA.loadInstance(Bill.class, bill.mId)));
		assertNull(sPA.loadInstance(Bill.class, bill.mId, null));
	}

	@Test
	void slotsWithoutDefaultConstructorKeepPrivateFieldsAndAreFoundByWhereText() throws Exception {
		final Project p = new Project();
		p.mName = "slots";
		p.mPayPerHour = 12.5f;
		p.mType = ProjectType.TODO;
		sPA.save(p);
		final TimeSlot ts = new TimeSlot(p, "cat", "desc");
		ts.mStatus = TimeSlotStatus.BILLED;
		final Bill b = new Bill();
		sPA.save(b);
		// b is saved first so the slot has a bill id to store.
		ts.setBill(null, b);
		sPA.save(ts);

		sPA.reset();
		// The where text names columns by the lowercased field names, matches statuses by their
		// ordinals and takes parameters as strings.
		final ArrayList<TimeSlot> found = sPA.loadInstances(TimeSlot.class, "WHERE mprojectid=? AND mstatus=" + TimeSlotStatus.BILLED.ordinal() + " ORDER BY mstart DESC LIMIT 5", "" + p.mId);
		assertEquals(1, found.size());
		// The bill id is a private field of TimeSlot, and TimeSlot has no default constructor, yet
		// both load back.
		assertEquals(b.mId, found.get(0).getBillId());
		assertEquals("desc", found.get(0).mTaskDesc);
		final Project lp = sPA.loadInstance(Project.class, p.mId);
		assertEquals(12.5f, lp.mPayPerHour);
		assertEquals(ProjectType.TODO, lp.mType);
		// mIsActive was never set and still loads as true.
		assertTrue(lp.mIsActive);
	}

	@Test
	void oneObjectPerIdAndReferenceCycles() throws Exception {
		final Project a = new Project();
		final Project b = new Project();
		a.mName = "cycle a";
		b.mName = "cycle b";
		a.mParent = b;
		b.mParent = a;
		// Saving a also saves b through mParent; the cycle does not repeat the save, and each
		// project gets its own id.
		sPA.save(a);
		assertTrue(a.mId > 0 && b.mId > 0 && a.mId != b.mId);

		final Project child = new Project();
		child.mName = "child";
		child.mParent = a;
		sPA.save(child);

		sPA.reset();
		final Project la = sPA.loadInstance(Project.class, a.mId);
		assertEquals("cycle b", la.mParent.mName);
		// After reset one object stands for each id, so the cycle closes on the same instance.
		assertSame(la, la.mParent.mParent);
		assertSame(la, sPA.loadInstance(Project.class, "WHERE mname=?", "cycle a"));
		Project listed = null, listedChild = null;
		// The list also holds projects from the other tests, so it is matched by id.
		for (final Project p : sPA.loadInstances(Project.class)) {
			if (p.mId == a.mId) listed = p;
			if (p.mId == child.mId) listedChild = p;
		}
		assertSame(la, listed);
		// Listing returns the same instances as single loads, and the child's parent is that same
		// object.
		assertSame(listed, listedChild.mParent);
	}

	@Test
	void theThreeFormsOfLoadingAMissingId() throws Exception {
		// Without a fallback a missing id throws; with a fallback object, that object comes back.
		assertThrows(JcXEntityNotFoundException.class, () -> sPA.loadInstance(Client.class, 987654321L));
		final Client fallback = new Client();
		assertSame(fallback, sPA.loadInstance(Client.class, 987654321L, fallback));
		// loadInstance2 takes a supplier for the fallback, and a null supplier yields null.
		assertNull(sPA.loadInstance2(Client.class, 987654321L, null));
		assertSame(fallback, sPA.loadInstance2(Client.class, 987654321L, () -> fallback));
		// A where query with no match gives null.
		assertNull(sPA.loadInstance(Client.class, "WHERE mname=?", "nobody"));
	}
}
