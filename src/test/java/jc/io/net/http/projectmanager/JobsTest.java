/*
 * Starts the program once in this JVM on a free loopback port with debug mode on, then drives each
 * of its jobs over HTTP and checks status codes, headers, page text and the rows the program
 * writes, read back through UProject.sPA. Test data goes in through the same form posts a browser
 * sends (newProject, newSlot, newClient, newBill) and is then found again by a name or description
 * made unique with uniq, so repeated runs against the same database do not pick up each other's
 * rows. The get and post helpers prepend sBase, so they only work after start has run. Tests that
 * turn jc.debug off set it back in finally, because the other tests send no cookie and depend on
 * the debug login.
 */
package jc.io.net.http.projectmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.entities.Client;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.BillStatus;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.util.Currency;
import jc.io.net.http.projectmanager.util.KittenDB;
import jc.io.net.http.projectmanager.util.UProject;
import jc.lib.lang.date.JcUDate;

/**
 * One test a job of the program, sent as a browser sends it to the program started by its main
 * method on the repo's web root, debug mode on.
 */
class JobsTest {
	/**
	 * Redirects are never followed, so a test sees the 302 itself and can check its Location
	 * header; one client serves every request.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
	/**
	 * Set by start to the server's scheme, host and port; paths passed to get and post are
	 * appended to it.
	 */
	private static String sBase;
	/**
	 * Everything main printed while starting, kept for the test that checks the start text.
	 */
	private static String sStartOutput;

	@BeforeAll
	static void start() throws Throwable {
		// Set before main runs, so the server starts in debug mode and requests without a session
		// are logged in locally.
		System.setProperty("jc.debug", "true");
		final int port = freePort();
		sBase = "http://127.0.0.1:" + port;
		// main gets the port as text, the directory www and the context path /, the same three
		// arguments as a command line.
		sStartOutput = captureOut(() -> JcProjectManager.main(new String[] { port + "", "www", "/" }));
	}

	/**
	 * Lets a lambda throw checked exceptions, which Runnable does not allow; main declares such
	 * exceptions.
	 */
	interface Run {
		void run() throws Throwable;
	}

