/*
 * Renders the timeline page, a table of OPEN timeslots followed by one of CLOSED timeslots.
 * printTimeLine loads all projects and the timeslots of one status, sorts them newest start first
 * and walks them day by day. The state kept across rows is lastDate, accDuration and accPay. A
 * change of day writes the previous day's total row (duration and pay from ShowProjectBilling),
 * then a spacer and a header with date and weekday. The loop ends by writing the total for the
 * last day. printTimeslotLine writes each slot's row, and durations outside 15 minutes to 12 hours
 * are shown in orange.
 */
package jc.io.net.http.projectmanager.servlets.project;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.PMUtil;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.io.net.http.projectmanager.util.UTimeslot;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.format.html.enums.TableCellAlign;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.lang.JcUObject;
import jc.lib.lang.date.JcUCalendar;
import jc.lib.lang.date.JcUDate;
import jc.lib.lang.string.JcStringBuilder;
import jc.lib.lang.string.JcUString;

@JcAServletAddresses("/project/showTimeline")
public class ShowProjectTimeLine implements IPMServlet {
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true; // true to show actual login dialog
		Index.registerLastView(this);
		final JcHtmlBuilder html=new JcHtmlBuilder();
		Index.printMenu(html);
		html.addH1("Timeline");
		
		printTimeLine(html, TimeSlotStatus.OPEN);
		printTimeLine(html, TimeSlotStatus.CLOSED);
		
		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}


	public static void printTimeLine(JcHtmlBuilder html, TimeSlotStatus pStatus) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, InstantiationException {
		final ArrayList<Project> projects=UProject.sPA.loadInstances(Project.class);
		// The status enum goes to the query as its ordinal, in text form.
		final ArrayList<TimeSlot> timeSlots=UProject.sPA.loadInstances(TimeSlot.class, "WHERE mstatus=?", pStatus.ordinal()+"");
		timeSlots.sort(new Comparator<TimeSlot>() {
			// The arguments are swapped (second, then first), so the sort is descending by start
			// and the newest day comes first.
			@Override	public int compare(TimeSlot pO1, TimeSlot pO2) {	return JcUObject.compareTo(pO2.mStart, pO1.mStart);	}
		});
		final HashMap<Long, Project> id2project=UProject.createId2ProjectsList(projects);
		html.addH2(JcUString.toCamelCase(pStatus.toString())+" Timeslots");
		html.addTableStart("border='1'");
		html.addTableHeader("ID","Date", "Start", "End", "Duration", "Project", "Category", "Description");
		Date lastDate=null;
		Duration accDuration=Duration.ZERO;
		float accPay=0;
		for (final TimeSlot t : timeSlots) {
			final boolean eq=JcUDate.equalsDay(lastDate, t.mStart);
			if (!eq) {
				// This compares references; accDuration is reset to the ZERO constant, so the
				// total row appears only if some duration was added since the last reset.
				if (accDuration!=Duration.ZERO) {
					html.addTableRow(JcHtmlBuilder.ETdOption.COLSPAN, "100", "<b>Total Duration: </b>"+UProject.formatDuration(accDuration)+" ("+ShowProjectBilling.value2MoneyStr(accPay)+")");
					accDuration=Duration.ZERO; accPay=0;
				}
				html.addTableRow(JcHtmlBuilder.ETdOption.COLSPAN, "100", "&nbsp;");
				// Day header: an empty ID cell, the bold date, and the weekday name spanning the
				// remaining columns.
				html.addTableRow("", "<b>"+PMUtil.DATEFORMAT_NWD.format(t.mStart)+"</b>", JcHtmlBuilder.ETdOption.COLSPAN, "100", "<b>"+JcUDate.getWeekDayName(t.mStart)+"</b>");
				lastDate=t.mStart;
			}
			printTimeslotLine(html, t, id2project);
			final Duration duration=JcUCalendar.dates2duration(t.mStart, t.mEnd);
			// When dates2duration yields null, the slot still gets a row but adds nothing to the
			// day's duration or pay.
			if (duration!=null) {
				accDuration=accDuration.plus(duration);
				final Project project=id2project.get(t.mProjectId);
				// Pay uses this slot's own project, so one day can mix rates from different
				// projects.
				accPay+=ShowProjectBilling.times2Pay(duration, project);
			}
		}
		// total of the last day
		if (accDuration!=Duration.ZERO) {
			html.addTableRow(JcHtmlBuilder.ETdOption.COLSPAN, "100", "<b>Total Duration: </b>"+UProject.formatDuration(accDuration)+" ("+ShowProjectBilling.value2MoneyStr(accPay)+")");
		}
		html.addTableEnd();
	}
	
	private static void printTimeslotLine(JcHtmlBuilder pHtml, final TimeSlot pTimeslot, HashMap<Long, Project> pId2project) throws InstantiationException, IllegalAccessException {
		final Project project=pId2project.get(pTimeslot.mProjectId);
		if (project==null) {
			pHtml.addTableRow("<font color='red'>NO VALID PARENT PROJECT for timeslot #"+pTimeslot.mId+"</font>");
			return;
		}
		final String linkCreateTimeslot=UTimeslot.createLink(pTimeslot, project);
		final String printName=(JcUString.isInvalid(pTimeslot.mTaskDesc) ? "[ N/A ]" : escapeHtml(JcUString.toNullInfoString(pTimeslot.mTaskDesc)));
		final Duration duration=JcUCalendar.dates2duration(pTimeslot.mStart, pTimeslot.mEnd);
		String durationString=(duration==null?"0":UProject.formatDuration(duration));
		// The limits are 900 seconds and 43200 seconds: a 10-minute slot (600 s) or a 13-hour slot
		// (46800 s) is orange, while a 2-hour slot is not.
		if (duration!=null && (duration.getSeconds()<(60*15) || (60*60*12)<duration.getSeconds())) durationString="<font color='orange'>"+durationString+"</font>";
		final JcStringBuilder projectLinks=new JcStringBuilder(" - ");
		final LinkedList<Project> parents=project.getParentList();
		if (parents.size()>0) parents.removeFirst();
		parents.add(project);
		for (final Project parent : parents) {
			final String link=UProject.getProjectLink(parent);
			projectLinks.appendItem(link);
		}
		
		final String projectLink=UProject.getParentListLinkedForEdit(project, true);
		// An unfinished slot with no end time shows "/" in the End column.
		final String endString=(pTimeslot.mEnd==null?"/":PMUtil.TIMEFORMAT.format(pTimeslot.mEnd));
		pHtml.addTableRow(linkCreateTimeslot, PMUtil.DATEFORMAT_NWD.format(pTimeslot.mStart), PMUtil.TIMEFORMAT.format(pTimeslot.mStart), endString,   TableCellAlign.RIGHT, durationString,  projectLink, escapeHtml(JcUString.toValidString(pTimeslot.getTaskCategory())), printName);
	}

	/**
	 * Returns null unchanged and replaces the five characters that are special in HTML text and
	 * quoted attributes, copying all others: "Tom's <b>" gives "Tom&#39;s &lt;b&gt;".
	 */
	private static String escapeHtml(final String pText) {
		if (pText==null) return null;
		final StringBuilder sb=new StringBuilder(pText.length());
		for (final char c : pText.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
