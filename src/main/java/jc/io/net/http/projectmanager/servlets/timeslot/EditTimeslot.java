/*
 * Renders the edit form for an existing time slot, or a blank one for a new slot, and posts it to
 * SaveTimeslot. The slot is looked up by timeslotId; when none is found,
 * createTimeslotForProjectId picks the project. The field names here match the names SaveTimeslot
 * reads, so renaming a field on one side breaks saving.
 */
package jc.io.net.http.projectmanager.servlets.timeslot;

import java.util.Date;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

@JcAServletAddresses("/timeslot/edit")
public class EditTimeslot implements IPMServlet {
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;

		// Falls back to 0. SaveTimeslot treats any id below 1 as a new slot, so 0 means create.
		final long timeslotId = pRequest.getParameters().getValue("timeslotId").toLong(0);
		// The "0" default together with toInt(0) gives 0 for a missing or non-numeric value.
		final int createTimeslotForProjectId = pRequest.getParameters().getValue("createTimeslotForProjectId", "0").toInt(0);

		// timeSlot may be null for id 0 or an unknown id; each field below checks for this and
		// shows a new-slot default.
		final TimeSlot timeSlot = UProject.sPA.loadInstance2(TimeSlot.class, timeslotId, null);

		final JcHtmlBuilder html = new JcHtmlBuilder();
		Index.printMenu(html);
		html.addH1("Time Slot");

		// An existing slot's own project wins over the request parameter. For example,
		// timeslotId=7 with mProjectId=3 shows project 3 even when createTimeslotForProjectId=5.
		final long projectID = timeSlot!=null ? timeSlot.mProjectId : createTimeslotForProjectId;
		final Project p = UProject.sPA.loadInstance(Project.class, projectID, null);

		html.addForm(IPMServlet.getLinkTo(SaveTimeslot.class));
		html.addTableStart("border='1'");
		{
			html.addTableRow("Project", p == null ? "" : p.mName);
			// The parent list is named createTimeslotForProjectId, the same name SaveTimeslot
			// reads, so the project chosen here is the one the slot is saved under.
			html.addTableRow("Parent", UProject.createParentSelectionList("createTimeslotForProjectId", p));
			// The id goes out as a locked field, so the save updates this slot; for a new slot it
			// carries 0.
			html.addTableRow("Timeslot ID", JcHtmlBuilder.getInput_Text_Locked("timeslotId", ""+timeslotId));
			html.addTableRow("Category", UProject.createCategorySelectionList("category", timeSlot==null ? "" : timeSlot.mTaskCategory));
			html.addTableRow("Description", JcHtmlBuilder.getInput_Text_AutoFocus("description", timeSlot==null ? "" : timeSlot.mTaskDesc, "size=80"));
			// A new slot starts at the current time, while End stays empty.
			html.addTableRow("Start", JcHtmlBuilder.getInput_Text_DateTime("start", timeSlot==null ? new Date() : timeSlot.mStart));
			html.addTableRow("End", JcHtmlBuilder.getInput_Text_DateTime("end", timeSlot==null ? null : timeSlot.mEnd));
			// Both the value and the label come from toString, and SaveTimeslot turns the value
			// back into a TimeSlotStatus with toEnum.
			html.addTableRow("Status", JcHtmlBuilder.getInput_List("status", 1, TimeSlotStatus.values(), s->s.toString(), s->s.toString(), timeSlot==null ? null : timeSlot.mStatus));
			html.addTableRow("", JcHtmlBuilder.getInput_Submit("Submit"));
		}
		html.addTableEnd();
		// The form is closed with a raw tag here rather than with addFormEnd as in Login.
		html.add("</form>");

		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}
}