	/** @return what pRun prints to System.out */
	private static String captureOut(Run pRun) throws Throwable {
		// The old stream is kept so that finally can restore it even when pRun throws; otherwise
		// all later output of every test would go into this buffer.
		final PrintStream out = System.out;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once, and UTF-8 matches the charset
		// used to decode it on return.
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			pRun.run();
		} finally {
			System.setOut(out);
		}
		// Reached only when pRun returned normally; if it threw, the exception propagates and the
		// captured text is dropped.
		return buf.toString(StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- program and server

	@Test
	void startPrintsTitleUsageSettingsAndRefusesBadArguments() {
		// The captured start text must begin with the title and version, contain the usage line
		// and the context path, and end with the ready line.
		assertTrue(sStartOutput.startsWith("JC Project Manager 1.9.3"), sStartOutput);
		assertTrue(sStartOutput.contains("java -jar JcProjectManager.jar [port] [directory] [context path]"));
		assertTrue(sStartOutput.contains("HTTP Context Path: [/]"));
		assertTrue(sStartOutput.trim().endsWith("Server ready."));
		// Each call gives main one flaw: too few arguments, a port that is not a number, a
		// directory that does not exist, or a blank context path, and each flaw must end in its
		// own exception type.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> JcProjectManager.main(new String[] { "1" }));
		assertThrows(NumberFormatException.class, () -> JcProjectManager.main(new String[] { "x", "www", "/" }));
		assertThrows(java.io.FileNotFoundException.class, () -> JcProjectManager.main(new String[] { "1", "no-such-dir", "/" }));
		assertThrows(IllegalArgumentException.class, () -> JcProjectManager.main(new String[] { "1", "www", " " }));
	}

	@Test
	void filesAreServedFromTheDirectoryAndUnknownOnesGet404() throws Exception {
		// A file under the web root comes back with a content type taken from its extension.
		final HttpResponse<String> png = get("/img/download.png");
		assertEquals(200, png.statusCode());
		assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
		final HttpResponse<String> none = get("/nothing/here.txt");
		assertEquals(404, none.statusCode());
		assertTrue(none.body().contains("File cannot be found: /nothing/here.txt"));

		// A second server with the context path /app refuses a path outside that context with 404
		// and says why.
		final int port = freePort();
		new JcProjectManager(port, new File("www"), "/app");
		final HttpResponse<String> outside = send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/img/download.png")));
		assertEquals(404, outside.statusCode());
		assertTrue(outside.body().contains("is not within this server's HTTP context [/app]"));
	}

	@Test
	void errorsBecomePagesWithTheirCode() throws Exception {
		// A missing parameter gives 400, an id with no row gives 404, and any other refused
		// request gives the code 520 with the message on the page.
		final HttpResponse<String> missing = get("/project/showDetails");
		assertEquals(400, missing.statusCode());
		assertTrue(missing.body().contains("Parameter [id] is missing!"));
		final HttpResponse<String> notFound = get("/project/showDetails?id=999999999");
		assertEquals(404, notFound.statusCode());
		final HttpResponse<String> other = get("/bill/delete?itemId=1&deleteConfirmation=nope");
		assertEquals(520, other.statusCode());
		assertTrue(other.body().contains("Wrong delete confirmation code!"));
	}

	@Test
	void homeRedirectsToPrios() throws Exception {
		assertRedirect("/project/showListPrios", get("/"));
	}

	@Test
	void indexListsEveryServletAddress() throws Exception {
		// Each of the four index aliases must list the sample addresses as links; five addresses
		// spread over the servlets are checked.
		for (final String alias : new String[] { "/index", "/index.html", "/index.htm", "/index.php" }) {
			final HttpResponse<String> r = get(alias);
			assertEquals(200, r.statusCode());
			for (final String address : new String[] { "/session/login", "/bill/downloadGenerate", "/x12", "/project/showBilling2", "/server/restart" })
				assertTrue(r.body().contains("href='" + address + "'"), address);
		}
	}

	@Test
	void loginShowsTheMaskAndRefusesAWrongPassword() throws Exception {
		final HttpResponse<String> mask = get("/session/login");
		assertTrue(mask.body().contains("name='password'"));
		// A wrong password is answered with 401 and the reason on the page.
		final HttpResponse<String> wrong = post("/session/login", "username", "me", "password", "wrong");
		assertEquals(401, wrong.statusCode());
		assertTrue(wrong.body().contains("Password invalid!"));
	}

	@Test
	void guardRedirectsToLoginWithoutSessionAndLogsInLocallyInDebugMode() throws Exception {
		final HttpResponse<String> debug = get("/project/showToDos");
		assertEquals(200, debug.statusCode());
		// In debug mode the guard creates a session and sends its cookie; split on ";" keeps only
		// name=value, dropping the cookie attributes, so it can be sent back as a Cookie header.
		final String cookie = debug.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
		assertTrue(cookie.startsWith("JC_KITTEN_PM="));
		// Changed after the server started, so this only works if the server reads jc.debug on
		// each request, as the asserts below expect.
		System.setProperty("jc.debug", "false");
		try {
			assertRedirect("/session/login", get("/project/showToDos"));
			assertEquals(200, get("/project/showToDos", "Cookie", cookie).statusCode());
			// logout drops the session: the same cookie no longer opens the page
			assertRedirect("/index", get("/session/logout", "Cookie", cookie));
			assertRedirect("/session/login", get("/project/showToDos", "Cookie", cookie));
		} finally {
			System.setProperty("jc.debug", "true");
		}
	}

	@Test
	void serverInfoAndResets() throws Exception {
		// The info page is only checked for a heading.
		assertTrue(get("/server/info").body().contains("<h1>"));
		final long id = newProject(uniq("Reset"), 0, "", 0);
		// Loaded before the reset so the object can be compared with the one loaded after it.
		final Project before = UProject.sPA.loadInstance(Project.class, id);
		assertEquals(302, get("/server/resetDBPersistence").statusCode());
		final Project after = UProject.sPA.loadInstance(Project.class, id);
		// After resetDBPersistence the same id gives a new object with the same name, so cached
		// instances were dropped and the row was read again.
		assertNotSame(before, after);
		assertEquals(before.mName, after.mName);
		// After the servlets are reset, a guarded page must still answer normally.
		assertEquals(302, get("/server/resetServlets").statusCode());
		assertEquals(200, get("/project/showToDos").statusCode());
	}

	@Test
	void restartAnswersThenEndsTheProcess() throws Exception {
		final int port = freePort();
		// A separate JVM with the same class path runs the program, because restart ends the whole
		// process; the database host and password are passed on from this JVM's properties.
		final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Djc.debug=true", "-Dkittendb.host=127.0.0.1", "-Dkittendb.password=" + System.getProperty("kittendb.password"),
				JcProjectManager.class.getName(), port + "", "www", "/").redirectErrorStream(true).start();
		try {
			final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
			String line;
			// Reads the merged output until the ready line; a null line means the process ended
			// before it was ready.
			while ((line = r.readLine()) != null && !line.contains("Server ready.")) {}
			assertNotNull(line);
			final HttpResponse<String> page = send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/server/restart")));
			// The restart page answers first and tells the browser to reload via a refresh meta
			// tag.
			assertTrue(page.body().contains("http-equiv='refresh'"));
			// Drains the rest of the output on another thread so the child process cannot block on
			// a full pipe while shutting down.
			new Thread(() -> { try { r.transferTo(java.io.Writer.nullWriter()); } catch (final Exception e) { /* process ended */ } }).start();
			// The process must end by itself within 20 seconds with exit code 0.
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			// Kills the process if an assert failed before it ended; after a normal exit this has
			// no effect.
			p.destroyForcibly();
		}
	}

	// ---------------------------------------------------------------- projects

