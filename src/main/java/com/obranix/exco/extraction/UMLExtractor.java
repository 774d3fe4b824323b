package com.obranix.exco.extraction;

import com.conradroche.matra.exception.DTDException;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDContainer;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDEmpty;
import com.wutka.dtd.DTDItem;
import com.wutka.dtd.DTDMixed;
import com.wutka.dtd.DTDName;
import com.wutka.dtd.DTDPCData;
import com.wutka.dtd.DTDParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Extracts the UML classes of a DTD, or holds the classes read from an XMI model.
 */
public class UMLExtractor {
	private DTD dtd;
	private HashMap<String, UMLClass> umlClasses = new HashMap<String, UMLClass>();

	/**
	 * Parses the DTD at the given path.
	 * @param DTDLocation the path to the DTD file.
	 * @throws DTDException if the file cannot be read or the DTD is invalid.
	 */
	public UMLExtractor(String DTDLocation) throws DTDException {
		try {
			dtd = new DTDParser(new File(DTDLocation)).parse();
		} catch (IOException e) {
			// The message starts with the path and ": ", which the tests check for both a missing
			// and an invalid file.
			throw new DTDException(DTDLocation + ": " + e.getMessage());
		}
	}

	/**
	 * Holds classes read elsewhere, such as from an XMI model.
	 * @param umlClasses the classes, keyed by their names.
	 */
	public UMLExtractor(HashMap<String, UMLClass> umlClasses) {
		// The map is kept as given, not copied, so later changes show through both references.
		this.umlClasses = umlClasses;
	}

	/**
	 * Turns the parsed DTD into {@link UMLClass} objects. Each declared element is a class, unless its content is
	 * #PCDATA or EMPTY and it has no attributes: such an element is a simple value. The names in the content of a
	 * class are its relationships where they name a class, and its properties otherwise.
	 */
	public void extractClasses() {
		// All classes are made before any content is read, so a name is known to be a class
		// however late it is declared.
		for (Object value : dtd.elements.values()) {
			DTDElement element = (DTDElement) value;
			if (isClass(element))
				umlClasses.put(element.getName(), new UMLClass(element.getName()));
		}
		for (UMLClass umlClass : umlClasses.values()) {
			DTDElement element = (DTDElement) dtd.elements.get(umlClass.getName());
			// The attribute table is keyed by attribute name.
			for (Object attribute : element.attributes.keySet())
				umlClass.getAttributes().add((String) attribute);
			addContent(umlClass, element.getContent());
		}
	}

	/**
	 * @return the classes, keyed by their names; empty before {@link #extractClasses()} for a DTD.
	 */
	public HashMap<String, UMLClass> getUMLClasses() {
		return umlClasses;
	}

	private boolean isClass(DTDElement element) {
		// An element that only an ATTLIST names is not declared.
		if (element.getContent() == null)
			return false;
		// Any attribute makes a class, even with EMPTY or #PCDATA content.
		if (!element.attributes.isEmpty())
			return true;
		// The parser gives #PCDATA content as a mixed group that holds #PCDATA alone.
		if (element.getContent() instanceof DTDMixed) {
			// A mixed group that also names an element, as (#PCDATA | b)*, is a class.
			for (DTDItem item : ((DTDMixed) element.getContent()).getItems()) {
				if (!(item instanceof DTDPCData))
					return true;
			}
			return false;
		}
		// ANY content and child groups make a class.
		return !(element.getContent() instanceof DTDEmpty);
	}

	/**
	 * Walks the content tree depth first; a name met twice is stored once, and #PCDATA and other
	 * leaves are skipped.
	 */
	private void addContent(UMLClass umlClass, DTDItem item) {
		if (item instanceof DTDName) {
			String name = ((DTDName) item).getValue();
			// An element that is a simple value, or not declared, gives a property.
			UMLClass related = umlClasses.get(name);
			if (related != null)
				umlClass.getRelationshipsTo().put(name, related);
			else
				umlClass.getProperties().add(name);
		} else if (item instanceof DTDContainer) {
			for (DTDItem child : ((DTDContainer) item).getItems())
				addContent(umlClass, child);
		}
	}
}
