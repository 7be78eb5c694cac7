/*
 * Loads an RDF/XML file into an in-memory Sesame store, walks the class hierarchy under each given
 * root class with SPARQL queries, and writes the result as a JSONP file. main fills the static
 * settings from its arguments and builds the response map, then calls createNodesForSubclassesOf
 * for each root. That method emits a container item for a class, calls createNodesForInstances to
 * add the class's instances, and then recurses into its subclasses. All items land in one flat
 * list, with parent-child links kept as "_reference" entries in each parent's "children" list. The
 * static values list is shared by both methods, so an instance or subclass URI met a second time
 * is skipped with a console message.
 */
package Galbetix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.sf.json.JSONObject;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.sail.memory.MemoryStore;

public class KorboTaxonomyExtractor {

	/**
	 * These defaults stay in force unless exactly six arguments are given; with them there are no
	 * root classes and the callback is null.
	 */
	private static String INPUT = "";
	private static String OUTPUT = "";
	private static String[] ROOT_CLASSES = new String[] {};
	/**
	 * Instance and subclass URIs already emitted, across every root for the whole run; it is never
	 * cleared, and contains() scans it linearly.
	 */
	private static ArrayList<String> values = new ArrayList<String>();
	private static String VOCAB_NAME = "";
	private static String VOCAB_ID = "";
	private static String JSONP_CALLBACK = null;

	public static void main(String[] args) throws RepositoryException,
	RDFParseException, IOException, MalformedQueryException,
	QueryEvaluationException {

		// Argument order: input file, output file, JSONP callback, vocabulary label, vocabulary
		// id, comma-separated root class URIs; "a,b" gives two roots, and spaces are not trimmed.
		if (args.length == 6) {
			INPUT = args[0];
			OUTPUT = args[1];
			JSONP_CALLBACK = args[2];
			VOCAB_NAME = args[3];
			VOCAB_ID = args[4];
			String rootClassesParameter = args[5];
			ROOT_CLASSES = rootClassesParameter.split(",");
		}

		System.out.println("Input file: " + INPUT);
		System.out.println("Output file: " + OUTPUT);

		Repository rep = new SailRepository(new MemoryStore());
		rep.initialize();
		RepositoryConnection conn = rep.getConnection();

		// The whole file is parsed as RDF/XML with an empty base URI.
		conn.add(new File(INPUT), "", RDFFormat.RDFXML);

		// error_code and error_message are fixed strings; any failure throws out of main before
		// the file is written, so the output never carries another status.
		HashMap<String,Object> data = new HashMap<String, Object>();
		data.put("error_code", "200");
		data.put("error_message", "OK");

		HashMap<String,Object> result = new HashMap<String, Object>();
		data.put("result", result);

		result.put("vocab_label", VOCAB_NAME);
		result.put("vocab_id", VOCAB_ID);
		result.put("vocab_type", "subjects");

		ArrayList<HashMap<String,Object>> itemList = new ArrayList<HashMap<String,Object>>();
		result.put("items", itemList);

		// Roots are handled in argument order, all appending to the same itemList, and the
		// recursion makes the walk depth-first.
		for (String rootClass: ROOT_CLASSES) {
			createNodesForSubclassesOf (rootClass,conn,true,true,itemList);
		}

		// The nested maps, lists and sets become nested JSON; toString(3) indents each level by
		// three spaces.
		JSONObject jobj = JSONObject.fromObject(data);

		// Output is written as JSONP: the JSON wrapped in a call to the given callback
		Writer out = new BufferedWriter(new FileWriter(new File(OUTPUT)));
		// With callback "cb" the file holds "cb({...} )".
		out.write(JSONP_CALLBACK+"("+jobj.toString(3)+" )");

		out.flush();
		out.close();
		conn.close();
		rep.shutDown();

	}

	/**
	 * Adds one "node" item to itemList for each instance of typeClass and a "_reference" entry for
	 * it in parentItem's children.
	 */
	private static void createNodesForInstances (String typeClass,RepositoryConnection conn, ArrayList<HashMap<String,Object>> itemList, HashMap<String,Object> parentItem) throws RepositoryException, MalformedQueryException, QueryEvaluationException, UnsupportedEncodingException {
		// Label and comment share one OPTIONAL group, so a label is bound only when the instance
		// also has a comment. An instance with several labels or comments gives several rows; the
		// values check keeps only the first.
		String sparqlQuery = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>"
			+"select distinct ?value ?label ?comment where {"+
			"?value rdf:type <"+typeClass+">. "+
			"OPTIONAL {"+
			"?value rdfs:label ?label. "+
			"?value rdfs:comment ?comment."+
			"}"+
			"}";

		TupleQuery tupleQuery = conn
		.prepareTupleQuery(QueryLanguage.SPARQL, sparqlQuery);
		TupleQueryResult result = tupleQuery.evaluate();

		ArrayList<HashMap<String,String>> children = new ArrayList<HashMap<String,String>>();
		// The children list is attached as soon as any row exists, so it can stay empty when every
		// row turns out to be a duplicate.
		if (result.hasNext()) parentItem.put("children",children);

		while (result.hasNext()) {
			HashMap<String,Object> item = new HashMap<String, Object>();

			BindingSet bindingSet = result.next();
			Value value = bindingSet.getBinding("value").getValue();

			if (values.contains(value.stringValue())) {
				System.out.println("Node "+value.stringValue()+"discarded: value already present.");
			} else {
				values.add(value.stringValue());

				item.put("value", value.stringValue());
				if (parentItem!=null) {
					HashMap<String,String> child = new HashMap<String, String>();
					child.put("_reference",value.stringValue());				
					children.add(child);
				}

				if (bindingSet.hasBinding("label")) {
					Value label = bindingSet.getBinding("label").getValue();
					item.put("label", label.stringValue());
				} else {

					String[] pieces = value.stringValue().split("/");
					String guessedLabel = pieces[pieces.length-1];
					if ((guessedLabel==null) || (guessedLabel.equals(""))) {
						item.put("label", "Missing label");
					} else {
						item.put("label",URLDecoder.decode(guessedLabel, "UTF-8").replaceAll("_"," ").replaceAll("  "," "));
					}
				}

				if (bindingSet.hasBinding("comment")) {
					Value comment = bindingSet.getBinding("comment").getValue();
					item.put("description", comment.stringValue());
				} else {
					item.put("description", "Missing description");
				}

				item.put("nodetype", "node");
				HashSet<String> types = new HashSet<String>();
				// rdftype is a one-element set holding the class that was queried, not every type
				// the instance may have.
				types.add(typeClass);
				item.put("rdftype",types);
				itemList.add(item);
			}

		}
		result.close();
	}