	@Test
	void priosShowPriorityProjectsOpenSlotsAndAWorkingResumeLink() throws Exception {
		final String name = uniq("Prio");
		// Priority 7 and pay 50 put the project on the priorities page.
		final long id = newProject(name, 0, "50", 7);
		final String desc = uniq("resume me");
		// The page shows only the latest closed slots, so this one starts after every slot already stored.
		final TimeSlot latest = UProject.sPA.loadInstance(TimeSlot.class, "WHERE mstatus<>? ORDER BY mstart DESC LIMIT 1", "" + TimeSlotStatus.OPEN.ordinal());
		// Now, or one minute past the latest stored start if that is later; with a latest start of
		// 10:00 and a current time of 09:30, the slot starts at 10:01.
		final long start = Math.max(System.currentTimeMillis(), latest == null ? 0 : latest.mStart.getTime() + 60_000);
		newSlot(id, desc, JcUDate.JSON_FORMAT2.format(start), JcUDate.JSON_FORMAT2.format(start + 3_600_000), "CLOSED");
		final String open = uniq("still open");
		// An empty end leaves the slot open; the page lists open slots together with their
		// description.
		final long openId = newSlot(id, open, "2026-12-02T08:00", "", "OPEN");

		final String page = get("/project/showListPrios").body();
		assertTrue(page.contains(name));
		assertTrue(page.contains(open));
		// The resume link carries the description with spaces as %20; quoting keeps the digits and
		// spaces from uniq literal in the pattern.
		final Matcher m = Pattern.compile("<a href='(/timeslot/save\\?[^']*description=" + Pattern.quote(desc.replace(" ", "%20")) + "[^']*)'>resume</a>").matcher(page);
		assertTrue(m.find(), page);
		// The href is HTML-escaped, so &amp; becomes & before the request.
		assertEquals(302, get(m.group(1).replace("&amp;", "&")).statusCode());
		// Resuming closes the slot that was still open.
		assertEquals(TimeSlotStatus.CLOSED, UProject.sPA.loadInstance(TimeSlot.class, openId).mStatus);
		// Exactly one slot with the resumed description and status value 0 must exist: the new
		// one, on the same project and started within a minute of now.
		final ArrayList<TimeSlot> resumed = UProject.sPA.loadInstances(TimeSlot.class, "WHERE mtaskdesc=? AND mstatus=0", desc);
		assertEquals(1, resumed.size());
		assertEquals(id, resumed.get(0).mProjectId);
		assertTrue(Math.abs(resumed.get(0).mStart.getTime() - System.currentTimeMillis()) < 60_000);
	}

	@Test
	void projectListShowsTheTreeAndCreatesRootProjects() throws Exception {
		final String parent = uniq("Tree");
		final long parentId = newProject(parent, 0, "10", 0);
		final String child = uniq("Leaf");
		final long childId = newProject(child, parentId, "", 0);
		final String page = get("/project/showList").body();
		// The child is listed after its parent in the tree.
		assertTrue(page.indexOf(parent) < page.indexOf(child));
		assertTrue(page.contains("(BS10)") && page.contains("(BS10i)"));
		// The root creation link is followed as found on the page, and it must open the create
		// form.
		final Matcher root = Pattern.compile("<a href='([^']*)'>Create new root Note</a>").matcher(page);
		assertTrue(root.find());
		final String form = get(root.group(1)).body();
		assertTrue(form.contains("Create new Project"), form);

		get("/project/deactivate?id=" + childId);
		assertFalse(get("/project/showList").body().contains(child));
		assertTrue(get("/project/showList?showAll=true").body().contains(child));
		assertTrue(get("/project/showList?projectId=" + parentId).body().contains(parent + " Details"));
	}

	@Test
	void detailsShowSlotsWithDurations() throws Exception {
		final long id = newProject(uniq("Details"), 0, "", 0);
		// From 10:00 to 12:30 is 150 minutes, which the details page shows as 2h 30m.
		newSlot(id, uniq("two and a half"), "2026-11-02T10:00", "2026-11-02T12:30", "CLOSED");
		assertTrue(get("/project/showDetails?id=" + id).body().contains("2h 30m"));
	}

	@Test
	void editProjectShowsTheFormThatSaveReads() throws Exception {
		final long parentId = newProject(uniq("EditParent"), 0, "12.5", 3);
		final long id = newProject(uniq("Edit"), parentId, "", 0);
		final String form = get("/project/edit?id=" + id).body();
		// Every field that save reads must appear on the edit form, so the form and the save
		// handler stay in step.
		for (final String field : new String[] { "id", "parentId", "name", "payPerHour", "isBillingProject", "isActive", "type", "showOnBill", "prio" })
			assertTrue(form.contains("name='" + field + "'"), field);
		assertTrue(form.contains("value='null'"));
		// The client view link with its key may appear with or without HTML-escaped ampersands;
		// either is accepted.
		assertTrue(form.contains("showBilling2?projectId=" + id + "&amp;safeKey=") || form.contains("showBilling2?projectId=" + id + "&safeKey="));
		// The current parent is preselected in the parent list.
		assertTrue(form.contains("<option value='" + parentId + "' selected"));
		final String todo = get("/project/edit?id=0&parentId=" + parentId + "&type=TODO&showOnBill=false").body();
		assertTrue(todo.contains("Create new Project"));
	}

	@Test
	void saveProjectCreatesUpdatesAndRefusesItselfAsParent() throws Exception {
		final long id = newProject(uniq("Save"), 0, "20", 1);
		// The text null for payPerHour must store no pay; isBillingProject and showOnBill are left
		// out, as an unchecked box sends nothing, so showOnBill becomes false.
		post("/project/save", "id", "" + id, "parentId", "0", "name", "renamed " + id, "payPerHour", "null", "isActive", "on", "type", "5", "prio", "4");
		// Drops cached objects so the load below reads what the save wrote to the database.
		UProject.sPA.reset();
		final Project p = UProject.sPA.loadInstance(Project.class, id);
		assertEquals("renamed " + id, p.mName);
		assertNull(p.mPayPerHour);
		assertEquals(4, p.mPriority);
		assertFalse(p.mShowOnBill);
		// A project named as its own parent is refused with 520 and a message.
		final HttpResponse<String> self = post("/project/save", "id", "" + id, "parentId", "" + id, "name", "x", "payPerHour", "", "type", "1");
		assertEquals(520, self.statusCode());
		assertTrue(self.body().contains("Project cannot be its own parent!"));
	}

