/*
 * Renders the create/edit form for a project. The form posts to SaveProject, and its fields use
 * the names SaveProject reads. An id below 1 builds a new unsaved Project, whose parent, type and
 * show-on-bill flag can be prefilled from query parameters. Below the form the page shows a client
 * billing link built from ShowProjectBilling2's safe key, links to create a child or deactivate,
 * and the project's timeslot table. Nothing is saved here, and the page is written directly
 * instead of redirecting.
 */
package jc.io.net.http.projectmanager.servlets.project;

import java.util.Arrays;
import java.util.List;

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
import jc.lib.lang.JcUEnum;
import jc.lib.lang.lambdas.JcULambda;
import jc.lib.lang.variable.JcVariable;

@JcAServletAddresses("/project/edit")
public class EditProject implements IPMServlet {
	
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse))
			return true;

		final int        id         = pRequest.getParameters().getValue("id").toInt(0);
		// parentId, type and showOnBill are optional prefill values, so each is read with a
		// default for when it is absent.
		final int        parentId   = pRequest.getParameters().getValue("parentId", "0").toInt(0);
		final String     type       = pRequest.getParameters().getValue("type", "").toString();
		final JcVariable showOnBill = pRequest.getParameters().getValue("showOnBill", null);
		final Project    project    = (id < 1) ? new Project() : UProject.sPA.loadInstance(Project.class, id);
		
		// The query's parent is used only when the project has none yet, so an existing parent is
		// never replaced through a link parameter. A parentId of 0 is ignored.
		if (project.mParent == null && parentId > 0)
			project.mParent = UProject.sPA.loadInstance(Project.class, parentId);
		
		// The type parameter is resolved by constant name and fills only a type still at
		// $INVALID$. An unknown name falls back to $INVALID$ again.
		if (project.mType == ProjectType.$INVALID$)
			project.mType = JcUEnum.resolve(ProjectType.class, type, ProjectType.$INVALID$);
		// showOnBill was read with a null default, so the stored flag is overridden only when the
		// parameter was actually sent.
		if (!showOnBill.isNull())
			project.mShowOnBill = showOnBill.toBool();
		
		final JcHtmlBuilder html = new JcHtmlBuilder();
		Index.printMenu(html);
		html.addH1((id < 1) ? "Create new Project" : "Project '" + project.mName + "'");
		html.addForm(IPMServlet.getLinkTo(SaveProject.class));
		html.addTableStart("border='1'");
		html.addTableRow("ID",                   JcHtmlBuilder.getInput_Text_Locked("id",                      project.mId + ""));
		html.addTableRow("Parent",               UProject.createParentSelectionList("parentId", project.mParent));
		html.addTableRow("Name",                 JcHtmlBuilder.getInput(JcHtmlBuilder.EInputType.text, "name", project.mName, "autofocus"));
		html.addTableRow("Pay per hour",         JcHtmlBuilder.getInput_Text("payPerHour",                     project.mPayPerHour + ""));
		html.addTableRow("Bill this",            JcHtmlBuilder.getInput_Checkbox("isBillingProject",           project.mIsBillingProject));
		html.addTableRow("Is active",            JcHtmlBuilder.getInput_Checkbox("isActive",                   project.mIsActive));
		
		List<ProjectType> types = Arrays.asList(ProjectType.values());
		// Each option's value is the constant's ordinal, because SaveProject turns the posted
		// number back into a constant with ProjectType.values()[type]. Both sides therefore rely
		// on the same enum order.
		JcULambda.JcLambda_TrU<ProjectType, String> typeValueResolver = (p) -> (p == null ? "" : p.ordinal() + "");
		JcULambda.JcLambda_TrU<ProjectType, String> typeTitleResolver = (p) -> (p == null ? "" : p.toString());
		html.addTableRow("Type",                 JcHtmlBuilder.getInput_List("type", 1, types, typeValueResolver, typeTitleResolver, project.mType));
		html.addTableRow("Show on bill",         JcHtmlBuilder.getInput_Checkbox("showOnBill", project.mShowOnBill));
		
		html.addTableRow("Priority",             JcHtmlBuilder.getInput(JcHtmlBuilder.EInputType.range, "prio", "" + project.mPriority));
		
		// The key is computed from the project id alone. A new project shows the key and link for
		// id 0 until it has been saved.
		String safeKey = ShowProjectBilling2.getSafeKey(project.mId);
		String safeLink = IPMServlet.getLinkTo(ShowProjectBilling2.class) + "?projectId=" + project.mId + "&safeKey=" + safeKey;
		html.addTableRow("Client safeKey",       safeKey + "");
		html.addTableRow("Client Link",          "<a href='" + safeLink + "'>" + safeLink + "</a>");		
		html.addTableRow("",                     JcHtmlBuilder.getInput_Submit("save"));
		html.addTableEnd();
		html.addFormEnd();
		html.addLine();
		
		// The child link passes the current id as parentId. For a new project that value is 0,
		// which the parentId > 0 check above ignores.
		html.addLine(IPMServlet.createAnchorTo(EditProject.class,        "Create new child Note", "?parentId=" + id));
		html.addLine();
		html.addLine(IPMServlet.createAnchorTo(DeactivateProject.class,  "Deactivate Note"      , "?id="       + id));
		html.addLine();
		html.addH1("Project Timeslots:");
		ShowProjectDetails.printTimeslotsTable(html, project, true);
		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}






}
