package com.obranix.exco.scoring;

import com.conradroche.matra.exception.DTDException;
import com.obranix.exco.extraction.UMLClass;
import com.obranix.exco.extraction.UMLExtractor;
import com.obranix.exco.extraction.XMIExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.graphstream.algorithm.PageRank;
import org.graphstream.algorithm.measure.EigenvectorCentrality;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.SingleGraph;

public class Centrality {
	private Graph graph;
	private HashMap<String, UMLClass> umlClasses;
	private UMLExtractor umlExtractor;
	
	/**
	 * Constructor for {@link Centrality} class. Creates a graph.Graph object containing nodes representing DTD elements and edges representing the relationships between them.
	 * @param DTDLocation. This is the path to the DTD file.
	 * @throws DTDException. Thrown if the DTD is invalid.
	 */
	public Centrality(String DTDLocation) throws DTDException {
		// The classes must be extracted before they are read, or getUMLClasses would have nothing
		// to return for the graph.
		umlExtractor = new UMLExtractor(DTDLocation);
		umlExtractor.extractClasses();
		umlClasses = umlExtractor.getUMLClasses();
		buildGraph();
	}
	
	/**
	 * Constructor for {@link Centrality} class. This constructor takes as a parameter an {@link XMIExtractor} object reference and builds the graph from its UML classes.
	 * @param xmiExtractor {@link XMIExtractor} object reference.
	 */
	public Centrality(XMIExtractor xmiExtractor) {
		// Unlike the DTD constructor, this one does not call extractClasses. The classes come
		// ready-made from the XMI extractor.
		umlExtractor = new UMLExtractor(xmiExtractor.getUMLClasses());
		umlClasses = umlExtractor.getUMLClasses();
		buildGraph();
	}

