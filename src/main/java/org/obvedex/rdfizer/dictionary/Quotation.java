/*
 * Describes one citation inside an entry's text: the occurrence string, the link tag that becomes
 * a link, its target, the quoted texts it refers to, and the citation's start and end positions.
 * Only the quoted texts can change after construction.
 */
package org.obvedex.rdfizer.dictionary;

import java.util.HashSet;

public class Quotation {

	private String occurrence;
	private String link_tag;
	private String link;
	private HashSet<QuotedText> quotedTexts;
	private int citationStart;
	private int citationEnd;

	public Quotation(String occurrence, String link_tag, String link, HashSet<QuotedText> quotedTexts, int citationStart, int citationEnd){
		this.link_tag = link_tag;
		this.occurrence = occurrence;
		this.quotedTexts = quotedTexts;
		this.link = link;
		this.citationStart = citationStart;
		this.citationEnd = citationEnd;
	}

	public HashSet<QuotedText> getQuotedTexts() {
		return quotedTexts;
	}

	public void setQuotedTexts(HashSet<QuotedText> quotedTexts) {
		this.quotedTexts = quotedTexts;
	}

	public String getOccurrence() {
		return occurrence;
	}

	public String getLinkTag() {
		return link_tag;
	}

	public String getLink() {
		return link;
	}

	public int getCitationStart() {
		return citationStart;
	}

	public int getCitationEnd() {
		return citationEnd;
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj instanceof Quotation){
			Quotation qobj = (Quotation) obj;
			if(qobj.getCitationStart() == this.getCitationStart() && this.getQuotedTexts() != null && qobj.getQuotedTexts() != null &&  qobj.getQuotedTexts().equals(this.getQuotedTexts()))  return true;
			else return false;
		}
		else return false;
	}
	
	@Override
	public int hashCode(){
		return this.getCitationStart();
	}

}
