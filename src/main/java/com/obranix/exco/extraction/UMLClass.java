package com.obranix.exco.extraction;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A UML class read from a DTD or an XMI model: its name, its properties and attributes, the classes it relates to,
 * and the scores that {@link com.obranix.exco.scoring.Centrality} gives it.
 */
public class UMLClass {
	private String name;
	/**
	 * Linked sets keep the order in which names were added and drop repeats.
	 */
	private Set<String> properties = new LinkedHashSet<String>();
	private Set<String> attributes = new LinkedHashSet<String>();
	/**
	 * Keyed by name, so a second related class of the same name replaces the first.
	 */
	private HashMap<String, UMLClass> relationshipsTo = new HashMap<String, UMLClass>();
	/**
	 * All three scores stay 0 until Centrality sets them.
	 */
	private double score;
	private double pageRank;
	private double eigenVectorCentrality;

	/**
	 * @param name the name of the class.
	 */
	public UMLClass(String name) {
		this.name = name;
	}

	/**
	 * @return the name of the class.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the distinct names of the simple values that the class holds.
	 */
	public Set<String> getProperties() {
		// The live set is returned, not a copy; the extractors fill it through this getter.
		return properties;
	}

	/**
	 * @return the distinct names of the attributes of the class.
	 */
	public Set<String> getAttributes() {
		return attributes;
	}

	/**
	 * @return the related classes, keyed by their names.
	 */
	public HashMap<String, UMLClass> getRelationshipsTo() {
		// The live map is returned; the extractors add relationships through it.
		return relationshipsTo;
	}

	/**
	 * @return the raw PageRank of the class.
	 */
	public double getScore() {
		return score;
	}

	/**
	 * @param score the raw PageRank of the class.
	 */
	public void setScore(double score) {
		this.score = score;
	}

	/**
	 * @return the share of 100 that PageRank gives the class.
	 */
	public double getPageRank() {
		return pageRank;
	}

	/**
	 * @param pageRank the share of 100 that PageRank gives the class.
	 */
	public void setPageRank(double pageRank) {
		this.pageRank = pageRank;
	}

	/**
	 * @return the eigenvector centrality of the class, a share of 100 once normalised.
	 */
	public double getEigenVectorCentrality() {
		return eigenVectorCentrality;
	}

	/**
	 * @param eigenVectorCentrality the eigenvector centrality of the class.
	 */
	public void setEigenVectorCentrality(double eigenVectorCentrality) {
		this.eigenVectorCentrality = eigenVectorCentrality;
	}
}
