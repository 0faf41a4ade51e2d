package jc.lib.io.textencoded.javascript;

/**
 * JavaScript snippets a page can require (see JcHtmlBuilder.SCRIPT).
 */
public enum JScript {
	/**
	 * Defines checkboxSelectAll(box, name): sets every checkbox named name to the state of box;
	 * and checkboxSelectWith(box, name, attribute, value): the same, but only for those whose attribute equals value.
	 */
	checkbox_selectAll(""
			+ "function checkboxSelectAll(box, name) {\n"
			+ "\tcheckboxSelectWith(box, name, null, null);\n"
			+ "}\n"
			+ "function checkboxSelectWith(box, name, attribute, value) {\n"
			+ "\tvar list = document.getElementsByName(name);\n"
			+ "\tfor (var i = 0; i < list.length; i++) {\n"
			+ "\t\tvar e = list[i];\n"
			+ "\t\tif (e.type != 'checkbox') continue;\n"
			+ "\t\tif (attribute != null && e.getAttribute(attribute) != String(value)) continue;\n"
			+ "\t\te.checked = box.checked;\n"
			+ "\t}\n"
			+ "}\n");

	private final String mScript;

	private JScript(final String pScript) {
		mScript = pScript;
	}

	/** The JavaScript source, without the &lt;script&gt; tags. */
	public String getScript() {
		return mScript;
	}
}
