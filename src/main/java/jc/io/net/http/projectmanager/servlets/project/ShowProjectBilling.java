/*
 * Renders the time slots that have one status, grouped under the project that `getParent_billing`
 * returns for each slot, with per-project totals of time and pay. It also handles form actions
 * that change the status, bill or project of selected slots. `handleRequest` reads the "action"
 * parameter, resolves a `TimeSlotStatus` from it and dispatches. A "show" action goes through
 * `printSlotTable`, `createProject2TimeslotsMap` and the recursive `printProjects`/`printProject`,
 * which call `printProjectHeader` and `printTimeslot`, and then `printBillingTable` for billing
 * statuses. The "set" and "assign" actions save changes and redirect back to the show view. The
 * rendering helpers share one `JcMultiMap` from billing project to slots and one id-to-project
 * map.
 */
package jc.io.net.http.projectmanager.servlets.project;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.BillStatus;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.servlets.timeslot.EditTimeslot;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.PMUtil;
import jc.io.net.http.projectmanager.util.TimeIsMoney;
import jc.io.net.http.projectmanager.util.UBill;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.io.net.http.projectmanager.util.UTimeslot;
import jc.lib.collection.map.FastEqualsList;
import jc.lib.collection.map.JcMultiMap;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.format.html.enums.TableCellAlign;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.io.textencoded.javascript.JScript;
import jc.lib.java.lang.exceptions.clientside.parameter.JcXParameterMissingException;
import jc.lib.java.lang.exceptions.implementation.notimplemented.JcXNotImplementedCaseException;
import jc.lib.lang.date.JcUCalendar;
import jc.lib.lang.lambdas.JcULambda;
import jc.lib.lang.string.JcUString;
import jc.lib.lang.variable.JcVariable;

@JcAServletAddresses("/project/showBilling")
public class ShowProjectBilling implements IPMServlet {

	/**
	 * Builds the servlet link whose action is "show" followed by the lower-cased status text, so
	 * each menu entry opens the view for that status.
	 */
	public static String getLinkToChain(TimeSlotStatus pChain) throws InstantiationException, IllegalAccessException {
		return IPMServlet.getLinkTo(ShowProjectBilling.class, "action=show" + pChain.toString().toLowerCase());
	}

	public static String getAnchorToChain(TimeSlotStatus pChain) throws InstantiationException, IllegalAccessException {
		final String link = getLinkToChain(pChain);
		return "<a href='" + link + "'>" + pChain + "</a>";
	}

	@Override
	public boolean handleRequest(final JcProjectManager pKitten, final JcHttpRequest pRequest, final JcHttpResponse pResponse) throws Exception {
		// When the session is not logged in, the request still counts as handled and nothing more
		// is rendered.
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;
		Index.registerLastView(this);
		final JcHtmlBuilder html = new JcHtmlBuilder();
		Index.printMenu(html);

		html.replace("</nav>", "");
		html.add("<br/>\r\n\r\n");
		for (final TimeSlotStatus c : TimeSlotStatus.values()) html.add(" [ " + ShowProjectBilling.getAnchorToChain(c) + " ] \r\n");
		html.add("</nav>\r\n\r\n");

		// Both the missing-parameter default and the conversion fallback are "show" followed by
		// CLOSED, so a bare request shows closed slots.
		final String action = pRequest.getParameters().getValue("action", "show" + TimeSlotStatus.CLOSED).toString("show" + TimeSlotStatus.CLOSED);
		System.out.println("ShowProjectBilling.handleRequest() action=" + action);
		// The status comes from the whole action string, so "setX", "showX" and
		// "assignToBill-CLOSED" each carry their own target status into the branches and redirects
		// below.
		final TimeSlotStatus status = TimeSlotStatus.resolve(action);

		html.addBR();

		html.addH1("Items in " + JcUString.toCamelCase(status.toString()));
		if (action.startsWith("show")) {
			printSlotTable(html, status, false);
			if (status.isForBilling()) printBillingTable(html, status);
		} else if (action.startsWith("set")) {
			setToStatus(pRequest, status);
			// After saving, the browser is sent back to the show view for the same status, so a
			// reload does not repeat the change.
			pResponse.setReplyCodeRedirectTo("?action=show" + status);
		} else if (action.startsWith("assignToBill")) {
			assignToBill(pRequest);
			pResponse.setReplyCodeRedirectTo("?action=show" + status);
		} else if (action.startsWith("assignToProject")) {
			assignToProject(pRequest);
			pResponse.setReplyCodeRedirectTo("?action=show" + status);
		} else throw new JcXNotImplementedCaseException(action);

		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}

