/*
 * Serves the project-manager pages at "/x12": it reads the "action" request parameter, runs the
 * matching handler, and sends the one HTML page built for that request. Every database access goes
 * through the shared static persistence API, which is created once in the static block. Time slots
 * are opened with showCreateTimeslot/createTimeslot and closed with closeTimeslot. billProject
 * then moves a project's slots from CLOSED to BILLED and from BILLED to PAID, and each step
 * redraws the billing overview. Public helpers used elsewhere style project names by type, build
 * parent-chain links and select lists, and collect all descendants of a project.
 */
package jc.io.net.http.projectmanager.util;

import static jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus.BILLED;
import static jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus.CLOSED;
import static jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus.PAID;
import static jc.lib.lang.date.JcTimeUnit.HOUR;
import static jc.lib.lang.date.JcTimeUnit.MINUTE;
import static jc.lib.lang.date.JcTimeUnit.SECOND;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Category;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.ProjectType;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.servlets.project.EditProject;
import jc.io.net.http.projectmanager.servlets.project.ShowProjectBilling;
import jc.io.net.http.projectmanager.servlets.project.ShowProjectList;
import jc.lib.collection.map.FastEqualsList;
import jc.lib.collection.map.JcMultiMap;
import jc.lib.container.db.JcDb;
import jc.lib.container.db.persistence.JcPersistenceAPI;
import jc.lib.container.db.persistence.connectors.JcPaConnectorMySQL;
import jc.lib.container.iterable.JcUIterable;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.format.html.JcHtmlBuilder.ETdOption;
import jc.lib.format.html.enums.TableCellAlign;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.JcUHttp;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.java.lang.exceptions.clientside.entity.JcXEntityNotFoundException;
import jc.lib.lang.JcUEnum;
import jc.lib.lang.date.JcTimeUnitConfig;
import jc.lib.lang.date.JcUCalendar;
import jc.lib.lang.date.JcUDuration;
import jc.lib.lang.lambdas.JcULambda;
import jc.lib.lang.lambdas.JcULambda.JcLambda_TrT;
import jc.lib.lang.lambdas.JcULambda.JcLambda_TrU;
import jc.lib.lang.string.JcStringBuilder;
import jc.lib.lang.string.JcUString;

@JcAServletAddresses ("/x12")
public class UProject implements IPMServlet {

