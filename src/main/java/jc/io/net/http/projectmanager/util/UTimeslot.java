/*
 * Builds and renders time slots that are stored through the shared persistence API in
 * UProject.sPA. Slots can be loaded by a list of textual ids or by open status. listOpenTimeSlots
 * then writes the open ones into an HTML table with their project, times, category and
 * description, an edit link and a close link. Text taken from the entities is escaped before it
 * goes into the HTML.
 */
package jc.io.net.http.projectmanager.util;

import java.sql.SQLException;
import java.util.ArrayList;

import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.servlets.timeslot.CloseTimeslot;
import jc.io.net.http.projectmanager.servlets.timeslot.EditTimeslot;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.format.html.enums.TableCellAlign;
import jc.lib.java.lang.exceptions.clientside.entity.JcXEntityNotFoundException;
import jc.lib.lang.string.JcStringBuilder;

public class UTimeslot {
	//CHK LATER
	public static ArrayList<TimeSlot> loadTimeslotsByIds(String[] pIdsString) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		// Each id is parsed to an int first, so only numeric text reaches the IN clause; a
		// non-numeric entry throws NumberFormatException before any query runs.
		final int[] ids = new int[pIdsString.length];
		for (int i = 0; i < ids.length; i++) {
			final String idString = pIdsString[i];
			ids[i] = Integer.parseInt(idString);
		}
		// Joins the ids with commas, so {"3","7"} becomes "3,7" and the clause reads WHERE `id` IN
		// (3,7).
		final String idsString = JcStringBuilder.buildFromArray(",", ids);
		final String where = "WHERE `id` IN ("+idsString+")";
		final ArrayList<TimeSlot> timeSlots = UProject.sPA.loadInstances(TimeSlot.class, where);
		return timeSlots;
	}
	public static ArrayList<TimeSlot> getOpenTimeslots() throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException{
		// Status is stored as the enum ordinal and bound to the ? placeholder as a string, so
		// reordering TimeSlotStatus would change which rows match.
		final ArrayList<TimeSlot> openTimeslots = UProject.sPA.loadInstances(TimeSlot.class, "WHERE mstatus=?", ""+TimeSlotStatus.OPEN.ordinal());
		return openTimeslots;
	}
	public static boolean listOpenTimeSlots(JcHtmlBuilder pHtmlBuilder, boolean pPrintTitle) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, InstantiationException, JcXEntityNotFoundException {
		final ArrayList<TimeSlot> openTimeslots = getOpenTimeslots();
		// Returns false without writing anything, not even the title, when no slot is open.
		if (openTimeslots.size()<1) return false;
		
		if (pPrintTitle)
			pHtmlBuilder.addH1("Open TimeSlots");
		
		pHtmlBuilder.addTableStart("border='1'");
		pHtmlBuilder.addTableHeader("Project","ID", "Day", "Start", "End", "Category", "Description", "Finish");
		for (final TimeSlot t : openTimeslots) {
			// One project lookup per row; loadInstance throws JcXEntityNotFoundException if the
			// slot's project id no longer exists, aborting the table halfway.
			final Project p = UProject.sPA.loadInstance(Project.class, t.mProjectId);
			final String linkClose = IPMServlet.createAnchorTo(CloseTimeslot.class, "close", "?closeTimeslotId="+t.mId);
			pHtmlBuilder.addTableRow("<b>"+escapeHtml(p.mName)+"</b>"
					,TableCellAlign.RIGHT, createLink(t, p)
					,TableCellAlign.RIGHT, PMUtil.DATEFORMAT.format(t.mStart)
					,TableCellAlign.RIGHT, PMUtil.TIMEFORMAT.format(t.mStart)
					,TableCellAlign.RIGHT, t.mEnd==null ? "-" : PMUtil.TIMEFORMAT.format(t.mEnd)
					,escapeHtml(t.getTaskCategory())
					,escapeHtml(t.getTaskDesc())
					,linkClose);
		}
		pHtmlBuilder.addTableEnd();
		if (openTimeslots.size()>0) return true;
		return false;
	}
	// TODO Merge these two
	public static String createLink(TimeSlot pTimeslot, Project pProject, String pTitle) throws InstantiationException, IllegalAccessException {
		// The link carries both the project id and the slot id as query parameters for the edit
		// servlet.
		return IPMServlet.createAnchorTo(EditTimeslot.class, pTitle, "?createTimeslotForProjectId="+pProject.mId+"&timeslotId="+pTimeslot.mId);
	}
	public static String createLink(TimeSlot pTimeslot, Project pProject) throws InstantiationException, IllegalAccessException {
		// Uses the slot id as the visible link text.
		return createLink(pTimeslot, pProject, ""+pTimeslot.mId);
	}
	/**
	 * Returns null for null input; otherwise replaces the five HTML-special characters, e.g. Tom's
	 * <b> becomes Tom&#39;s &lt;b&gt;.
	 */
	private static String escapeHtml(final String pText) {
		if (pText == null) return null;
		final StringBuilder sb = new StringBuilder(pText.length());
		for (int i = 0; i < pText.length(); i++) {
			final char c = pText.charAt(i);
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