	/**
	 * Loads every project, but only slots in the given status that are not on a bill (bill id 0 or
	 * null). It groups those slots by billing project and prints the tree of projects that own
	 * slots, together with their ancestors. When not extended, it wraps all of this in a GET form
	 * with the action controls.
	 */
	private static void printSlotTable(final JcHtmlBuilder html, final TimeSlotStatus pStatus, final boolean pExtended) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, InstantiationException {
		final ArrayList<Project> projects = UProject.sPA.loadInstances(Project.class);
		final ArrayList<TimeSlot> timeSlots = UProject.sPA.loadInstances(TimeSlot.class, "WHERE mstatus=? AND (mbillid=0 OR mbillid IS NULL)", pStatus.ordinal()+"");
		Collections.sort(projects);

		final HashMap<Long, Project> id2project = UProject.createId2ProjectsList(projects);
		JcMultiMap<Project, TimeSlot> project2timeslots = createProject2TimeslotsMap(id2project, timeSlots, html);

		final HashSet<Project> printCandidates = new HashSet<>();
		for (final Project p : projects) {
			final FastEqualsList<TimeSlot> slotsTemp = project2timeslots.getValues(p);
			if (slotsTemp != null && slotsTemp.getItemCount() >= 1) {
				printCandidates.add(p);
				// Ancestors are added so the tree walk from the root projects can reach every
				// project that owns slots; without them a slot-owning subproject would never be
				// printed.
				for (Project pa : p.getParentIterator()) printCandidates.add(pa);
			}
		}

		final String link = IPMServlet.getLinkTo(ShowProjectBilling.class);
		html.addForm(link, JcHtmlBuilder.EFormSubmitType.GET);

		final ArrayList<Project> printProjects = new ArrayList<>(printCandidates);
		// A null parent starts the walk at the root projects; the handler argument is passed along
		// but not used by the printing methods.
		printProjects(html, printProjects, null, 0, null, project2timeslots, pExtended, id2project);

		if (!pExtended) {
			for (final TimeSlotStatus s : TimeSlotStatus.values()) {
				// Statuses flagged by `isDangerousSetting` get no bulk "set" button, so they
				// cannot be applied to many slots from this form.
				if (s.isDangerousSetting()) continue;
				html.addInput_Submit("action", "set" + s);
			}
			html.SCRIPT.require(JScript.checkbox_selectAll);
			// The select-all box toggles every checkbox named "tsid", which are the per-slot boxes
			// written by `printTimeslot`.
			html.add("<input type='checkbox' onClick='checkboxSelectAll(this,\"tsid\")' />Select All ");

			html.addPStart();
			html.add("<b>Assign to Bill: </b>");
			html.add(UBill.createSelectionList("billId"));
			html.addButtonStart(JcHtmlBuilder.EInputType.submit, "action", "assignToBill-" + TimeSlotStatus.CLOSED).add("Assign").addButtonEnd();
			html.addPEnd();

			html.addPStart();
			html.add("<b>Assign to Project: </b>");
			html.add(UProject.createParentSelectionList("newParentProjectId", null));
			html.addButtonStart(JcHtmlBuilder.EInputType.submit, "action", "assignToProject-" + TimeSlotStatus.CLOSED).add("Assign").addButtonEnd();
			html.addPEnd();
		}
		html.addFormEnd();
	}

	/**
	 * Prints one table holding the subtree under the given parent. Top-level entries are chosen by
	 * object identity (`p.mParent != pParentProject`), so a parent must be the very instance held
	 * in the list. With null, only the root projects qualify.
	 */
	public static void printProjects(final JcHtmlBuilder pHtml, final ArrayList<Project> pProjects, final Project pParentProject, final int pDepth, final JcULambda.JcLambda_T<Project> pHandler, final JcMultiMap<Project, TimeSlot> pProject2timeslots, final boolean pExtended, final HashMap<Long, Project> pId2project) throws InstantiationException, IllegalAccessException {
		pHtml.addTableStart("border='1'");
		if (pExtended) {// use an extended print summary table
			pHtml.addTableHeaderStart();
			pHtml.addTableHeaderCell("Name", "colspan='10'");
			pHtml.addTableHeaderEnd();
		}

		for (final Project p : pProjects) {
			if (p.mParent != pParentProject) continue;
			printProject(pHtml, pProjects, p, pDepth, pHandler, pProject2timeslots, pExtended, pId2project);
		}
		pHtml.addTableEnd();

	}

