package com.obranix.exco.extraction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Extracts the UML classes of an XMI 2.x class model. Each element of type uml:Class is a class. An ownedAttribute
 * typed by a class of the model, a generalization and an association each relate two classes; any other
 * ownedAttribute is an attribute. XMI classes have no properties.
 */
public class XMIExtractor {
	private HashMap<String, UMLClass> umlClasses = new HashMap<String, UMLClass>();
	private HashMap<String, Element> elementsById = new HashMap<String, Element>();
	private HashMap<String, UMLClass> classesById = new HashMap<String, UMLClass>();

	/**
	 * Reads the XMI file at the given path and extracts its classes.
	 * @param XMILocation the path to the XMI file.
	 * @throws ParserConfigurationException if no XML parser can be made.
	 * @throws SAXException if the file is not well-formed XML.
	 * @throws IOException if the file cannot be read.
	 */
	public XMIExtractor(String XMILocation) throws ParserConfigurationException, SAXException, IOException {
		// All elements at any depth, in document order. The factory is not namespace aware by
		// default, so "xmi:id" and the like match literal prefixed names only.
		NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(XMILocation))
				.getElementsByTagName("*");
		List<Element> classElements = new ArrayList<Element>();
		List<Element> associations = new ArrayList<Element>();
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.hasAttribute("xmi:id"))
				elementsById.put(element.getAttribute("xmi:id"), element);
			// A missing attribute reads as "", so this never throws.
			if (element.getAttribute("xmi:type").equals("uml:Class")) {
				UMLClass umlClass = new UMLClass(element.getAttribute("name"));
				classElements.add(element);
				classesById.put(element.getAttribute("xmi:id"), umlClass);
				// A second class of the same name replaces the first here, while classesById keeps
				// both.
				umlClasses.put(umlClass.getName(), umlClass);
			} else if (element.getAttribute("xmi:type").equals("uml:Association")) {
				associations.add(element);
			}
		}
		// Relationships are read only once every class id is known, so types that point forward
		// resolve.
		for (Element classElement : classElements) {
			UMLClass umlClass = classesById.get(classElement.getAttribute("xmi:id"));
			for (Element child : children(classElement, "ownedAttribute")) {
				// No type gives a null id, which no class has, so the child becomes an attribute.
				UMLClass related = classesById.get(typeOf(child));
				if (related != null)
					umlClass.getRelationshipsTo().put(related.getName(), related);
				else
					umlClass.getAttributes().add(child.getAttribute("name"));
			}
			for (Element generalization : children(classElement, "generalization")) {
				UMLClass related = classesById.get(generalization.getAttribute("general"));
				if (related != null)
					umlClass.getRelationshipsTo().put(related.getName(), related);
			}
		}
		for (Element association : associations) {
			List<String> ends = new ArrayList<String>();
			// Ends may be listed in a space-separated attribute or as child elements; both are
			// gathered. Splitting an absent attribute gives one empty string, which is dropped.
			for (String end : association.getAttribute("memberEnd").trim().split("\\s+")) {
				if (!end.isEmpty())
					ends.add(end);
			}
			for (Element end : children(association, "memberEnd"))
				ends.add(end.getAttribute("xmi:idref"));
			// Only the first two ends count, and they add one direction only: from the class
			// typing the first end to the class typing the second.
			if (ends.size() >= 2) {
				UMLClass from = classOfEnd(ends.get(0));
				UMLClass to = classOfEnd(ends.get(1));
				if (from != null && to != null)
					from.getRelationshipsTo().put(to.getName(), to);
			}
		}
	}

	/**
	 * @return the classes of the model, keyed by their names.
	 */
	public HashMap<String, UMLClass> getUMLClasses() {
		return umlClasses;
	}

	private UMLClass classOfEnd(String id) {
		Element end = elementsById.get(id);
		// An end not found or not typed by a class gives null.
		return end == null ? null : classesById.get(typeOf(end));
	}

	/**
	 * The id of an element's type: its type attribute, or the xmi:idref of its type child. A type child that only has
	 * an href points outside the model and gives an empty id.
	 */
	private String typeOf(Element element) {
		if (element.hasAttribute("type"))
			return element.getAttribute("type");
		List<Element> types = children(element, "type");
		return types.isEmpty() ? null : types.get(0).getAttribute("xmi:idref");
	}

	private List<Element> children(Element parent, String tagName) {
		List<Element> children = new ArrayList<Element>();
		// Direct children only, unlike getElementsByTagName.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Text nodes are named "#text", so only elements can match.
			if (child.getNodeName().equals(tagName))
				children.add((Element) child);
		}
		return children;
	}
}
