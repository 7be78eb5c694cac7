/*
 * Holds one note's text, title and page data, and derives its addresses from the id. The
 * constructor fixes the RDF, DL and HTML URLs once, while the parent and previous-note URLs are
 * worked out on each call. The page set is stored and returned without copying.
 */
package org.obvedex;

import java.util.HashSet;

public class GramsciNote {

	private String text;
	private String previousNoteId;
	private HashSet<Integer> gerratanaPages;
	private Integer startsInCorrespondenceOfGerratanaPage, endsInCorrespondenceOfGerratanaPage;

	private String id,  title, dlUrl, rdfUrl,htmlUrl, parentId;

	public GramsciNote(String id, String title, String text, Integer startsInCorrespondenceOfGerratanaPage, Integer endsInCorrespondenceOfGerratanaPage,
			HashSet<Integer> gerratanaPages, String previousNoteId) {

		this.id = id;
		this.title = title;
		this.rdfUrl = Addresses.GramsciDataNamespace + id;
		this.dlUrl = Addresses.GramsciDLURL + id;
		// The id "/q1/nota3" gives the DL URL plus "/q1/nota3.html".
		this.htmlUrl = Addresses.GramsciDLURL +id+".html";
		this.text = text;
		this.startsInCorrespondenceOfGerratanaPage = startsInCorrespondenceOfGerratanaPage;
		this.endsInCorrespondenceOfGerratanaPage = endsInCorrespondenceOfGerratanaPage;
		this.gerratanaPages = gerratanaPages;

		// The namespace is prepended only in getPreviousNoteUrl.
		this.previousNoteId = previousNoteId;

	}

	public String getTitle() {
		return this.title;
	}

	public String getId() {
		return this.id;
	}

	/**
	 * Returns the text before the first "/nota": "/q1/nota3" gives "/q1". An id without "/nota"
	 * has no parent, so the result is null; the two parent URL getters use the same rule.
	 */
	public String getParentId() {

		if (this.id.contains("/nota")) {
			return  this.id.split("/nota")[0];
		} else {
			return null;
		}
	}

	public String getParentRdfUrl() {
		if (this.id.contains("/nota")) {
			return Addresses.GramsciDataNamespace +  this.id.split("/nota")[0];
		} else {
			return null;
		}
	}

	public String getParentDlUrl() {
		if (this.id.contains("/nota")) {
			return Addresses.GramsciDLURL +  this.id.split("/nota")[0];
		} else {
			return null;
		}
	}

	public String getDlUrl() {
		return this.dlUrl;
	}

	public String getRdfUrl() {
		return this.rdfUrl;
	}

	public String getHtmlUrl() {
		return this.htmlUrl;
	}
	
	/**
	 * Returns null when no previous note was given, and otherwise prefixes the RDF namespace just
	 * as rdfUrl does.
	 */
	public String getPreviousNoteUrl() {
		if (this.previousNoteId!=null) {
			return Addresses.GramsciDataNamespace +  this.previousNoteId;
		} else
			return null;
	}

	public Integer getEndsInCorrespondenceOfGerratanaPage() {
		return this.endsInCorrespondenceOfGerratanaPage;
	}

	public Integer getStartsInCorrespondenceOfGerratanaPage() {
		return this.startsInCorrespondenceOfGerratanaPage;
	}

	public String getText() {
		return this.text;
	}

	public HashSet<Integer> getGerratanaPages() {
		return this.gerratanaPages;
	}

}