	/**
	 * Writes the header row (non-extended only), then this project's own slots in start order,
	 * then recurses into children. Children are matched by parent id here, unlike the identity
	 * check in `printProjects`. The depth grows by 6 per level, giving 0, 6 and 12 `&nbsp;` for
	 * root, child and grandchild.
	 */
	private static void printProject(final JcHtmlBuilder pHtml, final ArrayList<Project> pProjects, final Project pProject, final int pDepth, final JcULambda.JcLambda_T<Project> pHandler, final JcMultiMap<Project, TimeSlot> pProject2Timeslots, final boolean pExtended, final HashMap<Long, Project> pId2project) throws InstantiationException, IllegalAccessException {
		if (!pExtended) printProjectHeader(pHtml, pDepth, pProject, pId2project, pProject2Timeslots);
		final FastEqualsList<TimeSlot> ts = pProject2Timeslots.getValues(pProject);
		if (ts != null && ts.getItemCount() > 0) {
			final ArrayList<TimeSlot> al = ts.toArrayList();
			al.sort(new Comparator<TimeSlot>(){
				@Override public int compare(final TimeSlot pO1, final TimeSlot pO2) {
					// The longs are subtracted as doubles and reduced to their sign, so large
					// millisecond differences cannot overflow an int cast; `mStart` must be
					// non-null.
					return (int) Math.signum((double) pO1.mStart.getTime() - (double) pO2.mStart.getTime());
				}
			});
			for (final TimeSlot t : al) if (!pExtended) printTimeslot(pHtml, t, pProject);
			else printTimeslot_CopyTable(pHtml, t, pProject);
		}
		for (final Project p: pProjects) {
			if (p.mParent != null && p.mParent.mId == pProject.mId) {
				printProject(pHtml, pProjects, p, pDepth+6, pHandler, pProject2Timeslots, pExtended, pId2project);
			}
		}
	}

	/**
	 * Pay equals hours times the project's hourly rate: for example, 5400 s becomes 1.5 h, and at
	 * a rate of 40 that gives 60. A project without a rate, or a null duration, yields 0.
	 */
	public static float times2Pay(final Duration pDuration, Project pProject) {
		final Float pph = pProject.getPayPerHour();
		if (pph == null) return 0f;
		final float value = (pDuration == null ? 0f : (pDuration.getSeconds() / 60f / 60f) * pph);
		return value;
	}

	public static float times2Pay(Date pStart, Date pEnd, Project pProject) {
		return times2Pay(JcUCalendar.dates2duration(pStart, pEnd), pProject);
	}

	public static String times2PayStr(Duration pDuration, Project pProject) {
		final float value = times2Pay(pDuration, pProject);
		// A zero result (no rate, null duration or zero length) shows as an empty cell rather than
		// "0,00 €".
		if (value == 0) return "";
		return value2MoneyStr(value);
	}

	public static String value2MoneyStr(double pValue) {
		return PMUtil.DECIMALFORMAT.format(pValue) + " €";
	}

	public static String times2PayStr(Date pStart, Date pEnd, Project pProject) {
		return times2PayStr(JcUCalendar.dates2duration(pStart, pEnd), pProject);
	}

	/**
	 * Keys each slot by the billing project found above its own project. A slot whose project has
	 * no billing parent is left out of the map and reported in red. Every slot's project id must
	 * be present in the map, or `p` is null and the call on it throws.
	 */
	public static JcMultiMap<Project, TimeSlot> createProject2TimeslotsMap(HashMap<Long, Project> pId2project, final ArrayList<TimeSlot> pTimeSlots, JcHtmlBuilder pHtml) {
		final JcMultiMap<Project, TimeSlot> project2timeslots = new JcMultiMap<>();

		for (final TimeSlot ts : pTimeSlots) {
			final Long projectId = ts.mProjectId;
			final Project p = pId2project.get(projectId);
			final Project billingProject = p.getParent_billing();
			if (billingProject == null) pHtml.addRed("Project '" + escapeHtml(String.valueOf(p)) + "' cannot be billed! Parents: " + escapeHtml(p.getFullName()));
			else project2timeslots.put(billingProject, ts);
		}
		return project2timeslots;
	}

