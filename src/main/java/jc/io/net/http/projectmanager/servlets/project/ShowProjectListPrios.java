package jc.io.net.http.projectmanager.servlets.project;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.servlets.timeslot.EditTimeslot;
import jc.io.net.http.projectmanager.servlets.timeslot.SaveTimeslot;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.TimeslotTop10Wrapper;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.io.net.http.projectmanager.util.UTimeslot;
import jc.lib.collection.map.JcCountingMap;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.format.html.enums.TableCellAlign;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.lang.date.JcUDate;
import jc.lib.lang.string.JcUString;

@JcAServletAddresses("/project/showListPrios")
public class ShowProjectListPrios implements IPMServlet {
	/**
	 * Caps the distinct descriptions in the frequency table; ten times this value also sets how
	 * many timeslots are read.
	 */
	public static final int SHOW_FREQUENT_LIMIT = 12;
	/**
	 * Caps the distinct descriptions in the most-recent table.
	 */
	public static final int SHOW_RESUMES_LIMIT = 25;

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true; // true to show actual login dialog
		Index.registerLastView(this);
		final JcHtmlBuilder html=new JcHtmlBuilder();
		Index.printMenu(html);
		html.addBR();
		UTimeslot.listOpenTimeSlots(html, false);
		printResumes(html);
		printPrios(html);
		ShowProjectToDos.printProjects(html);
		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}


	private static void printResumes(JcHtmlBuilder html) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, InstantiationException, SQLException {
		// With the current constants this is max(12*10, 25) = 120 rows, so the ranking has more
		// samples than it shows and the recency table fits inside the same list.
		int gatherItems=Math.max(SHOW_FREQUENT_LIMIT*10, SHOW_RESUMES_LIMIT);
		System.out.println("Reading items from DB: "+gatherItems);
		// OPEN slots are excluded here because listOpenTimeSlots already shows them; the status
		// goes in as a bound parameter, while the row limit is joined into the SQL text.
		final ArrayList<TimeSlot> timeslots=UProject.sPA.loadInstances(TimeSlot.class, "WHERE mStatus<>? ORDER BY mStart DESC LIMIT "+gatherItems, ""+TimeSlotStatus.OPEN.ordinal()); // this only loads the latest gatherItems timeslots... should suffice to find last resumes
		ArrayList<Project> projects=UProject.sPA.loadInstances(Project.class);
		// One map lookup per row replaces a query per row.
		final HashMap<Long, Project> id2project=UProject.createId2ProjectsList(projects);
		html.addTableStart("border='1'");
		html.addTableHeader("Project", "Category", "Timeslot", "Resume");
		// Holds descriptions already printed; both tables use it, and it is cleared between them.
		HashSet<String> alreadyAdded=new HashSet<>();
		{
			// Each wrapper is counted once per timeslot; which timeslots count as the same key
			// depends on TimeslotTop10Wrapper.
			JcCountingMap<TimeslotTop10Wrapper> topTen=new JcCountingMap<>();
			for (final TimeSlot timeSlot : timeslots) {
				final TimeslotTop10Wrapper w=new TimeslotTop10Wrapper(timeSlot);
				topTen.incrementCounter(w);
			}
			for (final Map.Entry<TimeslotTop10Wrapper, Long> e : topTen.getSortedList()) {
				final TimeslotTop10Wrapper w=e.getKey();
				final TimeSlot ts=w.getTimeSlot();
				System.out.println("\t"+e.getValue()+"\t"+ts.mTaskDesc);
				// Different keys can still share a description, so a description printed already
				// is skipped.
				if (alreadyAdded.contains(ts.mTaskDesc)) continue;
				alreadyAdded.add(ts.mTaskDesc);
				printTimeslotLine(html, ts, id2project);
				// The check runs after the add, so the table stops at exactly the limit; a red
				// missing-project row also counts toward it.
				if (alreadyAdded.size()>=SHOW_FREQUENT_LIMIT) break;
			}
		}
		html.addTableEnd();
		// Without this, the recency table would skip every task that the frequency table already
		// showed.
		alreadyAdded.clear();
		
		html.addBR();
		html.addTableStart("border='1'");
		html.addTableHeader("Project", "Category", "Timeslot", "Resume");
		// The list is still in the query's mStart DESC order, so the first row seen for a
		// description is its latest one.
		for (final TimeSlot ts : timeslots) {
			if (alreadyAdded.contains(ts.mTaskDesc)) continue;
			alreadyAdded.add(ts.mTaskDesc);
			printTimeslotLine(html, ts, id2project);
			if (alreadyAdded.size()>=SHOW_RESUMES_LIMIT) break;
		}
		html.addTableEnd();

	}
	
	private static void printTimeslotLine(JcHtmlBuilder pHtml, final TimeSlot pTimeslot, HashMap<Long, Project> pId2project) throws InstantiationException, IllegalAccessException {
		final Project project=pId2project.get(pTimeslot.mProjectId);
		// A slot whose project id is not in the map gets a one-cell red row and no links.
		if (project==null) {
			pHtml.addTableRow("<font color='red'>NO VALID PARENT PROJECT for timeslot #"+pTimeslot.mId+"</font>");
			return;
		}
		// Invalid descriptions show a placeholder; any other text is HTML-escaped before it goes
		// into the link.
		final String taskName=(JcUString.isInvalid(pTimeslot.mTaskDesc) ? "[ N/A ]" : escapeHtml(JcUString.toNullInfoString(pTimeslot.mTaskDesc)));
		final String taskLink=UTimeslot.createLink(pTimeslot, project, taskName);
		final String projectLink=UProject.getParentListLinkedForEdit(project, true);
		// timeslotId=0 and the current time as start ask SaveTimeslot for a new slot rather than
		// reopening this one; category and description are URL-encoded so spaces and '&' cannot
		// split the query.
		final String resumeLink=IPMServlet.createAnchorTo(SaveTimeslot.class, "resume", "?createTimeslotForProjectId="+project.mId+"&timeslotId="+0+"&category="+encodeQueryValue(String.valueOf(pTimeslot.getTaskCategory()))+"&description="+encodeQueryValue(String.valueOf(pTimeslot.getTaskDesc()))+"&start="+JcUDate.JSON_FORMAT2.format(new Date())+"&status="+TimeSlotStatus.OPEN+"&closeOpenFirst="+true);
		pHtml.addTableRow(projectLink, escapeHtml(JcUString.toValidString(pTimeslot.mTaskCategory)), taskLink, resumeLink);
	}

	private static String encodeQueryValue(final String pValue) {
		try {
			// URLEncoder form-encodes spaces as '+', while a literal '+' already became %2B, so
			// the replace changes only spaces: "a b+c" gives "a+b%2Bc" and then "a%20b%2Bc".
			return URLEncoder.encode(pValue, "UTF-8").replace("+", "%20");
		} catch (final UnsupportedEncodingException e) {
			// Java requires every runtime to support UTF-8, so this checked exception is rewrapped
			// as unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null is passed through. Escaping these five characters keeps the text safe in element
	 * content and in quoted attributes, e.g. "a<b" gives "a&lt;b".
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


	private static void printPrios(JcHtmlBuilder html) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, InstantiationException, SQLException {
		// Only active projects with a priority above zero are listed, highest priority first.
		ArrayList<Project> projects=UProject.sPA.loadInstances(Project.class, "WHERE misactive=1 AND mpriority>0 ORDER BY mpriority DESC");
		html.addH1("Priority Projects");
		html.addTableStart("border='1'");
		html.addTableHeader("Name", "Prio", "Details", "Edit", "ToDo", "Work");
		for (final Project p : projects) printProjectLine(html, p);
		html.addTableEnd();
	}
	private static void printProjectLine(JcHtmlBuilder pHtml, final Project pProject) throws InstantiationException, IllegalAccessException {
		final String linkProject=UProject.getParentListLinked(pProject);
		final String linkDetails=IPMServlet.createAnchorTo(ShowProjectDetails.class, "Details", "?id="+pProject.mId);
		final String linkEdit=IPMServlet.createAnchorTo(EditProject.class, "Edit", "?id="+pProject.mId+"&parentId="+(pProject.mParent==null?0:pProject.mParent.mId));
		final String linkTodo=IPMServlet.createAnchorTo(EditProject.class, "+ToDo", "?id=0&parentId="+pProject.mId+"&type=TODO&showOnBill=false");
		final String linkCreateTimeslot=IPMServlet.createAnchorTo(EditTimeslot.class, "+Timeslot", "?createTimeslotForProjectId="+pProject.mId+"&timeslotId="+0);
		// Neither flag gives " ()", which is 3 characters and is dropped by the next line; one
		// flag gives " (B)" with 4 characters, which is kept.
		String tags=" ("+(pProject.mIsBillingProject?"B":"")+(pProject.mShowOnBill?"S":"")+")";
		if (tags.length()<4) tags="";
		pHtml.addTableRow(
				linkProject+tags, 
				pProject.mPriority, TableCellAlign.RIGHT, 
				linkDetails, linkEdit, linkTodo, 
				linkCreateTimeslot
		);
	}
}