	@Test
	void toDosListActiveTodoProjects() throws Exception {
		final String todo = uniq("Todo");
		final long parent = newProject(uniq("TodoParent"), 0, "", 0);
		post("/project/save", "id", "0", "parentId", "" + parent, "name", todo, "payPerHour", "", "isActive", "on", "type", "7", "prio", "5");
		assertTrue(get("/project/showToDos").body().contains(todo));
	}

	@Test
	void timelineTotalsEachDay() throws Exception {
		final long id = newProject(uniq("Timeline"), 0, "40", 0);
		// a day without slots of earlier runs, so that its total holds only the two below
		java.time.LocalDate day = java.time.LocalDate.of(2001, 1, 1).plusDays(System.nanoTime() % 9000);
		while (UProject.sPA.loadInstance(TimeSlot.class, "WHERE DATE(mstart)=?", day.toString()) != null) day = day.plusDays(1);
		// One hour plus half an hour is 1:30; at 40 per hour that is 1.5 × 40 = 60.00, the total
		// expected under the day's heading.
		newSlot(id, uniq("morning"), day + "T08:00", day + "T09:00", "CLOSED");
		newSlot(id, uniq("noon"), day + "T12:00", day + "T12:30", "CLOSED");
		final String page = get("/project/showTimeline").body();
		// Day headings use the two-digit-year format; the total is searched only after this
		// heading, so another day's total cannot match.
		final int at = page.indexOf("<b>" + day.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yy")) + "</b>");
		assertTrue(at >= 0, page);
		assertTrue(page.indexOf("Total Duration: </b>1:30 (60.00 €)", at) > at, page);
	}

	@Test
	void billingSetsStatusAssignsToBillsAndProjects() throws Exception {
		final long id = newBillingProject(uniq("Billing"));
		final long other = newProject(uniq("Target"), 0, "", 0);
		final long a = newSlot(id, uniq("bill a"), "2026-09-01T08:00", "2026-09-01T09:00", "CLOSED");
		final long b = newSlot(id, uniq("bill b"), "2026-09-02T08:00", "2026-09-02T10:00", "CLOSED");
		final String page = get("/project/showBilling?action=showCLOSED").body();
		assertTrue(page.contains("function checkboxSelectAll") && page.contains("checkboxSelectWith(this"));
		assertTrue(page.contains("value='" + a + "'"));
		assertTrue(page.contains("<a href='/project/edit?id=0&parentId=" + id + "&type=TODO&showOnBill=false'>+ToDo</a>"));

		final long billId = newBill(uniq("BillingBill"), newClient(uniq("BillingClient")), "BILLING", "");
		// Assigning a slot to a bill redirects back to the same list, and the slot then carries
		// the bill id.
		assertRedirect("?action=showCLOSED", get("/project/showBilling?action=assignToBill-CLOSED&billId=" + billId + "&tsid=" + a));
		assertEquals(billId, UProject.sPA.loadInstance(TimeSlot.class, a).getBillId());
		// The same action without any tsid is refused with 520.
		assertEquals(520, get("/project/showBilling?action=assignToBill-CLOSED&billId=" + billId).statusCode());

		final long billed = newBill(uniq("BilledBill"), newClient(uniq("BilledClient")), "BILLED", "2026-12-01");
		// A bill in status BILLED refuses new slots, and the page says so.
		final HttpResponse<String> refused = get("/project/showBilling?action=assignToBill-CLOSED&billId=" + billed + "&tsid=" + b);
		assertTrue(refused.body().contains("Cannot assign Timeslots to a Bill with status BILLED!"));

		get("/project/showBilling?action=assignToProject-CLOSED&newParentProjectId=" + other + "&tsid=" + b);
		assertEquals(other, UProject.sPA.loadInstance(TimeSlot.class, b).mProjectId);
		// Setting slots paid redirects to the list of paid slots.
		assertRedirect("?action=showPAID", get("/project/showBilling?action=setPAID&tsid=" + b));
		assertEquals(TimeSlotStatus.PAID, UProject.sPA.loadInstance(TimeSlot.class, b).mStatus);
	}

	@Test
	void billAndPayProjectMoveItsSlots() throws Exception {
		final long id = newProject(uniq("BillPay"), 0, "30", 0);
		final long ts = newSlot(id, uniq("to bill"), "2026-08-01T08:00", "2026-08-01T09:00", "CLOSED");
		// Billing a project moves its closed slots to BILLED, and paying it moves them on to PAID;
		// both answer with a redirect.
		assertEquals(302, get("/project/bill?projectId=" + id).statusCode());
		assertEquals(TimeSlotStatus.BILLED, UProject.sPA.loadInstance(TimeSlot.class, ts).mStatus);
		assertEquals(302, get("/project/pay?projectId=" + id).statusCode());
		assertEquals(TimeSlotStatus.PAID, UProject.sPA.loadInstance(TimeSlot.class, ts).mStatus);
	}

	@Test
	void clientViewNeedsTheSafeKey() throws Exception {
		final long id = newBillingProject(uniq("ClientView"));
		final String desc = uniq("shown to client");
		newSlot(id, desc, "2026-07-01T08:00", "2026-07-01T10:00", "CLOSED");
		// Reads the key from the link on the edit page, with or without the escaped ampersand.
		final Matcher m = Pattern.compile("showBilling2\\?projectId=" + id + "&(?:amp;)?safeKey=(\\w+)").matcher(get("/project/edit?id=" + id).body());
		assertTrue(m.find());
		final HttpResponse<String> view = get("/project/showBilling2?projectId=" + id + "&safeKey=" + m.group(1));
		assertEquals(200, view.statusCode());
		// The client view shows the slot and its length, two hours written as 2h 00m.
		assertTrue(view.body().contains(desc) && view.body().contains("2h 00m"));
		// Swaps only the first character between 0 and 1, so the key differs from the real one but
		// keeps its length and characters.
		final String wrongKey = (m.group(1).charAt(0) == '0' ? "1" : "0") + m.group(1).substring(1);
		final HttpResponse<String> wrong = get("/project/showBilling2?projectId=" + id + "&safeKey=" + wrongKey);
		assertTrue(wrong.body().contains("Wrong key!"));
		assertNotEquals(200, wrong.statusCode());
	}

	// ---------------------------------------------------------------- time slots

	@Test
	void editTimeslotShowsTheFormThatSaveReads() throws Exception {
		final long id = newProject(uniq("EditSlot"), 0, "", 0);
		// The start has seconds, which the form must keep in the input value.
		final long ts = newSlot(id, uniq("edit me"), "2026-06-01T08:00:05", "2026-06-01T09:00", "CLOSED");
		final String form = get("/timeslot/edit?timeslotId=" + ts).body();
		for (final String field : new String[] { "createTimeslotForProjectId", "timeslotId", "category", "description", "start", "end", "status" })
			assertTrue(form.contains("name='" + field + "'"), field);
		assertTrue(form.contains("value='2026-06-01T08:00:05'"));
		// The form also opens for a new slot of a project, and with no parameters at all.
		assertTrue(get("/timeslot/edit?createTimeslotForProjectId=" + id + "&timeslotId=0").body().contains("name='description'"));
		assertTrue(get("/timeslot/edit").body().contains("name='description'"));
	}

	@Test
	void saveTimeslotCreatesAndUpdates() throws Exception {
		final long id = newProject(uniq("SaveSlot"), 0, "", 0);
		final long ts = newSlot(id, uniq("first"), "2026-05-01T08:00", "", "OPEN");
		// Saves over the slot's own id, so the row is updated instead of a new one added.
		post("/timeslot/save", "createTimeslotForProjectId", "" + id, "timeslotId", "" + ts, "category", "c2", "description", "changed " + ts, "start", "2026-05-01T08:00", "end", "2026-05-01T09:15", "status", "CLOSED");
		UProject.sPA.reset();
		final TimeSlot t = UProject.sPA.loadInstance(TimeSlot.class, ts);
		assertEquals("changed " + ts, t.mTaskDesc);
		// From 08:00 to 09:15 is 75 minutes, 75 × 60,000 = 4,500,000 ms.
		assertEquals(75 * 60_000L, t.getDurationMs());
		assertEquals(TimeSlotStatus.CLOSED, t.mStatus);
	}

	@Test
	void closeTimeslotEndsItNow() throws Exception {
		final long ts = newSlot(newProject(uniq("Close"), 0, "", 0), uniq("to close"), "2026-04-01T08:00", "", "OPEN");
		// Closing an open slot redirects and sets its end to the current time, within a minute.
		assertEquals(302, get("/timeslot/close?closeTimeslotId=" + ts).statusCode());
		final TimeSlot t = UProject.sPA.loadInstance(TimeSlot.class, ts);
		assertEquals(TimeSlotStatus.CLOSED, t.mStatus);
		assertTrue(Math.abs(t.mEnd.getTime() - System.currentTimeMillis()) < 60_000);
	}

	// ---------------------------------------------------------------- bills

	@Test
	void billListShowsSumsDownloadAndTaxTable() throws Exception {
		final long clientId = newClient(uniq("ListClient"));
		final String name = uniq("ListBill");
		// A BILLED bill refuses assignment through the page, so the slot is put on it directly.
		final long billId = newBill(name, clientId, "BILLED", "2026-02-14");
		final long project = newProject(uniq("ListProject"), 0, "100", 0);
		final long ts = newSlot(project, uniq("listed"), "2026-02-01T08:00", "2026-02-01T09:00", "CLOSED");
		assignDirectly(ts, billId);
		final String page = get("/bill/showList").body();
		// One hour at 100 per hour is 100,00 €; 19,00 € on top gives 119,00 €, written with a
		// decimal comma.
		assertTrue(page.contains("100,00 €") && page.contains("19,00 €") && page.contains("119,00 €"), page);
		assertTrue(page.contains("/bill/downloadGenerate?billId=" + billId));
		// The tax table must have a row with the year 2026 followed by a cell holding 1.
		assertTrue(Pattern.compile("<td[^>]*>2026</td><td[^>]*>1</td>").matcher(page).find());
	}

	@Test
	void editBillShowsFormSlotsAndDeleteForm() throws Exception {
		final long billId = newBill(uniq("EditBill"), newClient(uniq("EditBillClient")), "BILLING", "");
		final long ts = newSlot(newProject(uniq("EditBillProject"), 0, "10", 0), uniq("on bill"), "2026-03-01T08:00", "2026-03-01T09:00", "CLOSED");
		get("/project/showBilling?action=assignToBill-CLOSED&billId=" + billId + "&tsid=" + ts);
		final String form = get("/bill/edit?billId=" + billId).body();
		for (final String field : new String[] { "billId", "name", "clientId", "status", "createdDate", "payuntilDate", "billedDate", "paidDate", "vattedDate", "projectValues", "deleteConfirmation" })
			assertTrue(form.contains("name='" + field + "'"), field);
		// The form offers name generation and un-assigning, and lists the slot with its id as a
		// value.
		assertTrue(form.contains("Generate Name") && form.contains("Un-Assign") && form.contains("value='" + ts + "'"));
		// Bill id 0 opens an empty form for a new bill.
		assertTrue(get("/bill/edit?billId=0").body().contains("name='name'"));
	}

	@Test
	void saveBillNeedsAUniqueNameFillsDatesAndCopiesTheStatus() throws Exception {
		final long clientId = newClient(uniq("SaveBillClient"));
		final String name = uniq("SaveBill");
		final long billId = newBill(name, clientId, "BILLING", "");
		final long ts = newSlot(newProject(uniq("SaveBillProject"), 0, "10", 0), uniq("status copied"), "2026-03-01T08:00", "2026-03-01T09:00", "CLOSED");
		assignDirectly(ts, billId);
		// A new bill with a name that already exists is refused.
		final HttpResponse<String> dup = post("/bill/save", billForm("0", name, clientId, "BILLING", ""));
		assertTrue(dup.body().contains("already exists"));
		// The same bill saved as BILLED on 2026-03-20 gets a pay-until date of 10.04.2026, 21 days
		// later, and its slot takes the bill's status.
		post("/bill/save", billForm("" + billId, name, clientId, "BILLED", "2026-03-20"));
		UProject.sPA.reset();
		final Bill bill = UProject.sPA.loadInstance(Bill.class, billId);
		assertEquals(BillStatus.BILLED, bill.mStatus);
		assertEquals("10.04.2026", new java.text.SimpleDateFormat("dd.MM.yyyy").format(bill.mPayUntilDate));
		assertEquals(TimeSlotStatus.BILLED, UProject.sPA.loadInstance(TimeSlot.class, ts).mStatus);
	}

	@Test
	void deleteBillNeedsTheCodeAndNoSlots() throws Exception {
		final long billId = newBill(uniq("DeleteBill"), newClient(uniq("DeleteBillClient")), "BILLING", "");
		final long ts = newSlot(newProject(uniq("DeleteBillProject"), 0, "", 0), uniq("blocks delete"), "2026-03-01T08:00", "2026-03-01T09:00", "CLOSED");
		assignDirectly(ts, billId);
		// A wrong confirmation code is refused before anything else is checked.
		assertTrue(get("/bill/delete?itemId=" + billId + "&deleteConfirmation=delete0124").body().contains("Wrong delete confirmation code!"));
		// With the right code but a slot still on the bill, the delete fails with 500 and the bill
		// stays.
		assertEquals(500, get("/bill/delete?itemId=" + billId + "&deleteConfirmation=delete0123").statusCode());
		// The third argument null is what the load returns for a missing row, as the asserts after
		// deleting show.
		assertNotNull(UProject.sPA.loadInstance(Bill.class, billId, null));
		// A bill id of 0 detaches the slot and leaves the bill's values alone.
		assignDirectly(ts, 0);
		assertEquals(302, get("/bill/delete?itemId=" + billId + "&deleteConfirmation=delete0123").statusCode());
		assertNull(UProject.sPA.loadInstance(Bill.class, billId, null));
	}

	@Test
	void downloadSendsTheBillAsPdf() throws Exception {
		final String clientName = uniq("Pdf Client");
		final long clientId = newClient(clientName);
		final String name = uniq("PdfBill");
		final long billId = newBill(name, clientId, "BILLING", "");
		final String p1 = uniq("Pdf One"), p2 = uniq("Pdf Two");
		final long ts1 = newSlot(newProject(p1, 0, "80", 0), uniq("pdf a"), "2026-01-05T08:00", "2026-01-05T10:00", "CLOSED");
		final long ts2 = newSlot(newProject(p2, 0, "50", 0), uniq("pdf b"), "2026-01-06T08:00", "2026-01-06T09:00", "CLOSED");
		get("/project/showBilling?action=assignToBill-CLOSED&billId=" + billId + "&tsid=" + ts1 + "&tsid=" + ts2);
		get("/bill/showList");
		// Saving as BILLED passes the bill values stored so far back in the form, through
		// billForm.
		post("/bill/save", billForm("" + billId, name, clientId, "BILLED", "2026-01-07"));
		final HttpResponse<byte[]> pdf = CLIENT.send(HttpRequest.newBuilder(URI.create(sBase + "/bill/downloadGenerate?billId=" + billId)).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, pdf.statusCode());
		// The download is offered under the bill's name with a pdf extension.
		assertTrue(pdf.headers().firstValue("Content-Disposition").orElse("").contains(name + ".pdf"));
		try (PDDocument doc = Loader.loadPDF(pdf.body())) {
			final String text = new PDFTextStripper().getText(doc);
			assertTrue(text.contains(clientName) && text.contains(p1) && text.contains(p2), text);
			// 2 h at 80 is 160 and 1 h at 50 is 50, so 210,00 € net; 19% of that is 39,90 €,
			// making 249,90 € in total.
			assertTrue(text.contains("210,00 €") && text.contains("39,90 €") && text.contains("249,90 €"), text);
			assertTrue(text.contains("10.01.2026"), text);
		}

		// Saved straight through the persistence layer, since the bill form always sends a client.
		final Bill noClient = new Bill();
		noClient.mName = uniq("NoClient");
		UProject.sPA.save(noClient);
		assertTrue(get("/bill/downloadGenerate?billId=" + noClient.mId).body().contains("Bill must have a Client!"));
		System.setProperty("jc.debug", "false");
		try {
			// With debug off and no session, the download redirects to the login page like the
			// other guarded pages.
			assertRedirect("/session/login", get("/bill/downloadGenerate?billId=" + billId));
		} finally {
			System.setProperty("jc.debug", "true");
		}
	}

	@Test
	void updateAllCopiesEveryBillStatusToItsSlots() throws Exception {
		final long billId = newBill(uniq("UpdateAll"), newClient(uniq("UpdateAllClient")), "PAID", "2026-01-01");
		final long ts = newSlot(newProject(uniq("UpdateAllProject"), 0, "", 0), uniq("to update"), "2026-01-02T08:00", "2026-01-02T09:00", "CLOSED");
		assignDirectly(ts, billId);
		get("/bill/updateAllBillTimeslotsStatus");
		assertEquals(TimeSlotStatus.PAID, UProject.sPA.loadInstance(TimeSlot.class, ts).mStatus);
	}

	// ---------------------------------------------------------------- clients

	@Test
	void clientListEditSaveAndDelete() throws Exception {
		final String name = uniq("Client");
		final long id = newClient(name);
		assertTrue(get("/client/showList").body().contains(name));
		final String form = get("/client/showEdit?clientId=0").body();
		// The create form must carry every field that save reads.
		for (final String field : new String[] { "clientId", "shortName", "name", "street", "city" })
			assertTrue(form.contains("name='" + field + "'"), field);
		assertTrue(get("/client/showEdit?clientId=" + id).body().contains("value='" + name + "'"));

		// Saving over the client's own id updates the street; a new client with the same name is
		// then refused.
		post("/client/save", "clientId", "" + id, "shortName", "S", "name", name, "street", "New Street 2", "city", "City");
		UProject.sPA.reset();
		assertEquals("New Street 2", UProject.sPA.loadInstance(Client.class, id).mStreet);
		assertTrue(post("/client/save", "clientId", "0", "shortName", "S", "name", name, "street", "", "city", "").body().contains("already exists"));

		final long billId = newBill(uniq("ClientBill"), id, "BILLING", "");
		assertTrue(get("/client/delete?itemId=" + id + "&deleteConfirmation=x").body().contains("Wrong delete confirmation code!"));
		// A client that still has a bill cannot be deleted: the right code gives 500 and the
		// client stays, until the bill is removed.
		assertEquals(500, get("/client/delete?itemId=" + id + "&deleteConfirmation=delete0123").statusCode());
		assertNotNull(UProject.sPA.loadInstance(Client.class, id, null));
		UProject.sPA.delete(UProject.sPA.loadInstance(Bill.class, billId));
		assertEquals(302, get("/client/delete?itemId=" + id + "&deleteConfirmation=delete0123").statusCode());
		assertNull(UProject.sPA.loadInstance(Client.class, id, null));
	}

	// ---------------------------------------------------------------- older servlet and mains

	@Test
	void olderServletDoesTheSameWork() throws Exception {
		final String name = uniq("X12");
		final long id = newProject(name, 0, "60", 0);
		// The older servlet chooses its job by the action parameter instead of by path.
		assertTrue(get("/x12?action=list").body().contains("X12"));
		assertTrue(get("/x12?action=showCreateTimeslot&createTimeslotForProjectId=" + id).body().contains("Create Time Slot"));
		final long ts = newSlot(id, uniq("x12 slot"), "2026-03-03T08:00", "2026-03-03T09:00", "CLOSED");
		// One hour at 60 per hour shows as 60.00 € in bold, with a decimal point unlike the bill
		// pages.
		assertTrue(get("/x12?action=billing").body().contains("<b>60.00 €</b>"));
		get("/x12?action=billProject&projectId=" + id);
		assertEquals(TimeSlotStatus.BILLED, UProject.sPA.loadInstance(TimeSlot.class, ts).mStatus);
		get("/x12?action=payProject&projectId=" + id);
		assertEquals(TimeSlotStatus.PAID, UProject.sPA.loadInstance(TimeSlot.class, ts).mStatus);
		final String details = get("/x12?action=showProjectDetails&projectId=" + id).body();
		assertTrue(details.contains("Project '" + name + "' Description") && details.contains("<td>PAID</td>"), details);
	}

	@Test
	void developerMainsRun() throws Throwable {
		// Connects to the local MariaDB server with the password from the system property, drops
		// the database, and expects KittenDB.main to create it again.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/httpkitten", "httpkitten", System.getProperty("kittendb.password"))) {
			c.createStatement().execute("DROP DATABASE IF EXISTS httpkitten_ficken");
			KittenDB.main(new String[0]);
			final ResultSet rs = c.createStatement().executeQuery("SHOW DATABASES LIKE 'httpkitten_ficken'");
			assertTrue(rs.next());
		}
		// Currency.main prints sample amounts; one of them must appear as -123,56 €.
		assertTrue(captureOut(() -> Currency.main(new String[0])).contains("-123,56 €"));
	}

