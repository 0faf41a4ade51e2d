/*
 * Stores a time slot from the fields EditTimeslot submits, creating it when timeslotId is below 1
 * and updating it otherwise. When closeOpenFirst is set, every slot that UTimeslot reports as open
 * is closed and saved first. All writes go through UProject.sPA, and the browser then returns to
 * the last view.
 */
package jc.io.net.http.projectmanager.servlets.timeslot;

import java.util.ArrayList;
import java.util.Date;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.io.net.http.projectmanager.util.UTimeslot;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

@JcAServletAddresses("/timeslot/save")
public class SaveTimeslot implements IPMServlet {
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;

		// A project id below 1 leads to a new Project below, whose mId becomes the slot's project
		// id.
		final int projectId = pRequest.getParameters().getValue("createTimeslotForProjectId").toInt(0);
		// Read with a plain toInt(), with no fallback value, unlike the project id.
		final int timeslotId = pRequest.getParameters().getValue("timeslotId").toInt();

		final String category = pRequest.getParameters().getValue("category").toString();
		final String description = pRequest.getParameters().getValue("description").toString();
		final Date start = pRequest.getParameters().getValue("start").toDate();
		// end is read with a null default, while start has none.
		final Date end = pRequest.getParameters().getValue("end", null).toDate();
		final TimeSlotStatus status = pRequest.getParameters().getValue("status").toEnum(TimeSlotStatus.class);
		// Defaults to false. EditTimeslot's form has no such field, so a submit from that form
		// never sets it.
		final boolean closeOpenFirst = pRequest.getParameters().getValue("closeOpenFirst", null).toBool(false);

		// Open slots are closed before the target slot is loaded. If the edited slot is itself
		// open, it is closed and saved here, then loaded and overwritten by the fields below,
		// status included.
		if (closeOpenFirst) {
			final ArrayList<TimeSlot> ots = UTimeslot.getOpenTimeslots();
			for (final TimeSlot ts : ots) {
				ts.close();
				UProject.sPA.save(ts);
			}
		}

		// For an id below 1, a new Project is built and not saved here.
		final Project project = projectId<1 ? new Project() : UProject.sPA.loadInstance(Project.class, projectId);
		// A new slot gets its project, category and description from the constructor, yet the
		// lines below set these fields again on both paths.
		final TimeSlot timeslot = timeslotId<1 ? new TimeSlot(project, category, description) : UProject.sPA.loadInstance(TimeSlot.class, timeslotId);

		// Every field listed here is overwritten from the request, so an existing slot keeps only
		// its id and any fields not set below.
		timeslot.mProjectId = project.mId;
		timeslot.mTaskCategory = category;
		timeslot.mTaskDesc = description;
		timeslot.mStart = start;
		timeslot.mEnd = end;
		timeslot.mStatus = status;

		UProject.sPA.save(timeslot);

		Index.redirectToLastView(pResponse);
		return true;
	}
}
