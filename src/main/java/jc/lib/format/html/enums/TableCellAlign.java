package jc.lib.format.html.enums;

/**
 * Horizontal alignment of a table cell. Passed to JcHtmlBuilder.addTableRow in front of the cell it aligns.
 */
public enum TableCellAlign {
	LEFT, RIGHT, CENTER
}