	/**
	 * Builds a {@link Graph} object. Each UML class becomes a "parent" node; each of its properties and attributes
	 * becomes a "child" node linked to it. Relationships between classes become edges between their parent nodes.
	 * Property nodes are named "class_property" and attribute nodes "class]_[attribute".
	 */
	private void buildGraph() {
		graph = new SingleGraph("DTD extraction graph");
		Node childNode;
		
			for(UMLClass umlClass : umlClasses.values()) {
				Node parentNode = graph.addNode(umlClass.getName());
				parentNode.addAttribute("nodeType", "parent");
				for(String property : umlClass.getProperties()) {
					childNode = graph.addNode(umlClass.getName() + "_" + property);
					childNode.addAttribute("nodeType", "child");
					// Edge ids use "->" and node ids use "_" or "]_[", so the two kinds of id
					// never collide within the graph.
					graph.addEdge(umlClass.getName() + "->" + umlClass.getName() + "_" + property, umlClass.getName(), umlClass.getName() + "_" + property);
				}
				for(String property : umlClass.getAttributes()) {
					// The "]_[" separator keeps attribute node ids apart from property node ids.
					// Without it, a property and an attribute with the same name would both map to
					// "class_name", and SingleGraph would reject the duplicate node.
					childNode = graph.addNode(umlClass.getName() + "]_[" + property);
					childNode.addAttribute("nodeType", "child");
					graph.addEdge(umlClass.getName() + "->" + umlClass.getName() + "]_[" + property, umlClass.getName(), umlClass.getName() + "]_[" + property);
				}
			}
			// Relationship edges are added in a second pass so that every class node already
			// exists when an edge names its target. On a single pass, a target class not yet
			// visited would be missing.
			for(UMLClass umlClass : umlClasses.values()) {
					for(String child : umlClass.getRelationshipsTo().keySet()) {
						// The target id is the relationship key itself, so it must equal the name
						// of a class node. The edge is undirected because addEdge is called
						// without a direction flag, and a SingleGraph holds one edge between two
						// nodes, so two classes that relate to each other share one edge.
						if (!graph.getNode(child).hasEdgeBetween(umlClass.getName()))
							graph.addEdge(umlClass.getName() +  "->" + child, umlClass.getName(), child);
					}
				}
	}
	
	
	public Node[] pageRank() {
		// Styling attributes are set on the shared graph, so they remain in place for any later
		// display of it.
		graph.addAttribute("ui.antialias", true);
		graph.addAttribute("ui.stylesheet", "node {fill-color: red; size-mode: dyn-size;} edge {fill-color:grey;}");
		
		PageRank pageRank = new PageRank();
		// Ranks are read straight after init, so the graph must be fully built before this call.
		// Edges from buildGraph are undirected.
		pageRank.init(graph);
		double rank;
		for (Node node : graph) {
			rank = pageRank.getRank(node);
			node.addAttribute("score", rank * 100);
			// Bubble size grows with the square root of rank times node count, so a node at the
			// uniform rank 1/n gets 5 + sqrt(20) ≈ 9.5 whatever the graph size.
			node.addAttribute("ui.size",5 + Math.sqrt(graph.getNodeCount() * rank * 20));
			node.addAttribute("ui.label", String.format("%s : %.5f", node.getId(), rank * 100));
			// This label holds the raw rank with a percent sign and no scaling, unlike "score" and
			// "ui.label" which hold rank * 100. For parent nodes it is overwritten below with the
			// normalised share.
			node.addAttribute("score.label",String.format("%.5f%%", rank));
			
			// Only parent node ids match keys in umlClasses. Child ids carry a "_" or "]_[" suffix
			// and find nothing, so only classes receive a raw rank here.
			UMLClass umlClass = umlClasses.get(node.getId());
			if (umlClass != null)
				umlClass.setScore(rank);
		}
		
		// Only "parent" nodes represent a UMLClass. Property and attribute nodes are scored above
		// but left out of the result.
		List<Node> nodes = new ArrayList<Node>();
		for (Node node : graph.getNodeSet()) {
			if (node.getAttribute("nodeType").equals("parent"))
				nodes.add(node);
		}
     
		Node[] scoredNodes = new Node[nodes.size()];
		
		int i = 0;
		double total = 0;
		for (Node n : nodes) {
			scoredNodes[i] = n;
			i++;
			// This relies on the loop above having stored "score" as a Double on every node. The
			// total covers parent nodes only, so child nodes do not dilute the percentages.
			total += (Double) n.getAttribute("score");
		}
		
     // Add a scaled score for each node out of 100%.
		for (Node n : nodes) {
			double score = n.getAttribute("score");
			// Each class gets its share of the parent total. For example, raw scores of 3, 1 and 1
			// become 60, 20 and 20. If there are no parent nodes the loop never runs, so total ==
			// 0 is never divided by.
			double new_score = ((score/total) * 100);
			n.setAttribute("score", new_score);
			n.addAttribute("score.label",String.format("%.5f%%", new_score));
			n.addAttribute("score.page_rank",String.format("%.5f%%", new_score));
			UMLClass umlClass = umlClasses.get(n.getId());
			// Every parent node id came from a key of umlClasses in buildGraph, so this lookup
			// finds a class, given that class names match their map keys.
			umlClass.setPageRank(new_score);
		}
		
	     // Sort the nodes in descending order of page rank score.
	     Arrays.sort(scoredNodes, new Comparator<Node>() {
	          public int compare(Node n1, Node n2) {
	               return Double.compare(n2.getAttribute("score"), n1.getAttribute("score"));
	          }
	     });
	     
	     return scoredNodes;
	}
	
	public HashMap<String, UMLClass> getUMLClasses() {
		return umlClasses;
	}
	
