import com.obranix.exco.extraction.XMIExtractor;
import com.obranix.exco.scoring.Centrality;

import org.graphstream.graph.Node;

/**
 * Ranks the classes of a DTD or an XMI model, given by its path, and prints each class with its share of 100,
 * highest first: by PageRank, then by eigenvector centrality.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// A path ending in ".xmi", case sensitive, is read as an XMI model; any other path is
		// parsed as a DTD.
		Centrality centrality = args[0].endsWith(".xmi") ? new Centrality(new XMIExtractor(args[0])) : new Centrality(args[0]);
		System.out.println("PageRank:");
		for (Node node : centrality.pageRank())
			System.out.printf("  %s %.2f%n", node.getId(), centrality.getUMLClasses().get(node.getId()).getPageRank());
		System.out.println("Eigenvector centrality:");
		for (Node node : centrality.getEigenScores())
			System.out.printf("  %s %.2f%n", node.getId(), centrality.getUMLClasses().get(node.getId()).getEigenVectorCentrality());
	}
}
