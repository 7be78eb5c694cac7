/*
 * Holds one dictionary entry: its URI id, title, author, text, the ids of related entries and the
 * quotations it cites. Only the id is fixed at construction; the single-argument constructor
 * leaves every other field null until a setter fills it.
 */
package org.obvedex.rdfizer.dictionary;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;

public class DictionaryEntry {

	private String id;
	private String title;
	private String author;
	
	private String text;
	private ArrayList<String> relatedEntriesIds;
	private HashSet<Quotation> citedResources;

	
	public DictionaryEntry(String uri) {
		id = uri;
	}

	public DictionaryEntry(String uri, String title, String author, String text,
			ArrayList<String> relatedEntries, HashSet<Quotation> citedResources) {
		id = uri;
		this.title = title;
		this.author = author;
		this.text = text;
		this.relatedEntriesIds = relatedEntries;
		this.citedResources = citedResources;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ArrayList<String> getRelatedEntries() {
		return relatedEntriesIds;
	}

	/**
	 * Removes the first copy of the entry's own id from the given list, changing the caller's list
	 * in place, and then keeps that same list as the related ids.
	 */
	public void setRelatedEntries(ArrayList<String> relatedEntries) {
		if(relatedEntries.contains(getId())) {
			relatedEntries.remove(relatedEntries.indexOf(getId()));
		}
		this.relatedEntriesIds = relatedEntries;
	}

	public HashSet<Quotation> getCitedResources() {
		return citedResources;
	}

	public void setCitedResources(HashSet<Quotation> citedResources) {
		this.citedResources = citedResources;
	}

	@Override
	public String toString() {
		String serialization = "";

		serialization += "ID: " + id + "\n";
		serialization += "Title: " + title + "\n";
		serialization += "Text: " + text + "\n";
		serialization += "Author: " + author + "\n";
		serialization += "Links: ";
		if (relatedEntriesIds != null)
		for (String relatedEntry : relatedEntriesIds) {
			serialization += relatedEntry + " ";
		}

		return serialization;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the title unchanged; HTMLFileWriter uses it as the entry's directory name.
	 */
	public String getLocalName() throws UnsupportedEncodingException {
		return getTitle();
	}

	

}
