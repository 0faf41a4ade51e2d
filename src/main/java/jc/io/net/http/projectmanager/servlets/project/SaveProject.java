/*
 * Writes the posted EditProject form into a new or existing Project, saves it and redirects to the
 * last view. Every field is assigned from the request, so a checkbox left unchecked turns its
 * stored flag false. The parent is loaded before the self-parent check, and all assignments follow
 * that check.
 */
package jc.io.net.http.projectmanager.servlets.project;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.enums.ProjectType;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.lang.variable.JcVariable;

@JcAServletAddresses("/project/save")
public class SaveProject implements IPMServlet {
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse))
			return true;
		
		final int        id                = pRequest.getParameters().getValue("id").                    toInt(0);
		final int        parentId          = pRequest.getParameters().getValue("parentId").              toInt(0);
		final String     name              = pRequest.getParameters().getValue("name").                  toString();
		final JcVariable payPerHour        = pRequest.getParameters().getValue("payPerHour");
		// Browsers leave unchecked checkboxes out of a form post, so these boolean parameters
		// default to false when absent.
		final boolean    isBillingProject  = pRequest.getParameters().getValue("isBillingProject", false).toBool(false);
		final boolean    isActive          = pRequest.getParameters().getValue("isActive", false).       toBool();
		final int        type              = pRequest.getParameters().getValue("type").                  toInt(0);
		final boolean    showOnBill        = pRequest.getParameters().getValue("showOnBill", false).     toBool(false);
		final int        prio              = pRequest.getParameters().getValue("prio").                  toInt(0);
		
		final Project    project           = (id < 1) ? new Project() : UProject.sPA.loadInstance(Project.class, id);
		// A parentId below 1 means the project has no parent, and no lookup is made.
		final Project    parent            = (parentId < 1) ? null : UProject.sPA.loadInstance(Project.class, parentId);
		
		// Compares the project with its chosen parent before any field is assigned, to keep a
		// project from being recorded as its own parent.
		if (project.equals(parent))
			IPMServlet.throwErr(pResponse, "Project cannot be its own parent!");
		
		project.mParent           = parent;
		project.mName             = name;
		project.mPayPerHour       = payPerHour.toFloatR();
		project.mIsBillingProject = isBillingProject;
		project.mIsActive         = isActive;
		// type is the ordinal posted by EditProject's type list, so 0 selects the first
		// ProjectType constant. A value outside the enum's range throws
		// ArrayIndexOutOfBoundsException before the save.
		project.mType             = ProjectType.values()[type];
		project.mShowOnBill       = showOnBill;
		// prio comes from EditProject's range input and falls back to 0 when it cannot be read.
		project.mPriority         = prio;
		
		UProject.sPA.save(project);
		
		Index.redirectToLastView(pResponse);
		return true;
	}

}