	/**
	 * Calculates the eigenvector centrality scores of the nodes in the {@link Graph} model of the DTD passed in. The score of each
	 * UML class is then normalised to a percentage of the total.
	 * @return {@link Node} array of the parent nodes in descending order based on the nodes eigenvector centrality score.
	 */
	public Node[] getEigenScores() {
		final EigenvectorCentrality evc = new EigenvectorCentrality();
		evc.init(graph);
		evc.compute();
		
		// Only nodes of type "parent" represent a UMLClass; "child" nodes are skipped.
		List<Node> nodes = new ArrayList<Node>();
		for (Node node : graph.getNodeSet()) {
			if (node.getAttribute("nodeType").equals("parent"))
				nodes.add(node);
		}
		
		Node[] scoredNodes = new Node[nodes.size()];
		int i = 0;
		for (Node n : nodes) {
			scoredNodes[i] = n;
		    // The centrality value is copied into "score" so that callers can read the same
		    // attribute whichever scoring method ran.
		    n.addAttribute("score", (Double) n.getAttribute(evc.getCentralityAttribute()));
		    i++;
		    // Only parent nodes reach this line, and their ids are UMLClass names, so the map
		    // lookup finds the class that the node represents.
		    umlClasses.get(n.getId()).setEigenVectorCentrality(n.getAttribute(evc.getCentralityAttribute()));
		}
	     
	     // Sort the nodes in descending order of eigenvector centrality score.
	     Arrays.sort(scoredNodes, new Comparator<Node>() {
	          public int compare(Node n1, Node n2) {
	               return Double.compare(n2.getAttribute(evc.getCentralityAttribute()), n1.getAttribute(evc.getCentralityAttribute()));
	          }
	     });

	     // This runs after every class has been given its raw centrality, so the total sums fresh
	     // values rather than values left from an earlier call.
	     normaliseScoresEigenVectorCentrality();
	     return scoredNodes;
	}
	
	/**
	 * Pretty-prints the scores as per eigenvector centrality.
	 */
	private void printEigenvectorCentrality() {
		System.out.println("Eigenvector centrality:");
		System.out.println("-----------------------");
		final EigenvectorCentrality evc = new EigenvectorCentrality();
		evc.init(graph);
		evc.compute();
		
		// Unlike the public methods, this prints every node, children included, sorted ascending
		// so the most central node comes last.
		Node nodes[] = new Node[graph.getNodeSet().size()];
		int i = 0;
		for (Node n : graph.getNodeSet()) {
			nodes[i] = n;
			i++;
		}

     // Sort the nodes in ascending order of eigenvector centrality score.
     Arrays.sort(nodes, new Comparator<Node>() {
          public int compare(Node n1, Node n2) {
               return Double.compare(n1.getAttribute(evc.getCentralityAttribute()), n2.getAttribute(evc.getCentralityAttribute()));
          }
     });
     
     for (Node n : nodes) {
    		System.out.println(n.getId() + "=" + n.getAttribute(evc.getCentralityAttribute()));
      }
	}
	
	/**
	 * Normalises the scores as per eigen vector centrality. This takes the following form:
	 * 1. The score / the sum of all scores * 100, thus giving a percentage of the total.
	 *
	 */
	private void normaliseScoresEigenVectorCentrality() {
		double total = 0;
		for (UMLClass umlClass : umlClasses.values()) {
			total += umlClass.getEigenVectorCentrality();
		}
		
		// When all centralities are zero, the values are left as they are instead of being divided
		// by zero into NaN.
		if (total != 0) {
			for (UMLClass umlClass : umlClasses.values()) {
				umlClass.setEigenVectorCentrality((umlClass.getEigenVectorCentrality() / total) * 100);
			}
		}
	}
	
	public static void testPageRankSVNLog() {
		Graph graph = new SingleGraph("TestPageRank");
     graph.addAttribute("ui.antialias", true);
     graph.addAttribute("ui.stylesheet", "node {fill-color: red; size-mode: dyn-size;} edge {fill-color:grey;}");
     
     // The graph is displayed before nodes are added, so the viewer shows the graph as it is built
     // and then as it is ranked.
     graph.display();
     graph.addNode("logEntry");
     graph.addNode("log");
     graph.addNode("path");
 
     // The edges here are directed (last argument true). This differs from buildGraph, whose edges
     // are undirected, so these ranks are not directly comparable with the ranks of a built graph.
     graph.addEdge("[log]_[logEntry]", "log", "logEntry", true);
     graph.addEdge("[logEntry]_[path]", "logEntry", "path", true);
     // This reverse edge creates a logEntry-path cycle. testPageRankSVNLog2 omits it, so running
     // both methods shows the effect of the cycle.
     graph.addEdge("[path]_[logEntry]", "path", "logEntry", true);

		PageRank pageRank = new PageRank();
		pageRank.init(graph);
		double rank;
		for (Node n : graph) {
			rank = pageRank.getRank(n);
			n.addAttribute("score", rank * 100);
			n.addAttribute("ui.size",5 + Math.sqrt(graph.getNodeCount() * rank * 20));
			n.addAttribute("ui.label", String.format("%s : %.5f", n.getId(), rank * 100));
			n.addAttribute("score.label",String.format("%.5f%%", rank));
		}
	}
	
