/*
 * Lists projects for logged-in users as an indented tree. Each row links to details and edit
 * pages, to a new to-do child and to a new time slot. handleRequest loads all projects once and
 * passes that list down: printProjects picks the rows under one parent, and printProjectLine
 * prints a row, then recurses into its children by scanning the list again. Unless showAll is set,
 * only active projects and their ancestors appear, taken from the set built by
 * calculateProjectVisibility. A projectId parameter starts the tree at that project's children
 * instead of the roots.
 */
package jc.io.net.http.projectmanager.servlets.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.servlets.timeslot.EditTimeslot;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.io.net.http.projectmanager.util.UTimeslot;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.format.html.enums.TableCellAlign;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.lang.lambdas.JcULambda;
import jc.lib.lang.string.JcUString;

@JcAServletAddresses ("/project/showList")
public class ShowProjectList implements IPMServlet {

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse))
			return true;
		Index.registerLastView(this);
		final JcHtmlBuilder html = new JcHtmlBuilder();

		Index.printMenu(html);

		UTimeslot.listOpenTimeSlots(html, true);

		// Both parameters are optional: showAll defaults to false, projectId defaults to 0, and
		// any id below 1 means the root level.
		boolean showAll = pRequest.getParameters().getValue("showAll", null).toBool(false);
		ArrayList<Project> projects = UProject.sPA.loadInstances(Project.class);
		Collections.sort(projects);
		int projectId = pRequest.getParameters().getValue("projectId", null).toInt(0);
		Project showProject = projectId < 1 ? null : UProject.sPA.loadInstance(Project.class, projectId);
		// With showAll the set stays null, which printProjectLine allows because it checks
		// pShowAll first.
		HashSet<Project> visibleProjects = showAll ? null : calculateProjectVisibility(projects);
		printProjects(html, projects, showProject, 0, null, showAll, visibleProjects);

		html.add(IPMServlet.createAnchorTo(EditProject.class, "Create new root Note", null));

		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}

	// Each active project is added with its whole parent chain, so an inactive parent of an active
	// child still appears and keeps the tree connected.
	private static HashSet<Project> calculateProjectVisibility(ArrayList<Project> pProjects) {
		HashSet<Project> ret = new HashSet<>();

		for(Project p : pProjects)
			{checkAddProject(p, ret);}

		return ret;
	}

	private static void checkAddProject(Project pCheckProject, HashSet<Project> pVisibleProjects) {
		if(pCheckProject == null) return;
		if(!pCheckProject.mIsActive) return; //do not add inactive projects
		// A contained project was added by an earlier call, which already walked up its parent
		// chain.
		if(pVisibleProjects.contains(pCheckProject)) return; //its parents have already been added
		System.out.println();
		Project p = pCheckProject;
		while(p != null) {
			pVisibleProjects.add(p);
			p = p.mParent;
		}
	}

	static void printProjects(JcHtmlBuilder html, ArrayList<Project> pProjects, Project pParentProject, int pDepth, JcULambda.JcLambda_T<Project> pHandler, boolean pShowAll, HashSet<Project> pVisibleProjects) throws InstantiationException, IllegalAccessException {
		// Parents are matched by reference with ==, so a null pParentProject selects the projects
		// whose mParent is null.
		final String title = pParentProject == null ? "Projects" : (pParentProject.mName + " Details");

		html.addH1(title);
		html.addTableStart("border='1'");
		html.addTableHeader("Name", "Details", "Edit", "ToDo", "Work");
		for (final Project p : pProjects)
			if(p.mParent == pParentProject) //this is why we need arraylist and dont check our parent
				printProjectLine(html, pProjects, p, pDepth, pHandler, pShowAll, pVisibleProjects);
		html.addTableEnd();
	}

	static void printProjectLine(JcHtmlBuilder pHtmlBuilder, ArrayList<Project> pProjects, Project pProject, int pDepth, JcULambda.JcLambda_T<Project> pHandler, boolean pShowAll, HashSet<Project> pVisibleProjects) throws InstantiationException, IllegalAccessException {
		if(!pShowAll && !pVisibleProjects.contains(pProject))
			return;
			
		// Depth grows by 6 per level, so a grandchild is indented by 12 non-breaking spaces.
		final String indent = JcUString.createString("&nbsp;", pDepth);
		final String linkProject = UProject.adjustFormatting(pProject, IPMServlet.createAnchorTo(ShowProjectList.class, pProject.mName, "?projectId=" + pProject.mId));
		final String linkDetails = IPMServlet.createAnchorTo(ShowProjectDetails.class, "Details", "?id=" + pProject.mId);
		final String linkEdit    = IPMServlet.createAnchorTo(EditProject.class, "Edit", "?id=" + pProject.mId + "&parentId=" + (pProject.mParent == null ? 0 : pProject.mParent.mId));
		final String linkTodo    = IPMServlet.createAnchorTo(EditProject.class, "+ToDo", "?id=" + 0 + "&parentId=" + pProject.mId + "&type=TODO" + "&showOnBill=" + false);

		final String linkCreateTimeslot = IPMServlet.createAnchorTo(EditTimeslot.class, "+Timeslot", "?createTimeslotForProjectId=" + pProject.mId + "&timeslotId=" + 0);

		// B marks a billing project and S one shown on the bill. Next comes the project's own
		// hourly rate, or, when it has none, the inherited rate followed by i. A billing project
		// with own rate 80 gives "(B80)", and a shown project inheriting 60 gives "(S60i)".
		String tags = (pProject.mIsBillingProject ? "B" : "") + (pProject.mShowOnBill ? "S" : "") + (pProject.mPayPerHour != null ? (pProject.mPayPerHour.longValue() + "") : "") + (pProject.mPayPerHour == null && pProject.getPayPerHour() != null ? (pProject.getPayPerHour().longValue()+"i") : "");
		if(tags.length() > 0) {
			tags = "(" + tags.trim() + ")";
		}
		pHtmlBuilder.addTableRow(indent + linkProject+tags, TableCellAlign.RIGHT, linkDetails, linkEdit, linkTodo, linkCreateTimeslot);
		// The handler runs after this row and before the children, so anything it writes follows
		// its project's row.
		if (pHandler != null) pHandler.run(pProject);
        // Children are found by parent id rather than by reference. A hidden project returns
        // before this loop, so its whole subtree stays hidden.
        for (final Project p : pProjects)
            if(p.mParent != null && p.mParent.mId==pProject.mId) //this is why we need arraylist and dont check our parent
                printProjectLine(pHtmlBuilder, pProjects, p, pDepth + 6, pHandler, pShowAll, pVisibleProjects);
	}

}