	// ---------------------------------------------------------------- helpers

	static String uniq(String pName) {
		// The clock value makes the name different on each call and each run, so a later lookup by
		// name finds only this row.
		return pName + " " + System.nanoTime();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed on return so the server
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static HttpResponse<String> send(HttpRequest.Builder pRequest) throws Exception {
		// Bodies are decoded as text; the PDF download uses a byte handler of its own instead.
		return CLIENT.send(pRequest.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> get(String pPath, String... pHeaders) throws Exception {
		final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(sBase + pPath));
		// Extra arguments are name and value pairs, in the form HttpRequest.Builder.headers takes
		// them.
		if (pHeaders.length > 0) b.headers(pHeaders);
		return send(b);
	}

	static HttpResponse<String> post(String pPath, String... pNamesAndValues) throws Exception {
		final StringBuilder form = new StringBuilder();
		// Arguments alternate name and value; only values are URL-encoded, so ("name", "a b")
		// becomes name=a+b, and an odd count fails on the missing value.
		for (int i = 0; i < pNamesAndValues.length; i += 2)
			form.append(i == 0 ? "" : "&").append(pNamesAndValues[i]).append('=').append(URLEncoder.encode(pNamesAndValues[i + 1], StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create(sBase + pPath)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())));
	}

	private static void assertRedirect(String pTarget, HttpResponse<String> pResponse) {
		assertEquals(302, pResponse.statusCode());
		// Only the end of Location is compared, so absolute and relative targets both pass; on
		// failure all headers are shown.
		assertTrue(pResponse.headers().firstValue("Location").orElse("").endsWith(pTarget), pResponse.headers().toString());
	}

	static long newProject(String pName, long pParentId, String pPay, int pPrio) throws Exception {
		// Id 0 asks for a new project; billing, active and showOnBill are checked, with type 4 and
		// the given pay and priority.
		post("/project/save", "id", "0", "parentId", "" + pParentId, "name", pName, "payPerHour", pPay, "isBillingProject", "on", "isActive", "on", "type", "4", "showOnBill", "on", "prio", "" + pPrio);
		// Finds the saved row by its name, which uniq keeps unique.
		return UProject.sPA.loadInstance(Project.class, "WHERE mname=?", pName).mId;
	}

	private static long newBillingProject(String pName) throws Exception {
		return newProject(pName, 0, "60", 0);
	}

	static long newSlot(long pProjectId, String pDesc, String pStart, String pEnd, String pStatus) throws Exception {
		// Id 0 creates a slot; an empty end with status OPEN leaves it open, and the slot is found
		// again by its description.
		post("/timeslot/save", "createTimeslotForProjectId", "" + pProjectId, "timeslotId", "0", "category", "dev", "description", pDesc, "start", pStart, "end", pEnd, "status", pStatus);
		return UProject.sPA.loadInstance(TimeSlot.class, "WHERE mtaskdesc=?", pDesc).mId;
	}

	private static long newClient(String pName) throws Exception {
		post("/client/save", "clientId", "0", "shortName", pName, "name", pName, "street", "Main Street 1", "city", "12345 Town");
		return UProject.sPA.loadInstance(Client.class, "WHERE mname=?", pName).mId;
	}

	/** The bill form as the edit page fills it: a saved bill's values come back in their field. */
	private static String[] billForm(String pId, String pName, long pClientId, String pStatus, String pBilled) throws Exception {
		// A saved bill passes back the project values stored in the database, as the edit page
		// would fill them; a new bill sends none. The created date is always 2026-01-01 and only
		// the billed date is given.
		return new String[] { "billId", pId, "name", pName, "clientId", "" + pClientId, "status", pStatus, "createdDate", "2026-01-01", "payuntilDate", "", "billedDate", pBilled, "paidDate", "", "vattedDate", "", "projectValues", pId.equals("0") ? "" : String.valueOf(UProject.sPA.loadInstance(Bill.class, Long.parseLong(pId)).mProjectValues) };
	}

	private static long newBill(String pName, long pClientId, String pStatus, String pBilled) throws Exception {
		post("/bill/save", billForm("0", pName, pClientId, pStatus, pBilled));
		// The bill is found again by its name, which the callers make unique.
		return UProject.sPA.loadInstance(Bill.class, "WHERE mname=?", pName).mId;
	}

	/** Puts a slot on a bill whatever its status, as the database would hold it; resets the bill's values. */
	private static void assignDirectly(long pSlotId, long pBillId) throws Exception {
		final TimeSlot ts = UProject.sPA.loadInstance(TimeSlot.class, pSlotId);
		// The private field is set by reflection, so the slot goes on the bill without the checks
		// the billing page makes, such as the refusal for BILLED bills.
		final java.lang.reflect.Field f = TimeSlot.class.getDeclaredField("mBillId");
		f.setAccessible(true);
		f.setLong(ts, pBillId);
		UProject.sPA.save(ts);
		// Only a real bill id loads a bill and resets and saves its values.
		if (pBillId > 0) {
			final Bill bill = UProject.sPA.loadInstance(Bill.class, pBillId);
			bill.resetValue();
			UProject.sPA.save(bill);
		}
	}
}
