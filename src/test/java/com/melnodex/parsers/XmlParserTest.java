/*
 * Uses a uiautomator-style page with a clickable EditText, a TextView that is not clickable and a
 * clickable Button whose text holds an apostrophe. The Button has no resource-id or password
 * attribute. The tests check that getClickableWidgets keeps only the clickable widgets, with the
 * first one on the page on top of the stack. Every XPath built from a widget must find exactly
 * that node again, and text that is not XML must give an empty stack.
 */
package com.melnodex.parsers;

import static org.junit.Assert.assertEquals;

import com.melnodex.utilities.UIObject;

import java.io.StringReader;
import java.util.Stack;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlParserTest {

	static final String PAGE = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy index=\"0\" class=\"hierarchy\">"
			+ "<android.widget.LinearLayout index=\"0\" class=\"android.widget.LinearLayout\" text=\"\" resource-id=\"\" clickable=\"false\">"
			+ "<android.widget.EditText index=\"0\" class=\"android.widget.EditText\" text=\"\" resource-id=\"app:id/user\" clickable=\"true\" password=\"false\"/>"
			+ "<android.widget.TextView index=\"1\" class=\"android.widget.TextView\" text=\"Title\" resource-id=\"\" clickable=\"false\"/>"
			+ "<android.widget.Button index=\"2\" class=\"android.widget.Button\" text=\"Don't have an account?\" clickable=\"true\"/>"
			+ "</android.widget.LinearLayout></hierarchy>";

	@Test
	public void takesTheClickableWidgetsFirstOfThePageOnTop() {
		// The TextView is left out because clickable is "false".
		Stack<UIObject> widgets = new XmlParser().getClickableWidgets(PAGE);

		assertEquals(2, widgets.size());
		// pop returns the EditText, the first widget in page order.
		UIObject user = widgets.pop();
		assertEquals("app:id/user", user.getResource_id());
		assertEquals("false", user.getPassword());
		UIObject login = widgets.pop();
		assertEquals("Don't have an account?", login.getText());
		// Attributes missing from the element come back as empty strings.
		assertEquals("", login.getResource_id());
		assertEquals("", login.getPassword());
	}

	@Test
	public void eachXpathFindsItsWidgetBackInThePageSource() throws Exception {
		for (UIObject widget : new XmlParser().getClickableWidgets(PAGE)) {
			// A widget without text is found by its resource-id XPath, and any other by its text
			// XPath; the index XPath is checked as well.
			String attribute = widget.getText().isEmpty() ? "resource-id" : "text";
			String xpath = widget.getText().isEmpty() ? widget.getXpathID() : widget.getXpathName();
			// The class name in each XPath keeps the index '0' of the EditText from matching the
			// LinearLayout, which also has index 0.
			for (String each : new String[] { xpath, widget.getXpathIndex() }) {
				NodeList found = (NodeList) XPathFactory.newInstance().newXPath()
						.evaluate(each, new InputSource(new StringReader(PAGE)), XPathConstants.NODESET);
				// The XPath itself is the failure message.
				assertEquals(each, 1, found.getLength());
				Element node = (Element) found.item(0);
				assertEquals(widget.getClassname(), node.getAttribute("class"));
				assertEquals(widget.getText().isEmpty() ? widget.getResource_id() : widget.getText(), node.getAttribute(attribute));
			}
		}
	}

	@Test
	public void aPageThatIsNotXmlHasNoWidgets() {
		// A server error message in place of page XML gives an empty stack rather than an
		// exception.
		assertEquals(0, new XmlParser().getClickableWidgets("An unknown server-side error occurred").size());
	}
}
