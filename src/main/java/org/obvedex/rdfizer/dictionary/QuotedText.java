/*
 * Holds one quoted passage with its start and end positions, all fixed at construction; equals
 * requires text, start and end to match.
 */
package org.obvedex.rdfizer.dictionary;

public class QuotedText {

	private String quotedText;
	private int quotedTextStart;
	private int quotedTextEnd;

	public QuotedText(String quotedText, int quotedTextStart, int quotedTextEnd){
		this.quotedText = quotedText;
		this.quotedTextStart = quotedTextStart;
		this.quotedTextEnd = quotedTextEnd;
	}

	public String getQuotedText() {
		return quotedText;
	}

	public int getQuotedTextStart() {
		return quotedTextStart;
	}

	public int getQuotedTextEnd() {
		return quotedTextEnd;
	}

	/**
	 * A null argument or another type fails the instanceof test and yields false; a null
	 * quotedText on this instance throws NullPointerException.
	 */
	@Override
	public boolean equals(Object obj){
		if(obj instanceof QuotedText){

			if(this.getQuotedText().equals(((QuotedText)obj).getQuotedText()))
				if(this.getQuotedTextStart() == ((QuotedText)obj).getQuotedTextStart())
					if(this.getQuotedTextEnd() == ((QuotedText)obj).getQuotedTextEnd())
						return true;
				else return false;
			else return false;

		}
		return false;
	}

	/**
	 * Stays consistent with equals, since equal quoted texts share their start.
	 */
	@Override
	public int hashCode(){
		return this.getQuotedTextStart();
	}

}
