/*
 * Holds an author's name in a public, mutable field.
 */
package org.obvedex.rdfizer.dictionary;

public class Author {
	public String name;
	public Author(String name){
		this.name = name;
	}
}