	public static void printTimeslot(final JcHtmlBuilder pHtml, final TimeSlot pT, final Project pProject) throws InstantiationException, IllegalAccessException {
		final Duration duration = JcUCalendar.dates2duration(pT.mStart, pT.mEnd);
		String durationString = UProject.formatDuration(duration);

		// Marks suspicious lengths in orange: under 15 minutes (900 s) or over 12 hours (43200 s).
		// A 10-minute slot is flagged; an 8-hour slot is not.
		if (duration != null && (duration.getSeconds() < 15 * 60 || 60*12*60 < duration.getSeconds())) durationString = "<font color='orange'>" + durationString + "</font>";

		// Each box posts its slot id as "tsid". The `data-project-id` holds the id of the project
		// the slot is grouped under, which lets the header's group checkbox select all slots of
		// that project.
		final String checkbox = "<input type='checkbox' name='tsid' value='" + pT.mId + "' data-project-id='" + pProject.mId + "'/>";
		final String timeSlotEditLink = IPMServlet.createAnchorTo2(EditTimeslot.class, pT.mId + "", "timeslotId=" + pT.mId);

		pHtml.addTableRow(TableCellAlign.RIGHT,
			"(" + timeSlotEditLink + ")",
			escapeHtml(JcUString.toValidString(pT.mTaskCategory)),
			escapeHtml(pT.mTaskDesc),
			PMUtil.DATEFORMAT.format(pT.mStart),
			PMUtil.TIMEFORMAT.format(pT.mStart),
			pT.mEnd == null ? "[null]" : PMUtil.TIMEFORMAT.format(pT.mEnd),
			TableCellAlign.RIGHT,
			durationString,
			TableCellAlign.RIGHT,
			times2PayStr(pT.mStart, pT.mEnd, pProject),
			checkbox);
	}

	/**
	 * Writes a compact row for copying into a bill: date, start time, end time (or "/" if open),
	 * an empty column, and the billing name followed by the task description in parentheses when
	 * the description is valid.
	 */
	public static void printTimeslot_CopyTable(final JcHtmlBuilder pHtml, final TimeSlot pT, final Project pProject) {
		final String projectName = pProject == null ? "[null]" : pProject.getFullName_billing();
		final String printName = !JcUString.isValid(pT.mTaskDesc) ? escapeHtml(projectName) : escapeHtml(projectName) + " (" + escapeHtml(pT.mTaskDesc) + ")";
		pHtml.addTableRow(
			PMUtil.DATEFORMAT_NWD.format(pT.mStart),
			PMUtil.TIMEFORMAT.format(pT.mStart),
			pT.mEnd == null ? "/" : PMUtil.TIMEFORMAT.format(pT.mEnd),
			"",
			printName);
	}

	/**
	 * Maps each slot to its own project, not its billing project, and sorts the caller's list in
	 * place by start time before printing the copy rows under a "Printout" heading.
	 */
	public static void printBillingTable(final JcHtmlBuilder pHtml, final TimeSlotStatus pOptionalStatusForTitle, ArrayList<TimeSlot> pTimeslots) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		final ArrayList<Project> projects = UProject.sPA.loadInstances(Project.class);
		final HashMap<Long, Project> id2project = UProject.createId2ProjectsList(projects);
		pTimeslots.sort(new Comparator<TimeSlot>(){
			@Override public int compare(final TimeSlot pO1, final TimeSlot pO2) {
				return (int) Math.signum((double) pO1.mStart.getTime() - (double) pO2.mStart.getTime());
			}
		});

