/*
 * Shows a logged-in user one project's own time slots in a table of id, description, day, start,
 * end, duration and status. handleRequest checks the session, loads the project from the id
 * parameter and prints the menu, a title and the table. printTimeslotsTable does the loading and
 * rendering, and is public and static so other pages can embed the same table in either sort
 * order.
 */
package jc.io.net.http.projectmanager.servlets.project;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.PMUtil;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.format.html.enums.TableCellAlign;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.lang.date.JcTimeUnit;
import jc.lib.lang.date.JcUCalendar;
import jc.lib.lang.date.JcUDuration;
import jc.lib.lang.string.JcUString;

@JcAServletAddresses ("/project/showDetails")
public class ShowProjectDetails implements IPMServlet {

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		// A false result is taken to mean ensureLoggedin has already answered, so nothing more is
		// written.
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse))
			return true;

		final JcHtmlBuilder html = new JcHtmlBuilder();

		Index.printMenu(html);

		final int     id   = pRequest.getParameters().getValue("id").toInt();
		final Project sp  = UProject.sPA.loadInstance(Project.class, id);
		// An unknown id gets a red message in a normal OK response rather than an error.
		if (sp == null) {
			html.addRed("No project exists with ID '" + id + "'");
			pResponse.write_setOk_setHtml(html.toString());
			return true;
		}

		html.addH1("Project Details: " + sp.mName);

		// Ascending order, so the oldest slot comes first.
		printTimeslotsTable(html, sp, false);

		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}

	public static void printTimeslotsTable(JcHtmlBuilder html, Project pProject, boolean pSortDescending) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		final String sortingKey = pSortDescending ? "DESC" : "ASC";
		// The id is sent as the bind value for the ? placeholder. Only slots whose mprojectid
		// equals this project are loaded, not those of its child projects.
		final ArrayList<TimeSlot> ts = UProject.sPA.loadInstances(TimeSlot.class, "WHERE mprojectid=?" + " ORDER BY mstart " + sortingKey, pProject.mId + "");
		html.addTableStart("border='1'");
		html.addTableHeader("ID", "Description", "Day", "Start", "End", "Duration", "Status");
		for (final TimeSlot t : ts) {
			final Duration   d      = JcUCalendar.dates2duration(t.mStart, t.mEnd);
			final String     status = t.mStatus.toString();
			// A slot with no end shows an empty end cell.
			html.addTableRow(t.mId + "", t.getTaskDesc(), PMUtil.DATEFORMAT.format(t.mStart), PMUtil.TIMEFORMAT.format(t.mStart), (t.mEnd == null ? "" : PMUtil.TIMEFORMAT.format(t.mEnd)), TableCellAlign.RIGHT, JcUString.toValidString(JcUDuration.formatDuration(d, JcTimeUnit.HOUR, JcTimeUnit.MINUTE)), status);
		}
		html.addTableEnd();
	}

}
