/*
 * Holds a widget's attributes as strings and builds XPath expressions, each matching the class
 * name together with one of text, resource-id or index.
 */
package com.melnodex.utilities;

/* A clickable widget of a screen, with the XPaths that find it again by text, resource-id or index */
public class UIObject {

	private String text;
	private String resource_id;
	private String index;
	private String classname;
	private String password;

	public UIObject(String text, String resource_id, String index, String classname, String password) {
		this.text = text;
		this.resource_id = resource_id;
		this.index = index;
		this.classname = classname;
		this.password = password;
	}

	public String getText() {
		return text;
	}

	public String getResource_id() {
		return resource_id;
	}

	public String getIndex() {
		return index;
	}

	public String getClassname() {
		return classname;
	}

	public String getPassword() {
		return password;
	}

	public String getXpathName() {
		// Text containing an apostrophe is wrapped in double quotes so the XPath literal stays
		// valid, e.g. [@text="Don't have an account?"].
		String quote = text.contains("'") ? "\"" : "'";
		return "//" + classname + "[@text=" + quote + text + quote + "]";
	}

	public String getXpathID() {
		// The resource id and the index are always quoted with single quotes.
		return "//" + classname + "[@resource-id='" + resource_id + "']";
	}

	public String getXpathIndex() {
		return "//" + classname + "[@index='" + index + "']";
	}
}
