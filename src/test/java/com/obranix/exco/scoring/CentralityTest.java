/*
 * Runs Centrality on the example DTD and XMI models and checks the extracted classes, their
 * ranking and the error paths. Each ranking test passes the returned nodes to assertRanked, which
 * compares them with the class map and the shares stored on each UMLClass. The demo test counts
 * showing AWT frames after Centrality.main runs with no arguments, then disposes every frame.
 */
package com.obranix.exco.scoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.conradroche.matra.exception.DTDException;
import com.obranix.exco.extraction.UMLClass;
import com.obranix.exco.extraction.XMIExtractor;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.graphstream.graph.Node;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

public class CentralityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void demoOpensFourWindows() throws Exception {
		Centrality.main(new String[0]);
		int shown = 0;
		// Polls up to 50 times at 100 ms, so about five seconds, and recounts from zero on each
		// pass because windows can appear between polls.
		for (int wait = 0; wait < 50 && shown < 4; wait++) {
			Thread.sleep(100);
			shown = 0;
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing())
					shown++;
			}
		}
		assertEquals(4, shown);
		// Disposing the frames keeps the demo windows from staying open while later tests run.
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	@Test
	public void readsDTDClassesAndRanksThemByPageRank() throws Exception {
		Centrality centrality = new Centrality("example/library.dtd");
		HashMap<String, UMLClass> classes = centrality.getUMLClasses();
		assertEquals(set("library", "book", "author", "review", "member"), classes.keySet());
		assertClass(classes.get("library"), set(), set(), set("book", "member"));
		assertClass(classes.get("book"), set("title", "isbn", "note"), set("id", "lang"), set("author", "review"));
		assertClass(classes.get("author"), set("name"), set(), set());
		assertClass(classes.get("review"), set("name"), set("stars"), set());
		assertClass(classes.get("member"), set("name"), set(), set("book"));
		assertRanked(centrality.pageRank(), classes, true);
		// The raw score is set alongside the share of 100 and must also be positive.
		assertTrue(classes.get("book").getScore() > 0);
	}

	@Test
	public void readsXMIClassesAndGivesClassesThatRelateToEachOtherOneEdge() throws Exception {
		Centrality centrality = new Centrality(new XMIExtractor("example/shop.xmi"));
		HashMap<String, UMLClass> classes = centrality.getUMLClasses();
		assertEquals(set("Order", "Customer", "VipCustomer", "Item"), classes.keySet());
		assertClass(classes.get("Order"), set(), set("number", "placed"), set("Customer", "Item"));
		assertClass(classes.get("Customer"), set(), set("name"), set("Order"));
		assertClass(classes.get("VipCustomer"), set(), set(), set("Customer"));
		assertClass(classes.get("Item"), set(), set("price"), set());
		Node[] nodes = centrality.pageRank();
		assertRanked(nodes, classes, true);
		// Order and Customer each list the other as related, so this checks that the two nodes are
		// joined.
		for (Node node : nodes) {
			if (node.getId().equals("Order"))
				assertTrue(node.hasEdgeBetween("Customer"));
		}
	}

	@Test
	public void ranksClassesByEigenvectorCentrality() throws Exception {
		Centrality centrality = new Centrality("example/library.dtd");
		assertRanked(centrality.getEigenScores(), centrality.getUMLClasses(), false);
	}

	@Test
	public void invalidOrMissingDTDEndsInDTDException() throws Exception {
		File invalid = folder.newFile("invalid.dtd");
		// The group is never closed; with the path of a file that is never created, this gives two
		// inputs that must each end in DTDException.
		Files.write(invalid.toPath(), "<!ELEMENT a (b, c>\n".getBytes("UTF-8"));
		for (String path : new String[] { invalid.getPath(), new File(folder.getRoot(), "missing.dtd").getPath() }) {
			try {
				new Centrality(path);
				fail(path);
			} catch (DTDException e) {
				// The message must begin with the path and ": ", as UMLExtractor builds it from
				// the IOException.
				assertTrue(e.getMessage(), e.getMessage().startsWith(path + ": "));
			}
		}
	}

	@Test(expected = SAXException.class)
	public void malformedXMIEndsInException() throws Exception {
		File malformed = folder.newFile("malformed.xmi");
		// The uml:Model element is never closed, so the XML parser rejects the file.
		Files.write(malformed.toPath(), "<xmi:XMI><uml:Model></xmi:XMI>".getBytes("UTF-8"));
		new XMIExtractor(malformed.getPath());
	}

	/**
	 * Checks that the nodes are the classes, highest share first, and that the shares add up to 100.
	 */
	private static void assertRanked(Node[] nodes, HashMap<String, UMLClass> classes, boolean byPageRank) {
		Set<String> ids = new HashSet<String>();
		double total = 0;
		// Starting at the largest double lets the first share pass; each later share may equal but
		// not exceed the one before it.
		double previous = Double.MAX_VALUE;
		for (Node node : nodes) {
			ids.add(node.getId());
			UMLClass umlClass = classes.get(node.getId());
			double share = byPageRank ? umlClass.getPageRank() : umlClass.getEigenVectorCentrality();
			assertTrue(node.getId(), share > 0 && share <= previous);
			previous = share;
			total += share;
		}
		assertEquals(classes.keySet(), ids);
		// Matching ids alone would hide a class returned twice, so the node count is also compared
		// with the class count.
		assertEquals(classes.size(), nodes.length);
		// Allows 1e-9 of rounding error, since the shares come from division.
		assertEquals(100, total, 1e-9);
	}

	private static void assertClass(UMLClass umlClass, Set<String> properties, Set<String> attributes, Set<String> relationships) {
		assertEquals(properties, umlClass.getProperties());
		assertEquals(attributes, umlClass.getAttributes());
		assertEquals(relationships, umlClass.getRelationshipsTo().keySet());
	}

	/**
	 * A HashSet makes the comparisons ignore order, and set() with no names stands for an empty
	 * expectation.
	 */
	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}
}