	public static void testPageRankSVNLog2() {
		Graph graph = new SingleGraph("TestPageRank");
     graph.addAttribute("ui.antialias", true);
     graph.addAttribute("ui.stylesheet", "node {fill-color: red; size-mode: dyn-size;} edge {fill-color:grey;}");
     
     graph.display();
     graph.addNode("logEntry");
     graph.addNode("log");
     graph.addNode("path");
 
     graph.addEdge("[log]_[logEntry]", "log", "logEntry", true);
     graph.addEdge("[logEntry]_[path]", "logEntry", "path", true);

		PageRank pageRank = new PageRank();
		pageRank.init(graph);
		double rank;
		for (Node n : graph) {
			rank = pageRank.getRank(n);
			n.addAttribute("score", rank * 100);
			n.addAttribute("ui.size",5 + Math.sqrt(graph.getNodeCount() * rank * 20));
			n.addAttribute("ui.label", String.format("%s : %.5f", n.getId(), rank * 100));
			n.addAttribute("score.label",String.format("%.5f%%", rank));
		}
	}
	
	public static void testPageRankMicrosoft() {
		Graph graph = new SingleGraph("TestPageRank");
     graph.addAttribute("ui.antialias", true);
     graph.addAttribute("ui.stylesheet", "node {fill-color: red; size-mode: dyn-size;} edge {fill-color:grey;}");
     
     graph.display();
     graph.addNode("Author");
     graph.addNode("Affiliation");
     graph.addNode("Paper_Author");
     graph.addNode("Paper");
     graph.addNode("Paper_URL");
     graph.addNode("Paper_Ref");
     graph.addNode("Paper_Keyword");
     graph.addNode("Keyword");
     graph.addNode("Domain");
     graph.addNode("Category");
     graph.addNode("Conference");
     graph.addNode("Conf_Category");
     graph.addNode("Paper_Category");
     graph.addNode("Journal");
     graph.addNode("Jour_Category");
     
     graph.addEdge("[Affiliation]_[Author]", "Affiliation", "Author", true);
     graph.addEdge("[Affiliation]_[Paper_Author]", "Affiliation", "Paper_Author", true);
     graph.addEdge("[Author]_[Paper_Author]", "Author", "Paper_Author", true);
     graph.addEdge("[Paper]_[Paper_Author]", "Paper", "Paper_Author", true);
     graph.addEdge("[Paper]_[Paper_URL]", "Paper", "Paper_URL", true);
     graph.addEdge("[Paper]_[Paper_Ref]", "Paper", "Paper_Ref", true);
     graph.addEdge("[Paper]_[Paper_Category]", "Paper", "Paper_Category", true);
     graph.addEdge("[Paper]_[Paper_Keyword]", "Paper", "Paper_Keyword", true);
     graph.addEdge("[Keyword]_[Paper_Keyword]", "Keyword", "Paper_Keyword", true);
     graph.addEdge("[Journal]_[Paper]", "Journal", "Paper", true);
     graph.addEdge("[Jour_Category]_[Journal]", "Jour_Category", "Journal", true);
     graph.addEdge("[Journal]_[Jour_Category]", "Journal", "Jour_Category", true);
     graph.addEdge("[Conference]_[Paper]", "Conference", "Paper", true);
     graph.addEdge("[Conference]_[Conf_Category]", "Conference", "Conf_Category", true);
     graph.addEdge("[Conf_Category]_[Conference]", "Conf_Category", "Conference", true);
     graph.addEdge("[Category]_[Conf_Category]", "Category", "Conf_Category", true);
     graph.addEdge("[Category]_[Jour_Category]", "Category", "Jour_Category", true);
     graph.addEdge("[Category]_[Paper_Category]", "Category", "Paper_Category", true);
     graph.addEdge("[Domain]_[Conf_Category]", "Domain", "Conf_Category", true);
     graph.addEdge("[Domain]_[Paper_Category]", "Domain", "Paper_Category", true);
     graph.addEdge("[Domain]_[Category]", "Domain", "Category", true);
     graph.addEdge("[Domain]_[Jour_Category]", "Domain", "Jour_Category", true);

		PageRank pageRank = new PageRank();
		pageRank.init(graph);
		double rank;
		for (Node n : graph) {
			rank = pageRank.getRank(n);
			n.addAttribute("score", rank * 100);
			n.addAttribute("ui.size",5 + Math.sqrt(graph.getNodeCount() * rank * 20));
			n.addAttribute("ui.label", String.format("%s : %.5f", n.getId(), rank * 100));
			n.addAttribute("score.label",String.format("%.5f%%", rank));
		}
	}
	