	/**
	 * Emits the container item for typeClass, then its instances and subclasses. A root class is
	 * never put into values, so it is not deduplicated.
	 */
	private static void createNodesForSubclassesOf (String typeClass,RepositoryConnection conn, boolean recursive, boolean includeInstances, ArrayList<HashMap<String,Object>> itemList) throws RepositoryException, MalformedQueryException, QueryEvaluationException, UnsupportedEncodingException {
		HashMap<String,Object> item = new HashMap<String, Object>();

		// Both triples are required here, so a class that lacks either a label or a comment takes
		// the else branch.
		String sparqlQuery =  "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>"
			+"select distinct ?label ?comment where {<"+typeClass+"> rdfs:label ?label. "+
			"<"+typeClass+"> rdfs:comment ?comment."+
			"}";


		TupleQuery tupleQuery = conn
		.prepareTupleQuery(QueryLanguage.SPARQL, sparqlQuery);

		TupleQueryResult result = tupleQuery.evaluate();

		if (result.hasNext()) {
			item.put("value", typeClass);
			BindingSet bindingSet = result.next();
			if (bindingSet.hasBinding("label")) {
				Value label = bindingSet.getBinding("label").getValue();
				item.put("label", label.stringValue());
			} else {

				String[] pieces = typeClass.split("/");
				String guessedLabel = pieces[pieces.length-1];
				if ((guessedLabel==null) || (guessedLabel.equals(""))) {
					item.put("label", "Missing label");
				} else {
					item.put("label",guessedLabel);
				}

			}

			if (bindingSet.hasBinding("comment")) {
				Value comment = bindingSet.getBinding("comment").getValue();
				item.put("description", comment.stringValue());
			} else {
				item.put("description", "Missing description");
			}

			item.put("nodetype", "container");
			item.put("rdftype","http://www.w3.org/2000/01/rdf-schema#Class");
		} else {
			item.put("value", typeClass);

			// Unlike instance labels, this last path segment is used as it is, without
			// URL-decoding or replacing underscores.
			String label = typeClass.split("/")[typeClass.split("/").length-1];

			item.put("label", label);

			item.put("description", "Missing description");
			item.put("nodetype", "container");
			item.put("rdftype","http://www.w3.org/2000/01/rdf-schema#Class");
		}

		// Instances are handled first: their items enter itemList before this class's item, and
		// their references come first in its children list.
		if (includeInstances) createNodesForInstances(typeClass,conn,itemList,item);

		sparqlQuery = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>"
			+"select distinct ?value ?label ?comment where {"+
			"?value rdfs:subClassOf <"+typeClass+">. "+
			"OPTIONAL {"+
			"?value rdfs:label ?label. "+
			"?value rdfs:comment ?comment."+
			"}"+
			"}";

		// The first query's result is closed before the variables are reused for the subclass
		// query.
		result.close();
		tupleQuery = conn.prepareTupleQuery(QueryLanguage.SPARQL, sparqlQuery);
		result = tupleQuery.evaluate();

		ArrayList<HashMap<String,String>> children = new ArrayList<HashMap<String,String>>();
		// The subclasses join the references that createNodesForInstances put there, if any.
		if (item.containsKey("children")) children = (ArrayList<HashMap<String,String>>) item.get("children");
		else if (result.hasNext()) item.put("children",children);
		// The class item is added before any recursion, so a class precedes its subclasses in
		// itemList.
		itemList.add(item); 

		while (result.hasNext()) {

			BindingSet bindingSet = result.next();
			Value value = bindingSet.getBinding("value").getValue();

			// A subclass reached through a second parent is referenced only by the first one.
			// Because it is already in values, cycles in subClassOf also stop here.
			if (values.contains(value.stringValue())) {
				System.out.println("Node "+value.stringValue()+"discarded: value already present.");
			} else {
				values.add(value.stringValue());
				HashMap<String,String> child = new HashMap<String, String>();
				child.put("_reference",value.stringValue());
				children.add(child);
				// With recursive false, subclasses would get references but no items of their own.
				if (recursive) createNodesForSubclassesOf(value.stringValue(), conn,recursive,includeInstances,itemList);
			}

		}
		result.close();

	}

}
