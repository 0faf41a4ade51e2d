package jc.lib.format.html;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import jc.lib.format.html.enums.TableCellAlign;
import jc.lib.io.textencoded.html.JcUHtml;
import jc.lib.io.textencoded.javascript.JScript;
import jc.lib.lang.lambdas.JcULambda.JcLambda_TrT;
import jc.lib.lang.lambdas.JcULambda.JcLambda_TrU;

/**
 * Builds a whole HTML page. The addMeta* calls go into the head, everything else into the body; {@link #toString()}
 * gives the complete document. Text passed to the add* and cell methods is written as given (callers escape it);
 * input values, option titles and attribute values built here are escaped.
 */
public class JcHtmlBuilder {

	/** Options for {@link JcHtmlBuilder#addTableRow(Object...)}; each takes the argument after it. */
	public enum ETdOption {
		/** The next argument is written as it is (a complete &lt;td&gt; or "" for nothing). */
		RAW,
		/** The next argument (String or int) is the colspan of the next content cell. */
		COLSPAN
	}

	public enum EFormSubmitType {
		GET, POST
	}

	/** Input types, named as in HTML. */
	public enum EInputType {
		text, range, submit
	}

	/** Button types, named as in HTML. */
	public enum EButtonType {
		button
	}

	/** The scripts a page requires; each one is written once at the end of the body. */
	public static final class Scripts {
		private final Set<JScript> mRequired = new LinkedHashSet<>();
		private Scripts() {}
		/** Makes the page include the script (once, however often it is required). */
		public void require(final JScript pScript) {
			mRequired.add(pScript);
		}
	}

	public final Scripts SCRIPT = new Scripts();

	private final StringBuilder	mHead			= new StringBuilder();
	private final StringBuilder	mBody			= new StringBuilder();
	private boolean				mBodyStarted	= false;

	public JcHtmlBuilder() {}



	/*
	 * Page and head
	 */

