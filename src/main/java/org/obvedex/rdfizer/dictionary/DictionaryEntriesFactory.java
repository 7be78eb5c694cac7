/*
 * Loads the concepts of one SKOS scheme from an RDF repository and indexes them for lookup by
 * label. The constructor runs a single SPARQL query whose UNION returns one row per preferred
 * label and one per alternative label, each paired with the concept's preferred label as its
 * title. Every row goes through getDictionaryEntry, so each concept URI maps to one shared
 * DictionaryEntry, which is then stored under its lowercased label. getEntryFromOccurrence
 * lowercases its argument too, which makes label lookup case-insensitive and returns null for an
 * unknown label.
 */
package org.obvedex.rdfizer.dictionary;

import java.util.HashMap;

import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

public class DictionaryEntriesFactory {
	
	
	/**
	 * Maps a lowercased label to its entry; when two concepts share a label, the row read last
	 * wins.
	 */
	private HashMap<String,DictionaryEntry> occurrencesEntriesIndex = new  HashMap<String,DictionaryEntry>();
	private HashMap<String,DictionaryEntry> dictionaryEntries = new  HashMap<String,DictionaryEntry>();
	
	public DictionaryEntriesFactory(RepositoryConnection conn) throws RepositoryException, MalformedQueryException,
	QueryEvaluationException {

		String query = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#>"+
				" PREFIX foaf:<http://xmlns.com/foaf/0.1/>"+
				" PREFIX xsd:<http://www.w3.org/2001/XMLSchema#>"+
				" PREFIX owl:<http://www.w3.org/2002/07/owl#>"+
				" PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>"+
				" PREFIX skos:<http://www.w3.org/2004/02/skos/core#>"+
				"select distinct ?entry ?occurrence ?title where {"+
				"{"+
				"?entry rdf:type skos:Concept. ?entry skos:inScheme <http://data.gramsciproject.org/dizionario/Gramsci%20Dictionary>. ?entry skos:prefLabel ?occurrence."+
				"?entry skos:prefLabel ?title."+
				"}"+
				"UNION "+
				"{"+
				"?entry rdf:type skos:Concept. ?entry skos:inScheme <http://data.gramsciproject.org/dizionario/Gramsci%20Dictionary>. ?entry skos:altLabel ?occurrence."+
				"?entry skos:prefLabel ?title."+
				"}"+
				"}";

		TupleQuery tq = conn.prepareTupleQuery(
				QueryLanguage.SPARQL, query);
		
		TupleQueryResult results = tq.evaluate();
		
		

		

		while (results.hasNext()) {

			BindingSet set = results.next();
			
			
			String occurrence = set.getBinding("occurrence").getValue().stringValue().toLowerCase();
			String title = set.getBinding("title").getValue().stringValue();
			
			String url = set.getBinding("entry").getValue().stringValue();
			
			DictionaryEntry newEntry = this.getDictionaryEntry(url);
			// If a concept has several preferred labels, its title ends up as whichever row is
			// read last.
			newEntry.setTitle(title);
			occurrencesEntriesIndex.put(occurrence, newEntry);
		}
		results.close();
	}

	
	/**
	 * Creates and caches the entry on first request, so later calls with the same URI return the
	 * same object.
	 */
	public DictionaryEntry getDictionaryEntry(String uri){
		
		if(!dictionaryEntries.containsKey(uri)){
			DictionaryEntry entry = new DictionaryEntry(uri);
			dictionaryEntries.put(uri, entry);
		}
		return dictionaryEntries.get(uri);
	}


	public DictionaryEntry getEntryFromOccurrence(String occurrence) {
		
		occurrence=occurrence.toLowerCase();
	  	
		if(occurrencesEntriesIndex.containsKey(occurrence)){
	  		return occurrencesEntriesIndex.get(occurrence);
	  	}
		return null;

	}

}
