/*
 * Parses an XML page source into a DOM and collects each element marked clickable into a stack of
 * UIObject entries, keeping its text, id, index, class and password attributes.
 */
package com.melnodex.parsers;

import com.melnodex.utilities.UIObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {
	private static final Logger LOGGER = Logger.getLogger(XmlParser.class);

	/* Clickable widgets of an Appium page source; the first widget of the page is on top of the stack */
	public Stack<UIObject> getClickableWidgets(String pageSource) {
		Stack<UIObject> widgets = new Stack<UIObject>();
		try {
			// The "*" wildcard lists every element in document order, so parents come before their
			// children.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(pageSource))).getElementsByTagName("*");
			// The walk runs backwards so the last push is the first element. For clickable A then
			// B, B is pushed first, A ends on top, and pop returns A.
			for (int i = nodes.getLength() - 1; i >= 0; i--) {
				Element node = (Element) nodes.item(i);
				// Only the exact value "true" counts, so an element without the attribute is
				// skipped.
				if (node.getAttribute("clickable").equals("true")) {
					widgets.push(new UIObject(node.getAttribute("text"), node.getAttribute("resource-id"),
							node.getAttribute("index"), node.getAttribute("class"), node.getAttribute("password")));
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
			LOGGER.error("Error", e);
		}
		// Exceptions come only from building or parsing, before any push, so a bad page source
		// returns an empty stack.
		return widgets;
	}
}
