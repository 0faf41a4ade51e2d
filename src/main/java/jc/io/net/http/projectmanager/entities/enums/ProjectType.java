/*
 * Fixed project kinds; the first constant, $INVALID$, has ordinal zero.
 */
package jc.io.net.http.projectmanager.entities.enums;

public enum ProjectType {

	$INVALID$
	,
	CATEGORY
	,
	CLIENT
	,
	TEAM
	,
	PROJECT
	,
	MILESTONE
	,
	TASK
	,
	TODO;

}
