/*
 * Parses an XML reply into a map, keying each leaf's text by its element name, and gathers the
 * text inside a body element into MAIL_BODY, with a line break for each br element. The same map
 * is returned on every call and is never cleared here, so callers must clear it between replies;
 * ChatHttpClient does this.
 */
package Chatting.Com;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class MailBodyParser {
	
	private StringBuffer bodyText = new StringBuffer();
	
	private DocumentBuilder builder = null;
	private boolean isBody = false;

	private HashMap<String, String> values = null;
	
	public MailBodyParser() {
		try {
			values = new HashMap<String, String>();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the server response.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	public final HashMap<String, String> parse(InputStream stream) {
		try {
			// Each reply starts a new body.
			isBody = false;
			bodyText.setLength(0);
			Document doc = builder.parse(stream);
			Node node = doc.getDocumentElement();
			walkNodes(node);
			values.put("MAIL_BODY", bodyText.toString());
		} 
		catch (SAXException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return values;
	}
	
	// Text inside <body> goes to the mail body; other leaf text is stored under its element name.
	private void walkNodes(Node node) {
		
		// Entering body switches text collection to bodyText for this element and all its
		// descendants.
		if (node.getNodeName().equals("body") || node.getNodeName().equals("BODY")) {
			if(isBody == true) isBody = false;
			isBody = true;
		}
		
		if(node.getNodeName().equals("br") || node.getNodeName().equals("BR")) 
			if(isBody)
				bodyText.append("\r\n");
		
		NodeList nodelist = node.getChildNodes();
		for (int i=0; i< nodelist.getLength(); i++) {
			Node child = nodelist.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				walkNodes(child);
			else {
				if(isBody)
					bodyText.append(child.getTextContent());
				else
					values.put(node.getNodeName(), child.getTextContent());
			}
		}

		// Text after the body element goes to the map again.
		if (node.getNodeName().equals("body") || node.getNodeName().equals("BODY"))
			isBody = false;
	}

}