	// Shared by every handler and helper. It stays null if database setup threw, because the catch
	// block only prints the stack trace.
	public static final JcPersistenceAPI	sPA;
	static {
		// Gives the shared decimal format at least two fraction digits for every page that uses
		// it.
		PMUtil.DECIMALFORMAT.setMinimumFractionDigits(2);
		// The local variable lets the final field be assigned exactly once, at the end, on both
		// the success path and the failure path.
		JcPersistenceAPI pa = null;
		try {
			final JcDb                         db   = KittenDB.initDB("projectmanager");
			final JcPaConnectorMySQL           conn = new JcPaConnectorMySQL(db);
			// The API is never closed here; it lives as long as the class does, so the resource
			// warning is suppressed.
			@SuppressWarnings ("resource")
			final JcPersistenceAPI jcPersistenceAPI = new JcPersistenceAPI(conn);
			pa = jcPersistenceAPI;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		sPA = pa;
	}
	@Override
	public boolean handleRequest(final JcProjectManager pKitten, final JcHttpRequest pRequest, final JcHttpResponse pResponse) throws Exception {
		// If the login check fails, the method returns at once and builds no page content.
		if (USession.ensureLoggedin(pKitten, pRequest, pResponse) == false) return true;
		final JcHtmlBuilder html = new JcHtmlBuilder();
		Index.printMenu(html);
		// ##########################  ACTION
		final String  actionString = JcUString.toValidString(pRequest.getParameters().getValue("action").toString());
		// Actions.list is passed as the fallback when the parameter does not match any constant
		// name.
		final Actions action       = JcUEnum.resolve(Actions.class, actionString, Actions.list);
		// The raw parameter is echoed back, so it is escaped before it goes into HTML.
		html.addBlue("Visiting action " + escapeHtml(actionString) + " aka " + action).addBR();
		// Each branch only appends to html; the response is written once, after the switch.
		switch (action) {
			case list -> {
				UTimeslot.listOpenTimeSlots(html, true);
				listProjects(html);
			}
			case showCreateTimeslot -> showCreateTimeslot(html, pRequest);
			case createTimeslot -> createTimeslot(html, pRequest);
			case closeTimeslot -> closeTimeslot(pRequest, html);
			case showProjectDetails -> showProjectDetails           (html, pRequest);
			case billing -> showBilling                             (html);
			// billProject and payProject share one method, and the status pair picks the step:
			// billing moves CLOSED to BILLED, paying moves BILLED to PAID.
			case billProject -> billProject                         (html,pRequest, CLOSED, BILLED);
			case payProject -> billProject                          (html,pRequest, BILLED, PAID);

			default -> html.addRed("Action '" + escapeHtml(actionString) + "' is not implemented yet!");
		}
		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}

	// Loads the project's slots that are in pFromStatus, switches each one to pToStatus, saves it,
	// and lists it. The billing overview is then appended, so the moved slots show up under their
	// new heading. The query compares against the enum ordinal, so the status column holds
	// ordinals, and reordering TimeSlotStatus would change which stored rows match.
	public static void billProject(JcHtmlBuilder html, JcHttpRequest pRequest, TimeSlotStatus pFromStatus, TimeSlotStatus pToStatus) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		final String projectId 	 = pRequest.getParameters().getValue("projectId").toString();

		final ArrayList<TimeSlot> timeSlots = sPA.loadInstances(TimeSlot.class, "WHERE mstatus=? AND mprojectid=?", ""+pFromStatus.ordinal(), projectId);
		
		html.addH1("Billing Timeslots");
		

		html.addTableStart("border='1'");
		html.addTableHeader("ID", "Description");
		// Each slot is saved on its own. If a save throws partway through, the slots saved earlier
		// keep their new status and no page is sent.
		for (final TimeSlot t : timeSlots) {
			t.mStatus = pToStatus;
			html.addTableRow(""+t.mId, escapeHtml(t.getTaskDesc()));
			sPA.save(t);
		}
		html.addTableEnd();
		showBilling(html);
	}

