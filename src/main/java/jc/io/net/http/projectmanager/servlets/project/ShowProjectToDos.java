package jc.io.net.http.projectmanager.servlets.project;

import java.sql.SQLException;
import java.util.ArrayList;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.enums.ProjectType;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

@JcAServletAddresses("/project/showToDos")
public class ShowProjectToDos implements IPMServlet {
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true; // true to show actual login dialog
		final JcHtmlBuilder html=new JcHtmlBuilder();
		Index.printMenu(html);
		
		printProjects(html);

		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}

	public static void printProjects(JcHtmlBuilder html) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, InstantiationException {
		// The type is passed as its ordinal, in text form.
		ArrayList<Project> projects=UProject.sPA.loadInstances(Project.class, "WHERE misactive=1 AND mtype=? ORDER BY mpriority DESC", ""+ProjectType.TODO.ordinal());
		html.addH1("ToDos");
		html.addTableStart("border='1'");
		html.addTableHeader("Parent", "ToDo", "Prio", "Edit");
		for (final Project p : projects) {
			final String linkParent=UProject.getParentListLinked(p.mParent);
			final String linkProject=UProject.getProjectLink(p).replace("size='-2'", "size='-0'");
			// A project without a parent passes parentId=0.
			final String editLink=IPMServlet.createAnchorTo(EditProject.class, "Edit", "?id="+p.mId+"&parentId="+(p.mParent==null?0:p.mParent.mId));
			html.addTableRow(linkParent, linkProject, p.mPriority, editLink);
		}
		html.addTableEnd();
	}
	
}
