/*
 * Holds one extracted entity as a plain mutable bean. Each setter stores its argument as given,
 * with no check or copy, so a list passed in stays shared with the caller. Each getter returns the
 * stored value. Fields never set keep Java defaults: null for the strings and lists, 0 for the
 * offsets and the two scores.
 */
package org.obvedex.ner;

import java.util.List;

/**
 * One entity found by an extractor in a page: where it stands in the text, what it is and how
 * sure the extractor is. AbstractNERService.createRDF turns it into RDF.
 */
public class NERMatch {

	private String pageURL;
	private String wikipediaURI;
	private String label;
	private String spot;
	private String description;
	/**
	 * Start and end are character offsets into the page text, stored without any check that start
	 * is at most end or lies inside the text.
	 */
	private int start;
	private int end;
	/**
	 * Confidence and relevance are kept as doubles exactly as set, with no clamping to a range.
	 */
	private double confidence;
	private double relevance;
	/**
	 * The three URI lists stay null, not empty, until their setters are called, so readers must
	 * handle null.
	 */
	private List<String> categoriesURI;
	private List<String> typesURI;
	private String lodDBPediaURI;
	private String lodWikipediaURI;
	private List<String> altUrls;

	public String getPageURL() {
		return pageURL;
	}

	public void setPageURL(String pageURL) {
		this.pageURL = pageURL;
	}

	public void setWikipediaURI(String wikipediaURI) {
		this.wikipediaURI = wikipediaURI;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSpot(String spot) {
		this.spot = spot;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	/**
	 * Stays 0 when the extractor gives no relevance, as DataTXT does.
	 */
	public double getRelevance() {
		return relevance;
	}

	public void setRelevance(double relevance) {
		this.relevance = relevance;
	}

	public List<String> getCategoriesURI() {
		return categoriesURI;
	}

	public void setCategoriesURI(List<String> categoriesURI) {
		this.categoriesURI = categoriesURI;
	}

	public List<String> getTypesURI() {
		return typesURI;
	}

	public void setTypesURI(List<String> typesURI) {
		this.typesURI = typesURI;
	}

	public String getLodDBPediaURI() {
		return lodDBPediaURI;
	}

	public void setLodDBPediaURI(String lodDBPediaURI) {
		this.lodDBPediaURI = lodDBPediaURI;
	}

	public String getLodWikipediaURI() {
		return lodWikipediaURI;
	}

	public void setLodWikipediaURI(String lodWikipediaURI) {
		this.lodWikipediaURI = lodWikipediaURI;
	}

	public List<String> getAltUrls() {
		return altUrls;
	}

	public void setAltUrls(List<String> altUrls) {
		this.altUrls = altUrls;
	}

}