	/** The whole document: doctype, head (meta parts), body, then the required scripts. */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(mHead.length() + mBody.length() + 200);
		sb.append("<!DOCTYPE html>\n<html><head>\n").append(mHead).append("</head><body>\n").append(mBody);
		for (final JScript s : SCRIPT.mRequired) sb.append("<script>\n").append(s.getScript()).append("</script>\n");
		return sb.append("</body></html>\n").toString();
	}

	/**
	 * Marks the end of the head: raw content added before this call moves into the head. Pages that never call it keep
	 * all non-meta content in the body. A second call does nothing.
	 */
	public void startBody() {
		if (mBodyStarted) return;
		mHead.append(mBody);
		mBody.setLength(0);
		mBodyStarted = true;
	}

	public void addMetaCharset_utf8() {
		mHead.append("<meta charset='utf-8'>\n");
	}
	public void addMetaViewport() {
		mHead.append("<meta name='viewport' content='width=device-width, initial-scale=1'>\n");
	}
	/** The title is plain text and is escaped. */
	public void addMetaTitle(final String pTitle) {
		mHead.append("<title>").append(JcUHtml.escapeHTML(pTitle)).append("</title>\n");
	}
	public void addMetaStyle(final String pCss) {
		mHead.append("<style>\n").append(pCss).append("\n</style>\n");
	}
	/** After pSeconds, the browser loads pUrl. */
	public void addMetaRedirect(final String pUrl, final int pSeconds) {
		mHead.append("<meta http-equiv='refresh'").append(attr("content", pSeconds + "; url=" + pUrl)).append(">\n");
	}

	/** Replaces every pOld with pNew in the body built so far. */
	public void replace(final String pOld, final String pNew) {
		final String body = mBody.toString().replace(pOld, pNew);
		mBody.setLength(0);
		mBody.append(body);
	}



	/*
	 * Body content
	 */

	/** Adds raw HTML. */
	public JcHtmlBuilder add(final String pHtml) {
		mBody.append(pHtml);
		return this;
	}
	public JcHtmlBuilder addText(final String pText) {
		return add(pText);
	}
	public JcHtmlBuilder addAnchor(final String pHref, final String pText) {
		return add("<a" + attr("href", pHref) + ">" + pText + "</a>");
	}
	public JcHtmlBuilder addBR() {
		return add("<br>\n");
	}
	public JcHtmlBuilder addNBSP(final int pCount) {
		return add("&nbsp;".repeat(Math.max(0, pCount)));
	}
	public JcHtmlBuilder addRed(final String pText) {
		return add("<div style='color:red'>" + pText + "</div>\n");
	}
	public JcHtmlBuilder addBlue(final String pText) {
		return add("<div style='color:blue'>" + pText + "</div>\n");
	}
	public JcHtmlBuilder addGreen(final String pText) {
		return add("<div style='color:green'>" + pText + "</div>\n");
	}
	public JcHtmlBuilder addH1(final String pText) {
		return add("<h1>" + pText + "</h1>\n");
	}
	public JcHtmlBuilder addH2(final String pText) {
		return addH2(pText, null);
	}
	public JcHtmlBuilder addH2(final String pText, final String pRawAttrs) {
		return add("<h2" + raw(pRawAttrs) + ">" + pText + "</h2>\n");
	}
	public JcHtmlBuilder addH3(final String pText) {
		return add("<h3>" + pText + "</h3>\n");
	}
	public JcHtmlBuilder addP(final String pText) {
		return add("<p>" + pText + "</p>\n");
	}
	public JcHtmlBuilder addPStart() {
		return add("<p>");
	}
	public JcHtmlBuilder addPEnd() {
		return add("</p>\n");
	}
	/** An empty line. */
	public JcHtmlBuilder addLine() {
		return addLine("");
	}
	/** The text as a line of its own (followed by a line break). */
	public JcHtmlBuilder addLine(final String pText) {
		return add(pText + "<br>\n");
	}



	/*
	 * Tables
	 */

	public JcHtmlBuilder addTableStart(final String... pRawAttrs) {
		return add("<table" + raw(pRawAttrs) + ">\n");
	}
	public JcHtmlBuilder addTableStart_Border1() {
		return addTableStart("border='1'");
	}
	public JcHtmlBuilder addTableHeader(final String... pTitles) {
		addTableHeaderStart();
		for (final String t : pTitles) addTableHeaderCell(t, null);
		return addTableHeaderEnd();
	}
	public JcHtmlBuilder addTableHeaderStart() {
		return add("<tr>");
	}
	public JcHtmlBuilder addTableHeaderCell(final String pText, final String pRawAttrs) {
		return add("<th" + raw(pRawAttrs) + ">" + pText + "</th>");
	}
	public JcHtmlBuilder addTableHeaderEnd() {
		return add("</tr>\n");
	}

	/**
	 * Adds a row; arguments are read left to right. A {@link TableCellAlign} aligns the next content cell;
	 * {@link ETdOption#RAW} writes the next argument as it is; {@link ETdOption#COLSPAN} makes the next argument the
	 * colspan of the next content cell. Any other argument is a content cell with its toString() (null: empty cell).
	 */
	public JcHtmlBuilder addTableRow(final Object... pCells) {
		mBody.append("<tr>");
		TableCellAlign align = null;
		String colspan = null;
		for (int i = 0; i < pCells.length; i++) {
			final Object cell = pCells[i];
			if (cell instanceof final TableCellAlign a) {
				align = a;
			} else if (cell == ETdOption.RAW) {
				if (++i < pCells.length && pCells[i] != null) mBody.append(pCells[i]);
			} else if (cell == ETdOption.COLSPAN) {
				if (++i < pCells.length) colspan = String.valueOf(pCells[i]);
			} else {
				mBody.append("<td").append(attr("colspan", colspan));
				if (align != null) mBody.append(attr("style", "text-align:" + align.name().toLowerCase(Locale.ROOT)));
				mBody.append('>').append(cell == null ? "" : cell).append("</td>");
				align = null;
				colspan = null;
			}
		}
		mBody.append("</tr>\n");
		return this;
	}
	public JcHtmlBuilder addTableEnd() {
		return add("</table>\n");
	}



	/*
	 * Forms, buttons and inputs added to the page
	 */

	/** Opens a form that posts to pAction. */
	public JcHtmlBuilder addForm(final String pAction) {
		return addForm(pAction, EFormSubmitType.POST);
	}
	public JcHtmlBuilder addForm(final String pAction, final EFormSubmitType pType) {
		return add("<form" + attr("action", pAction) + attr("method", pType.name().toLowerCase(Locale.ROOT)) + ">\n");
	}
	public JcHtmlBuilder addFormEnd() {
		return add("</form>\n");
	}
	public JcHtmlBuilder addInput_Text(final String pName, final String pValue) {
		return add(getInput_Text(pName, pValue));
	}
	public JcHtmlBuilder addInput_Password(final String pName, final String pValue) {
		return add(input("password", pName, pValue));
	}
	public JcHtmlBuilder addInput_Hidden(final String pName, final String pValue) {
		return add(input("hidden", pName, pValue));
	}
	/** Same as {@link #addInput_Hidden(String, String)}. */
	public JcHtmlBuilder addHiddenParameter(final String pName, final String pValue) {
		return addInput_Hidden(pName, pValue);
	}
	public JcHtmlBuilder addInput_Submit(final String pValue) {
		return add(getInput_Submit(pValue));
	}
	public JcHtmlBuilder addInput_Submit(final String pName, final String pValue) {
		return add(input("submit", pName, pValue));
	}
	/** Opens a &lt;button&gt;; its label is added next, then {@link #addButtonEnd()}. */
	public JcHtmlBuilder addButtonStart(final EInputType pType, final String pName, final String pValue) {
		return add("<button" + attr("type", pType.name()) + attr("name", pName) + attr("value", pValue) + ">");
	}
	public JcHtmlBuilder addButtonEnd() {
		return add("</button>\n");
	}



	/*
	 * Inputs returned as HTML
	 */

	public static String getInput(final EInputType pType, final String pName, final String pValue, final String... pRawAttrs) {
		return input(pType.name(), pName, pValue, pRawAttrs);
	}
	public static String getInput_Text(final String pName, final String pValue, final String... pRawAttrs) {
		return input("text", pName, pValue, pRawAttrs);
	}
	/** Read-only, yet submitted with the form. */
	public static String getInput_Text_Locked(final String pName, final String pValue) {
		return input("text", pName, pValue, "readonly");
	}
	public static String getInput_Text_AutoFocus(final String pName, final String pValue, final String... pRawAttrs) {
		return input("text", pName, pValue, "autofocus" + raw(pRawAttrs));
	}
	/** A &lt;textarea&gt;. */
	public static String getInput_Text_Multiline(final String pName, final String pValue, final String... pRawAttrs) {
		// the newline after the start tag is dropped by the browser, so a value starting with a newline keeps it
		return "<textarea" + attr("name", pName) + raw(pRawAttrs) + ">\n" + JcUHtml.escapeHTML(pValue) + "</textarea>";
	}
	/** A date field; value yyyy-MM-dd, empty for null. */
	public static String getInput_Text_Date(final String pName, final Date pValue) {
		return input("date", pName, format("yyyy-MM-dd", pValue));
	}
	/** A local date-time field with seconds; value yyyy-MM-dd'T'HH:mm:ss in local time, empty for null. */
	public static String getInput_Text_DateTime(final String pName, final Date pValue) {
		return input("datetime-local", pName, format("yyyy-MM-dd'T'HH:mm:ss", pValue), "step='1'");
	}
	/** Submits "on" when checked, nothing when not. */
	public static String getInput_Checkbox(final String pName, final boolean pChecked) {
		return input("checkbox", pName, null, pChecked ? "checked" : null);
	}
	public static String getInput_Submit(final String pValue) {
		return input("submit", null, pValue);
	}
	/** A &lt;button&gt; with the text as its label; pRawAttrs is e.g. a complete onclick="…" attribute. */
	public static String createButton(final String pText, final EButtonType pType, final String pRawAttrs) {
		return "<button" + attr("type", pType.name()) + raw(pRawAttrs) + ">" + pText + "</button>";
	}

	/**
	 * A &lt;select&gt; with one option per item (null items too, the resolvers get them); the item equal to pSelected is
	 * selected.
	 */
	public static <T> String getInput_List(final String pName, final int pSize, final Iterable<T> pItems, final JcLambda_TrU<T, String> pValue, final JcLambda_TrU<T, String> pTitle, final T pSelected) {
		final ArrayList<T> items = new ArrayList<>();
		for (final T t : pItems) items.add(t);
		return select(pName, pSize, items, null, pValue, pTitle, pSelected);
	}
	public static <T> String getInput_List(final String pName, final int pSize, final T[] pItems, final JcLambda_TrU<T, String> pValue, final JcLambda_TrU<T, String> pTitle, final T pSelected) {
		return getInput_List(pName, pSize, Arrays.asList(pItems), pValue, pTitle, pSelected);
	}

	/**
	 * Like getInput_List, but the items are ordered depth-first under their parents (pParentOf); roots are items whose
	 * parent is null or not among the items, null items included. Each title is prefixed with pIndent repeated
	 * depth × pIndentsPerLevel times (roots have depth 0).
	 */
	public static <T> String getInput_Tree(final String pName, final int pSize, final Iterable<T> pItems, final JcLambda_TrU<T, String> pValue, final JcLambda_TrU<T, String> pTitle, final T pSelected, final JcLambda_TrT<T> pParentOf, final String pIndent, final int pIndentsPerLevel) {
		final ArrayList<T> all = new ArrayList<>();
		for (final T t : pItems) all.add(t);
		final HashSet<T> inList = new HashSet<>(all);
		final HashMap<T, ArrayList<T>> children = new HashMap<>();
		final ArrayList<T> roots = new ArrayList<>();
		for (final T t : all) {
			final T parent = (t == null) ? null : pParentOf.run(t);
			if (parent == null || !inList.contains(parent)) roots.add(t);
			else children.computeIfAbsent(parent, k -> new ArrayList<>()).add(t);
		}
		final Set<T> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		final ArrayList<T> ordered = new ArrayList<>();
		final ArrayList<String> prefixes = new ArrayList<>();
		final String levelIndent = (pIndent == null ? "" : pIndent).repeat(Math.max(0, pIndentsPerLevel));
		for (final T r : roots) addTreeItem(r, "", levelIndent, children, visited, ordered, prefixes);
		// items in a parent cycle are reached from no root; they are listed at the end rather than lost
		for (final T t : all) addTreeItem(t, "", levelIndent, children, visited, ordered, prefixes);
		return select(pName, pSize, ordered, prefixes, pValue, pTitle, pSelected);
	}



	/*
	 * Helpers
	 */

	private static <T> void addTreeItem(final T pItem, final String pPrefix, final String pLevelIndent, final HashMap<T, ArrayList<T>> pChildren, final Set<T> pVisited, final ArrayList<T> pOrdered, final ArrayList<String> pPrefixes) {
		if (!pVisited.add(pItem)) return;
		pOrdered.add(pItem);
		pPrefixes.add(pPrefix);
		if (pItem == null) return;
		final ArrayList<T> children = pChildren.get(pItem);
		if (children != null) for (final T c : children) addTreeItem(c, pPrefix + pLevelIndent, pLevelIndent, pChildren, pVisited, pOrdered, pPrefixes);
	}

	/** pPrefixes: raw HTML put before each title, or null for none. */
	private static <T> String select(final String pName, final int pSize, final List<T> pItems, final List<String> pPrefixes, final JcLambda_TrU<T, String> pValue, final JcLambda_TrU<T, String> pTitle, final T pSelected) {
		final StringBuilder sb = new StringBuilder("<select" + attr("name", pName) + attr("size", "" + pSize) + ">\n");
		for (int i = 0; i < pItems.size(); i++) {
			final T item = pItems.get(i);
			sb.append("<option").append(attr("value", pValue.run(item))).append(Objects.equals(item, pSelected) ? " selected" : "").append('>');
			if (pPrefixes != null) sb.append(pPrefixes.get(i));
			sb.append(JcUHtml.escapeHTML(pTitle.run(item))).append("</option>\n");
		}
		return sb.append("</select>").toString();
	}

	private static String input(final String pType, final String pName, final String pValue, final String... pRawAttrs) {
		return "<input" + attr("type", pType) + attr("name", pName) + attr("value", pValue) + raw(pRawAttrs) + ">";
	}

	/** " name='value'" with the value escaped; "" for a null value. */
	private static String attr(final String pName, final String pValue) {
		return (pValue == null) ? "" : " " + pName + "='" + JcUHtml.escapeHTML(pValue) + "'";
	}

	/** The raw attributes, each with a leading space; null or empty ones are left out. */
	private static String raw(final String... pRawAttrs) {
		if (pRawAttrs == null) return "";
		final StringBuilder sb = new StringBuilder();
		for (final String a : pRawAttrs) if (a != null && !a.isEmpty()) sb.append(' ').append(a);
		return sb.toString();
	}

	private static String format(final String pPattern, final Date pDate) {
		return (pDate == null) ? "" : new SimpleDateFormat(pPattern).format(pDate);
	}
}