		pHtml.addH1("Printout" + (pOptionalStatusForTitle == null ? "" : " for " + JcUString.toCamelCase(pOptionalStatusForTitle.toString())));
		pHtml.addTableStart("border='1'");
		for (final TimeSlot ts : pTimeslots) {
			// A slot whose project id is unknown gets a null project, which the row printer
			// renders as "[null]".
			final Project p = id2project.get(ts.mProjectId);
			printTimeslot_CopyTable(pHtml, ts, p);
		}
		pHtml.addTableEnd();
	}

	public static void printBillingTable(final JcHtmlBuilder pHtml, TimeSlotStatus pStatus) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		// Unlike the slot table query, this one has no bill-id filter, so the printout also
		// includes slots already assigned to a bill.
		final ArrayList<TimeSlot> timeSlots = UProject.sPA.loadInstances(TimeSlot.class, "WHERE mstatus=?", pStatus.ordinal() + "");
		printBillingTable(pHtml, pStatus, timeSlots);
	}

	/**
	 * Sums the durations of the slots keyed to this project, skipping null durations. It converts
	 * the sum to money at this project's own rate and then recurses into every child, so each
	 * level is priced at its own rate. Because slots are keyed by billing project, only billing
	 * projects contribute directly.
	 */
	private static void accumulateSubProjectsDurationMoney(final HashMap<Long, Project> pId2projectMap, final JcMultiMap<Project, TimeSlot> pProject2timeslots, final Project pProject, TimeIsMoney pTIM) {
		// recursion
		final FastEqualsList<TimeSlot> ts = pProject2timeslots.getValues(pProject);
		if (ts != null && ts.getItemCount() > 0) {
			Duration ret = Duration.ofMillis(0);
			for (final TimeSlot t : ts) {
				final Duration dur = JcUCalendar.dates2duration(t.mStart, t.mEnd);
				if (dur == null) continue;
				ret = ret.plus(dur);
			}
			pTIM.addDuration(ret);
			pTIM.addMoney(times2Pay(ret, pProject));
		}
		final ArrayList<Project> children = getProjectChildren(pId2projectMap, pProject);
		for (final Project c : children) {
			accumulateSubProjectsDurationMoney(pId2projectMap, pProject2timeslots, c, pTIM);
		}

	}

	/**
	 * Scans the whole map for projects whose parent id equals this project's id; a root project's
	 * parent counts as -1.
	 */
	private static ArrayList<Project> getProjectChildren(final HashMap<Long, Project> pId2projectMap, final Project pProject) {
		final ArrayList<Project> ret = new ArrayList<>();
		final long findId = pProject.mId;

		for (final Project p: pId2projectMap.values()) {
			final long childParentId = p.mParent == null ? -1 : p.mParent.mId;
			if (childParentId == findId) ret.add(p);
		}
		return ret;
	}

	private static void printProjectHeader(final JcHtmlBuilder pHtml, final int pDepth, final Project pProject, final HashMap<Long, Project> pId2projectMap, final JcMultiMap<Project, TimeSlot> pProject2Timeslots) throws InstantiationException, IllegalAccessException {
		// One `&nbsp;` per depth unit, so the six added per level in `printProject` indent each
		// nested project.
		final String indent = JcUString.createString("&nbsp;", pDepth);
		final String linkProject = UProject.adjustFormatting(pProject, IPMServlet.createAnchorTo(ShowProjectList.class, escapeHtml(pProject.mName), "?projectId=" + pProject.mId));
		final String linkDetails = IPMServlet.createAnchorTo(ShowProjectDetails.class, "Details", "?id=" + pProject.mId);
		final String linkEdit = IPMServlet.createAnchorTo(EditProject.class, "Edit", "?id=" + pProject.mId + "&parentId=" + (pProject.mParent == null ? 0 : pProject.mParent.mId));
		final String linkTodo = IPMServlet.createAnchorTo(EditProject.class, "+ToDo", "?id=0&parentId=" + pProject.mId + "&type=TODO&showOnBill=false");
		final String linkCreateTimeslot = IPMServlet.createAnchorTo(EditTimeslot.class, "+Timeslot", "?createTimeslotForProjectId=" + pProject.mId + "&timeslotId=" + 0);
		String tags = " (" + (pProject.mIsBillingProject ? "B":"") + (pProject.mShowOnBill ? "S":"") + (pProject.getPayPerHour() == null ? "<font color='red'> No Pay! </font>":"") + ")";
		if (tags.length() < 4) tags = "";

		final FastEqualsList<TimeSlot> timeslots = pProject2Timeslots.getValues(pProject);
		// The group checkbox appears only when slots are keyed directly to this project. It ticks
		// the "tsid" boxes whose `data-project-id` equals this id.
		final String checkBox = timeslots == null || timeslots.getItemCount() < 1 ? "" : "<input style='outline: 1px solid #1e5180' type='checkbox' onClick='checkboxSelectWith(this, \"tsid\", \"data-project-id\", \"" + pProject.mId + "\")' />";

		final TimeIsMoney tim = new TimeIsMoney();
		// The totals shown in the header include all descendants, not just this project's own
		// slots.
		accumulateSubProjectsDurationMoney(pId2projectMap, pProject2Timeslots, pProject, tim);

		pHtml.addTableRow(indent + linkProject + tags,
						  JcHtmlBuilder.ETdOption.COLSPAN, "5",
						  " [" + linkDetails +
						  "] [" + linkEdit +
						  "] [" + linkTodo +
						  "] [" + linkCreateTimeslot +
						  "]",
						  TableCellAlign.RIGHT,
						  "<b>" + (UProject.formatDuration(tim.getDuration())) + "</b>",
						  TableCellAlign.RIGHT,
						  "<b>" + (value2MoneyStr(tim.getMoney())) + "</b>",
						  checkBox);
	}

	/**
	 * The ampersand is replaced first so the entities added by the later replacements are not
	 * escaped a second time; null passes through as null.
	 */
	private static String escapeHtml(final String pText) {
		if (pText == null) return null;
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Loads the slots named by the "tsid" values, sets each one to the given status and saves them
	 * in a single call.
	 */
	public static void setToStatus(JcHttpRequest pRequest, TimeSlotStatus pStatus) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		final JcVariable tsidParam = pRequest.getParameters().getValue("tsid");
		final String[] ids = tsidParam.toStringArray();

		final ArrayList<TimeSlot> timeSlots = UTimeslot.loadTimeslotsByIds(ids);
		for (final TimeSlot s: timeSlots) s.mStatus = pStatus;
		UProject.sPA.saveItems(timeSlots);
	}

	/**
	 * Moves the selected slots onto the chosen bill. A first pass checks every slot and throws
	 * before anything is changed if the slot's current bill, or the target bill, is not in BILLING
	 * status. A bill id with no matching bill leaves `assignToBill` null, which skips the target
	 * check and is handed to `setBill` as is.
	 */
	public static void assignToBill(JcHttpRequest pRequest) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		final JcVariable tsidParam = pRequest.getParameters().getValue("tsid");
		final Long billId = pRequest.getParameters().getValue("billId").toLongR();
		final ArrayList<Bill> bills = UProject.sPA.loadInstances(Bill.class);
		final HashMap<Long, Bill> id2bill = new HashMap<>();
		for (final Bill bill : bills) id2bill.put(bill.mId, bill);
		final Bill assignToBill = id2bill.get(billId);

		final String[] ids = tsidParam.toStringArray();
		// An empty selection is rejected before any slot is loaded.
		if (ids == null || ids.length < 1) throw new IllegalArgumentException("No IDs were passed!");
		final ArrayList<TimeSlot> timeslots = UTimeslot.loadTimeslotsByIds(ids);
		for (final TimeSlot ts : timeslots) {
			final Bill oldBill = id2bill.get(ts.getBillId());
			if (oldBill != null && oldBill.mStatus != BillStatus.BILLING) throw new IllegalStateException("Timeslot " + ts.mId + " is already assigned to Bill " + ts.getBillId() + ", which is not in status " + BillStatus.BILLING + " anymore!");
			if (assignToBill != null && assignToBill.mStatus != BillStatus.BILLING) throw new IllegalStateException("Cannot assign Timeslots to a Bill with status " + assignToBill.mStatus + "!");
		}
		// bills are validated now, can change them
		final HashSet<Bill> changedBills = new HashSet<>();
		for (final TimeSlot ts : timeslots) {
			final Bill oldBill = id2bill.get(ts.getBillId());
			ts.setBill(oldBill, assignToBill);

			if (oldBill != null) changedBills.add(oldBill);
			if (assignToBill != null) changedBills.add(assignToBill);
		}
		UProject.sPA.saveItems(timeslots);
		UProject.sPA.saveItems(changedBills);
	}

	/**
	 * Reassigns the selected slots to another project after confirming that project exists. Only
	 * `mProjectId` changes, so on the next show view the slots are grouped under that project's
	 * billing parent.
	 */
	private static void assignToProject(JcHttpRequest pRequest) throws JcXParameterMissingException, IOException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		final JcVariable tsidParam = pRequest.getParameters().getValue("tsid");
		final long newParentProjectId = pRequest.getParameters().getValue("newParentProjectId").toLong();
		final Project newParentProject = UProject.sPA.loadInstance(Project.class, newParentProjectId, null);
		if (newParentProject == null) throw new IllegalArgumentException("Invalid ID for new parent project!");

		final String[] ids = tsidParam.toStringArray();
		// An empty selection is rejected before any slot is loaded or saved.
		if (ids == null || ids.length < 1) throw new IllegalArgumentException("No IDs were passed!");
		final ArrayList<TimeSlot> timeslots = UTimeslot.loadTimeslotsByIds(ids);
		for (final TimeSlot ts : timeslots) ts.mProjectId = newParentProjectId;
		UProject.sPA.saveItems(timeslots);
	}

}