	// Draws three sections from the same table routine. CLOSED slots get a "Project Billed" link
	// plus the extended list, BILLED slots get a "Project Paid" link, and PAID slots get no link.
	// The {projectId} placeholder in each anchor is filled in per project by printSlotTable.
	private static void showBilling(JcHtmlBuilder html) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		html.addH1("Billing");
		printSlotTable(html, CLOSED, "<a href='?action=" + Actions.billProject + "&projectId={projectId}'>Project Billed</a>", true);
		html.addH1("Billed");
		printSlotTable(html, TimeSlotStatus.BILLED, "<a href='?action=" + Actions.payProject + "&projectId={projectId}'>Project Paid</a>", false);
		html.addH1("Paid");
		printSlotTable(html, TimeSlotStatus.PAID, "", false);
	}



	// Loads every project and every slot with pStatus, then groups the slots by project through an
	// id-to-project map and a multimap. Projects are walked in load order, and those without slots
	// are skipped. A slot whose project id matches no loaded project is filed under a null key, so
	// it never appears, because the loop only visits real projects.
	private static void printSlotTable(JcHtmlBuilder html, TimeSlotStatus pStatus, String pActionAnchor, boolean pExtendedForBilling) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		final Collection<Project> projects  = sPA.loadInstances(Project.class);
		final ArrayList<TimeSlot> timeSlots = sPA.loadInstances(TimeSlot.class, "WHERE mstatus=?", ""+pStatus.ordinal());
		final HashMap<Long, Project > id2project = new HashMap<>();
		for (final Project p : projects) {
			id2project.put(p.mId, p);
		}
		final JcMultiMap<Project, TimeSlot> project2timeslots = new JcMultiMap<>();
		for (final TimeSlot ts : timeSlots) {
			final Long    projectId = ts.mProjectId;
			final Project p         = id2project.get(projectId);
			project2timeslots.put(p, ts);
		}

		html.addTableStart("border='1'");
		html.addTableHeader("Project","ID", "Day", "Start", "End", "Duration", "Status", "Description", "Total duration", "Total price", "Mark");
		for (final Project p : projects) {
			final FastEqualsList<TimeSlot> slots = project2timeslots.getValues(p);
			if (slots == null) continue;
			if (slots.getItemCount() < 1) continue;
			// First pass: the sum of all slot durations, used for the total-duration cell and the
			// price cell.
			Duration total = Duration.ofMillis(0);
			for (final TimeSlot t : slots) {
				final Duration dur = JcUCalendar.dates2duration(t.mStart, t.mEnd);
				total = total.plus(dur);
			}

			// The price is computed once per project from the summed duration, not per slot.
			final String earning   = ShowProjectBilling.times2PayStr(total, p);
			// Example: a project with 3 slots gets one row with four rowspan='3' cells followed by
			// two rows whose project-wide values are empty strings.
			boolean      isFirst = true;
			for (final TimeSlot t : slots) {
				final Duration d      = JcUCalendar.dates2duration(t.mStart, t.mEnd);
				final String   status = t.mStatus.toString();
				// project-wide cells span all rows of the project and are only emitted with its first slot
				final String td1 = (!isFirst)?"":"<td rowspan='" + slots.getItemCount() + "'><b>" + escapeHtml(p.mName)                                                         + "</b></td>";
				final String td2 = (!isFirst)?"":"<td rowspan='" + slots.getItemCount() + "'><b>" + JcUDuration.formatDuration(total, HOUR, MINUTE, SECOND)                   + "</b></td>";
				final String td3 = (!isFirst)?"":"<td rowspan='" + slots.getItemCount() + "'><b>" + earning                                       + "</b></td>";
				final String td4 = (!isFirst)?"":"<td rowspan='" + slots.getItemCount() + "'>"   + pActionAnchor.replace("{projectId}", "" + p.mId)                            + "</td>";
				isFirst = false;
				// The four project-wide values already carry their own td markup, which is why
				// ETdOption.RAW comes before each of them.
				html.addTableRow(ETdOption.RAW, td1,
											  "" + t.mId,
											  PMUtil.DATEFORMAT.format(t.mStart),
											  PMUtil.TIMEFORMAT.format(t.mStart),
											  (t.mEnd == null ? "" : PMUtil.TIMEFORMAT.format(t.mEnd)),
											  TableCellAlign.RIGHT, JcUString.toValidString(JcUDuration.formatDuration(d, HOUR, MINUTE, SECOND)),
											  status,
											  escapeHtml(t.getTaskDesc()),
										  ETdOption.RAW, td2,
										  ETdOption.RAW, td3,
										  ETdOption.RAW, td4
						  );
			}
		}
		html.addTableEnd();

		// Only the CLOSED section passes true, so only slots that are still to be billed get the
		// second list.
		if (!pExtendedForBilling) return;

		// One row per slot: day, start, end, an empty Pause column, and "project - description".
		// The rows follow the same project order as the table above.
		html.addTableStart("border='1'");
		html.addTableHeader("Day", "Start", "End", "Pause", "Description");

		for (final Project p : projects) {
			final FastEqualsList<TimeSlot> slots = project2timeslots.getValues(p);
			if (slots == null) continue;
			if (slots.getItemCount() < 1) continue;
			for (final TimeSlot t : slots) {
				html.addTableRow(PMUtil.DATEFORMAT_NWD.format(t.mStart),
										PMUtil.TIMEFORMAT.format(t.mStart),
										(t.mEnd == null ? "" : PMUtil.TIMEFORMAT.format(t.mEnd)),
										"",
										escapeHtml(p.mName + " - " + t.getTaskDesc())
						);
			}
		}
		html.addTableEnd();
	}

	// Callers ignore the returned list; it is the same sorted list used for drawing.
	private static ArrayList<Project> listProjects(final JcHtmlBuilder pHtmlBuilder) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		System.out.println("ProjectManager.listProjects() accessing DB...");
		final ArrayList<Project> projects = sPA.loadInstances(Project.class);
		// Sorting by name makes both the roots and each level of children appear alphabetically,
		// because printProjectLine scans this list in order.
		projects.sort((p1, p2) -> p1.mName.compareTo(p2.mName));
		System.out.println("ProjectManager.listProjects() OK");
		pHtmlBuilder.addH1("Projects");

		pHtmlBuilder.addTableStart("border='1'");
		pHtmlBuilder.addTableHeader("ID", "Name", "Option");
		for (final Project p : projects) {
			// Only parentless projects start a tree; all others are reached through recursion.
			if (p.mParent == null) {
				printProjectLine(pHtmlBuilder, projects, p, 0);
			}
		}
		pHtmlBuilder.addTableEnd();

		return projects;
	}

	// Prints one row, then recurses into every project whose parent id equals this project's id.
	// Each level adds six non-breaking spaces of indent: a child gets 6 and a grandchild 12. Every
	// call scans the whole list, so n projects mean about n² checks. A trailing "(*)" marks
	// billing projects.
	private static void printProjectLine(final JcHtmlBuilder pHtmlBuilder, ArrayList<Project> pProjects, final Project pProject, final int pDepth) {
		final String indent = JcUString.createString("&nbsp;", pDepth);
		pHtmlBuilder.addTableRow(TableCellAlign.RIGHT,
										"<a href='?action="+Actions.showProjectDetails+"&projectId=" + pProject.mId + "'>" + pProject.mId + "</a>",
										indent + escapeHtml(pProject.mName) +  (pProject.mIsBillingProject ?" (*)" : ""),
										"<a href='?action="+Actions.showCreateTimeslot +"&createTimeslotForProjectId=" + pProject.mId + "'>Create time slot</a>"
				);
		System.out.println("ProjectManager.printProjectLine() checking children of "+pProject);
		for (final Project p : pProjects) {
			System.out.println("\t checking "+p);
			if (p.mParent == null) System.out.println("\t\t has not parent!" );
			if (p.mParent != null) if (p.mParent.mId == pProject.mId) System.out.println("\t\t has parent " + pProject.mParent);
			if (p.mParent != null) if (p.mParent.mId == pProject.mId) {
				printProjectLine(pHtmlBuilder, pProjects, p, pDepth + 6);
			}
		}
	}

	// Shows one project's slots from all statuses, ordered by start time. Durations are shown in
	// hours and minutes only, unlike the billing tables, which also show seconds.
	private static void showProjectDetails(final JcHtmlBuilder pHtmlBuilder, final JcHttpRequest pRequest) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		System.out.println("ProjectManager.showProjectDetails()");
		final String showProjectId = pRequest.getParameters().getValue("projectId").toString();

		if (showProjectId == null) {
			pHtmlBuilder.addRed("No parameter 'projectId'");
			return;
		}

		// A non-numeric projectId makes parseInt throw NumberFormatException, which leaves this
		// method.
		final int pid = Integer.parseInt(showProjectId);
		final Project sp = sPA.loadInstance(Project.class, pid);
		if (sp == null) {
			pHtmlBuilder.addRed("No project with ID '" + pid + "'");
			return;
		}

		pHtmlBuilder.addH1("Project '" + escapeHtml(sp.mName) + "' Description");
		final ArrayList<TimeSlot> ts = sPA.loadInstances(TimeSlot.class, "WHERE mprojectid=? ORDER BY mstart ASC", ""+pid);

		pHtmlBuilder.addTableStart("border='1'");
		pHtmlBuilder.addTableHeader("ID", "Day", "Start", "End", "Duration", "Status");
		for (final TimeSlot t : ts) {
			final Duration d = JcUCalendar.dates2duration(t.mStart, t.mEnd);
			final String status = t.mStatus.toString();
			pHtmlBuilder.addTableRow("" + t.mId,
										  PMUtil.DATEFORMAT.format(t.mStart),
										  PMUtil.TIMEFORMAT.format(t.mStart),
										  (t.mEnd == null ? "" : PMUtil.TIMEFORMAT.format(t.mEnd)),
										  TableCellAlign.RIGHT, JcUString.toValidString(JcUDuration.formatDuration(d, HOUR, MINUTE)),
										  status
					);
		}
		pHtmlBuilder.addTableEnd();
	}


	// Listing the open slots both shows them and tells whether any exist. If one is open, the form
	// is not offered, so this page never starts a second open slot.
	private static void showCreateTimeslot(JcHtmlBuilder html, JcHttpRequest pRequest) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, InstantiationException, IOException {
		final String createTimeslotForProjectId = pRequest.getParameters().getValue("createTimeslotForProjectId").toString();

		final boolean hasOpenTimeslots = UTimeslot.listOpenTimeSlots(html, true);

		html.addH1("Create Time Slot");
		if (hasOpenTimeslots) {
			html.addRed("Cannot create new timeslot while others are open!");
			return;
		}
		final Project p = sPA.loadInstance(Project.class, Integer.parseInt(createTimeslotForProjectId));
		// The form has no method attribute, so it submits by GET. A GET submission replaces the
		// query of the action URL with the form fields, which is why the action and the project id
		// are also sent as hidden fields.
		html.add("<form action='?action=" + Actions.createTimeslot + "'>");
		html.addTableStart("border='1'");
		html.addTableRow("Project", escapeHtml(p.mName));
		html.addTableRow("Description", JcHtmlBuilder.getInput_Text("pDescription", ""));
		html.addTableRow("", JcHtmlBuilder.getInput_Submit("Bier"));
		html.addTableEnd();
		html.addHiddenParameter("createTimeslotForProjectId", createTimeslotForProjectId);
		html.addHiddenParameter("action", "" + Actions.createTimeslot);
		html.add("</form>");

	}

	// Creates and saves a new slot for the given project using the submitted category and
	// description, then shows the open slots and the project list. The one-open-slot check is done
	// only in showCreateTimeslot; this action does not repeat it.
	private static void createTimeslot(final JcHtmlBuilder pHtmlBuilder, final JcHttpRequest pRequest) throws NumberFormatException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, InstantiationException, IOException {
		final String createTimeslotForProjectId = pRequest.getParameters().getValue("createTimeslotForProjectId").toString();
		final String newTimeslotCategory        = JcUHttp.convertHttpToUtf8(pRequest.getParameters().getValue("pCategory"   ).toString());
		final String newTimeslotDescription     = JcUHttp.convertHttpToUtf8(pRequest.getParameters().getValue("pDescription").toString());
		if (createTimeslotForProjectId == null) return;

		final Project p  = sPA.loadInstance(Project.class, Integer.parseInt(createTimeslotForProjectId));
		final TimeSlot ts = new TimeSlot(p, newTimeslotCategory, newTimeslotDescription);
		sPA.save(ts);
		pHtmlBuilder.addGreen("Timeslot created.");
		UTimeslot.listOpenTimeSlots(pHtmlBuilder, true);
		listProjects(pHtmlBuilder);

	}

	// Closes a slot by stamping the current time as its end and setting its status to CLOSED. That
	// status is what puts it in the first billing table.
	private static void closeTimeslot(final JcHttpRequest pRequest, final JcHtmlBuilder html) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		final String closeTimeslotId = pRequest.getParameters().getValue("closeTimeslotId").toString();
		if (closeTimeslotId == null) return;

		final TimeSlot t = sPA.loadInstance(TimeSlot.class, Integer.parseInt(closeTimeslotId));
		t.mEnd    = new Date();
		t.mStatus = TimeSlotStatus.CLOSED;
		sPA.save(t);
		html.addGreen("Timeslot closed!");
		listProjects(html);
	}

	// The constant names are used word for word as values of the "action" parameter, both when
	// resolving requests and in every generated link.
	private enum Actions {
		list,
		showCreateTimeslot,
		createTimeslot,
		closeTimeslot, showProjectDetails, billing, billProject, payProject
	}

	// "&" is replaced first so that the entities added by the later replacements are not escaped
	// again; for example, "<a>" becomes "&lt;a&gt;". A null input returns null.
	private static String escapeHtml(final String pText) {
		if (pText == null) return null;
		return pText
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	public static String formatDuration(Duration pDuration) {
		return JcUDuration.toStringRev(pDuration, JcTimeUnitConfig.OPEN_HOURS_MINUTES);
	}

	// If two projects share an id, the later one in the list wins.
	public static HashMap<Long, Project> createId2ProjectsList(ArrayList<Project> pProjects) {
		final HashMap<Long, Project> id2project = new HashMap<>();
		for (final Project p : pProjects) {
			id2project.put(p.mId, p);
		}
		return id2project;
	}

	// Builds a list with one entry per category, sorted, plus a null entry at index 0 that renders
	// with an empty value and title as the "none" choice. The pre-selected entry is the first
	// category whose name equals pSelectedItem; if none matches, find's result, not a category, is
	// passed as the selection.
	public static String createCategorySelectionList(String pIdName, String pSelectedItem) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		final ArrayList<Category> categories = sPA.loadInstances(Category.class);
		Collections.sort(categories);
		categories.add(0, null);
		final Category selectedItem = JcUIterable.find(categories, p -> (p == null ? false : JcUString.equals(p.mName, pSelectedItem)));
		final JcULambda.JcLambda_TrU<Category, String> valueResolver = p -> (p == null ? "" : p.mName + "");
		final JcULambda.JcLambda_TrU<Category, String> titleResolver = p -> (p == null ? "" : p.mName);
		return JcHtmlBuilder.getInput_List(pIdName, categories.size(), categories, valueResolver, titleResolver, selectedItem);
	}

	// Same pattern as the category list, but drawn as a tree. parentResolver gives each project's
	// parent so the builder can nest entries with four non-breaking spaces per level. The null
	// entry at index 0 stands for "no parent".
	public static String createParentSelectionList(String pIdName, Project pCurrentParent) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		final ArrayList<Project> allProjects = sPA.loadInstances(Project.class);
		Collections.sort(allProjects);
		allProjects.add(0, null);
		final JcLambda_TrU<Project, String> valueResolver  = p -> (p == null ? ""     : p.mId + "");
		final JcLambda_TrU<Project, String> titleResolver  = p -> (p == null ? ""     : p.mName);
		final JcLambda_TrT<Project        > parentResolver = n -> (n == null ? null   : n.mParent);
		return JcHtmlBuilder.getInput_Tree(pIdName, 1, allProjects, valueResolver, titleResolver, pCurrentParent, parentResolver, "&nbsp;&nbsp;&nbsp;&nbsp;", 1);
	}

	public static String adjustFormatting(final Project pProject, final String pText) {
		// Inactive projects get a red "(INACTIVE)" label after the styled text, whatever their
		// type.
		final String add = (pProject.mIsActive ? "" : " <font color='white' style='background-color: red'>(INACTIVE)</font>");
		switch (pProject.mType) {
			case $INVALID$:			return "<font size='-1' style='background-color: red'>" 														+ pText + "</font>" + add;
			case CATEGORY:          return "<font size='+2' style='background-color: lime'><i><b>"   											    + pText + "</b></i></font>" + add;
			case CLIENT:            return "<font size='+1' style='background-color: lime'><i><b>"   											    + pText + "</b></i></font>" + add;
			case TEAM:              return "<font size='+0' style='background-color: lime'><i><b>"   											    + pText + "</b></i></font>" + add;
			case PROJECT:           return "<font style='background-color: cyan'><b>"      											    + pText + "</b></font>"     + add;
			case MILESTONE:         return "<font size='-2' style='background-color: #DDDDDD'>"  													    + pText + "</font>"     + add;
			case TODO:              ;
			case TASK:              return "<font size='-2' style='background-color: orange'><i>"                                 + pText + "</i></font>" + add;
			default:                return pText;
		}
	}
	// Same styling as the Project overload, but without the inactive label; the two tables of
	// styles have to be changed together.
	public static String adjustFormatting(final String pText, final ProjectType pType) {
        return switch (pType) {
            case $INVALID$ -> "<font size='-1' style='background-color: red'>" + pText + "</font>";
            case CATEGORY -> "<font size='+2' style='background-color: lime'><i><b>" + pText + "</b></i></font>";
            case CLIENT -> "<font size='+1' style='background-color: lime'><i><b>" + pText + "</b></i></font>";
            case TEAM -> "<font size='+0' style='background-color: lime'><i><b>" + pText + "</b></i></font>";
            case PROJECT -> "<font style='background-color: cyan'><b>" + pText + "</b></font>";
            case MILESTONE -> "<font size='-2' style='background-color: #DDDDDD'>" + pText + "</font>";
            case TODO,TASK -> "<font size='-2' style='background-color: orange'><i>" + pText + "</i></font>";
            default -> pText;
        };
	}

	// Takes the project's parent list, drops its first element, appends the project itself, and
	// joins one link per entry with " - ". When pReduceSize is set, the larger font sizes from
	// adjustFormatting are brought down to '+0' and bold tags are removed. For example, a CATEGORY
	// link's size='+2' becomes size='+0'.
	public static String getParentListLinked(Project pProject, boolean pReduceSize) throws InstantiationException, IllegalAccessException {
		final JcStringBuilder sb = new JcStringBuilder(" - ");
		final LinkedList<Project> parents = pProject.getParentList();
		if (parents.size() > 0) parents.removeFirst();
		parents.add(pProject);
		for (final Project parent : parents) {
			final String link = UProject.getProjectLink(parent);
			sb.appendItem(link);
		}
		final String projectLink = sb.toString();
		if (pReduceSize) {
			return projectLink
					.replace("size='+2'", "size='+0'")
					.replace("size='+1'", "size='+0'")
					.replace("<b>", "")
					.replace("</b>", "")
					;
		}
		return projectLink;
	}
	// Shrinks the links by default.
	public static String getParentListLinked(Project pProject) throws InstantiationException, IllegalAccessException {
		return getParentListLinked(pProject, true);
	}

	// Works the same as getParentListLinked, but each link opens the edit page through
	// getProjectLinkForEdit.
	public static String getParentListLinkedForEdit(Project pProject, boolean pReduceSize) throws InstantiationException, IllegalAccessException {
		final JcStringBuilder sb = new JcStringBuilder(" - ");
		final LinkedList<Project> parents = pProject.getParentList();
		if (parents.size() > 0) parents.removeFirst();
		parents.add(pProject);
		for (final Project parent : parents) {
			final String link = UProject.getProjectLinkForEdit(parent);
			sb.appendItem(link);
		}
		final String projectLink = sb.toString();
		if (pReduceSize) {
			return projectLink
					.replace("size='+2'", "size='+0'")
					.replace("size='+1'", "size='+0'")
					.replace("<b>", "")
					.replace("</b>", "")
					;
		}
		return projectLink;
	}


	public static String getParentListLinkedForEdit(Project pProject) throws InstantiationException, IllegalAccessException {
		return getParentListLinkedForEdit(pProject, true);
	}

	// Unlike the link chains, this keeps every parent in the list, but only those flagged
	// mShowOnBill. The project's own name is always added last. Example: parents X (shown) and Y
	// (hidden) with project Z give "X / Z".
	public static String getBillNames(Project pProject) {
		final JcStringBuilder sb = new JcStringBuilder(" / ");
		final LinkedList<Project> parents = pProject.getParentList();
		for (final Project p : parents) {
			if (!p.mShowOnBill) continue;
			sb.appendItem(p.mName);
		}
		sb.appendItem(pProject.mName);
		return sb.toString();
	}

	public static String getProjectLink(final Project pProject) throws InstantiationException, IllegalAccessException {
		// Links to ShowProjectList with ?projectId=, styled by project type and active flag.
		final String linkProject = UProject.adjustFormatting(pProject, IPMServlet.createAnchorTo(ShowProjectList.class, pProject.mName, "?projectId=" + pProject.mId));
		String tags = " ("
				+ (pProject.mIsBillingProject ?"B":"")
				+ (pProject.mShowOnBill       ?"S":"")
				+ (pProject.getPayPerHour() == null ? "<font color='red'> No Pay! </font>" : "")
				+ ")";
		if (tags.length() < 4) tags = "";
		return linkProject;
	}

	public static String getProjectLinkForEdit(Project pProject) throws InstantiationException, IllegalAccessException {
		// Links to EditProject with ?id=, styled the same way as getProjectLink.
		final String linkProject = UProject.adjustFormatting(pProject, IPMServlet.createAnchorTo(EditProject.class, pProject.mName, "?id=" + pProject.mId));
		String tags = " ("
				+ (pProject.mIsBillingProject ?"B":"")
				+ (pProject.mShowOnBill       ?"S":"")
				+ (pProject.getPayPerHour() == null ? "<font color='red'> No Pay! </font>" : "")
				+ ")";
		if (tags.length() < 4) tags = "";
		return linkProject;
	}

	// Returns null when no project has that id; otherwise the set of all descendants plus the
	// project itself.
	public static HashSet<Project> getProjectAndChildProjects(final int pProjectId) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, JcXEntityNotFoundException {
		final Project p = sPA.loadInstance(Project.class, pProjectId, null);
		if (p==null) return null;
		final HashSet<Project> all = getChildProjects(pProjectId);
		all.add(p);
		return all;
	}

	// Collects descendants at any depth by repeating passes over all projects. A project is added
	// once its parent's id is in targetIds, and its own id then joins targetIds. Example: A(1) has
	// child B(2), which has child C(3), loaded in the order C, B. Pass 1 adds only B, pass 2 adds
	// C, and pass 3 adds nothing and ends the loop.
	public static HashSet<Project> getChildProjects(final long pProjectID) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		final ArrayList<Project> all = sPA.loadInstances(Project.class);

		final HashSet<Long> targetIds = new HashSet<>();
		targetIds.add(pProjectID);

		final HashSet<Project> ret = new HashSet<>();
		boolean changed;

		// repeat passes until no further descendants are found
		do {
			changed = false;
			for (final Project p : all) {
				// Skipping projects already found means each pass adds only new ones, so there are
				// at most n+1 passes for n projects.
				if (ret.contains(p))    continue;
				if (p.mParent == null)  continue;
				if (targetIds.contains(p.mParent.mId) == false) continue;
				ret.add(p);
				targetIds.add(p.mId);
				changed = true;
			}
		} while (changed);
		return ret;
	}


}