	public static void testPageRankMicrosoftSimplified() {
		Graph graph = new SingleGraph("TestPageRank");
     graph.addAttribute("ui.antialias", true);
     graph.addAttribute("ui.stylesheet", "node {fill-color: red; size-mode: dyn-size;} edge {fill-color:grey;}");
     
     graph.display();
     graph.addNode("Author");
     graph.addNode("Affiliation");
     graph.addNode("Paper");
     graph.addNode("Paper_URL");
     graph.addNode("Paper_Ref");
     graph.addNode("Keyword");
     graph.addNode("Domain");
     graph.addNode("Category");
     graph.addNode("Conference");
     graph.addNode("Journal");
     
     graph.addEdge("[Affiliation]_[Author]", "Affiliation", "Author", true);
     graph.addEdge("[Author]_[Affiliation]", "Author", "Affiliation", true);
     graph.addEdge("[Affiliation]_[Paper]", "Affiliation", "Paper", true);
     graph.addEdge("[Paper]_[Affiliation]", "Paper", "Affiliation", true);
     graph.addEdge("[Author]_[Paper]", "Author", "Paper", true);
     graph.addEdge("[Paper]_[Author]", "Paper", "Author", true);
     graph.addEdge("[Paper]_[Paper_URL]", "Paper", "Paper_URL", true);
     graph.addEdge("[Paper]_[Paper_Ref]", "Paper", "Paper_Ref", true);
     graph.addEdge("[Category]_[Paper]", "Category", "Paper", true);
     graph.addEdge("[Paper]_[Keyword]", "Paper", "Keyword", true);
     graph.addEdge("[Keyword]_[Paper]", "Keyword", "Paper", true);
     graph.addEdge("[Journal]_[Paper]", "Journal", "Paper", true);
     graph.addEdge("[Conference]_[Paper]", "Conference", "Paper", true);
     graph.addEdge("[Category]_[Journal]", "Category", "Journal", true);
     graph.addEdge("[Category]_[Conference]", "Category", "Conference", true);
     graph.addEdge("[Domain]_[Category]", "Domain", "Category", true);

		PageRank pageRank = new PageRank();
		pageRank.init(graph);
		double rank;
		for (Node n : graph) {
			rank = pageRank.getRank(n);
			n.addAttribute("score", rank * 100);
			n.addAttribute("ui.size",5 + Math.sqrt(graph.getNodeCount() * rank * 20));
			n.addAttribute("ui.label", String.format("%s : %.5f", n.getId(), rank * 100));
			n.addAttribute("score.label",String.format("%.5f%%", rank));
		}
	}
	
	/**
	 * Each test opens its own display window with a separate graph. No state is shared between
	 * them.
	 */
	public static void main(String args[]) {
		testPageRankSVNLog();
		testPageRankSVNLog2();
		testPageRankMicrosoft();
		testPageRankMicrosoftSimplified();
	}
}
