/*
 * Collects the annotations of one notebook's notes into a single JSON file. getAllPages runs a
 * SPARQL query on the remote Sesame repository for the notes typed Nota that are part of notebook
 * 2, and maps the page address each is shown at to its label. main sends one POST per address to
 * the annotation service on localhost. It merges the JSON arrays that come back and writes them as
 * one array to all.json under the annotations output path.
 */
package org.obvedex.harvester;

import com.meterware.httpunit.HttpException;
import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

import org.obvedex.Addresses;
import org.obvedex.SesameRepositoryFactory;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.xml.sax.SAXException;

public class BatchGalbetixAnnotationsExtractor {

	private static final String OUTPUT_PATH = Addresses.OUTPUT_PATH + "Annotations/";

	private static final String SERVER_ADDRESS = "http://localhost:8080/DOMAnnotationService";
	private static final String API_PATH = "/api/annotator/v1/gramsci-names";



	/**
	 * The limit is added to the query text, so at most that many rows come back. Because the map
	 * is keyed by url, rows sharing a url keep only the last label read, and HashMap iteration
	 * does not follow the ORDER BY.
	 */
	protected HashMap<String, String> getAllPages(int limit) throws Exception {
		HashMap<String, String> pages = new HashMap<String, String>();
		String getAllNotes = "select distinct ?url ?label where {"
				+ "graph <http://data.notebooks.example/quaderni/all/> {?durl <http://purl.org/dc/terms/type> <http://purl.org/notebooks/vocab/Nota>. "
				+ "?durl rdfs:label ?label."
				+ "?durl <http://purl.org/dc/terms/isPartOf> <http://data.notebooks.example/quaderno/2>."
				+ "?durl <http://www.europeana.eu/schemas/edm/isShownAt> ?url}} " + "ORDER BY ?label LIMIT " + limit;

		RepositoryConnection conn = SesameRepositoryFactory.initRemoteRepository(
				Addresses.SESAME_SERVER, Addresses.SESAME_REPOSITORY_NAME).getConnection();
		TupleQuery tq = conn.prepareTupleQuery(QueryLanguage.SPARQL, getAllNotes);
		TupleQueryResult res = tq.evaluate();
		while (res.hasNext()) {
			BindingSet set = res.next();
			String page = set.getBinding("url").getValue().stringValue();
			String text = set.getBinding("label").getValue().stringValue();
			pages.put(page, text);
		}
		res.close();
		conn.close();
		return pages;
	}

	public static void main(String[] args) throws Exception {

		BatchGalbetixAnnotationsExtractor extractor = new BatchGalbetixAnnotationsExtractor();
		HashMap<String, String> pages = extractor.getAllPages(20000);
		String alljson = "";
		for (String page : pages.keySet()) {
			WebConversation wc = new WebConversation();
			String docId = page;
			String label = pages.get(page);
			WebRequest postRequest = new PostMethodWebRequest(SERVER_ADDRESS + API_PATH);
			postRequest.setParameter("url", docId + ".html");
			postRequest.setParameter("doc_id", docId);
			postRequest.setParameter("format", "galbetix");

			try {
				WebResponse postResponse = wc.getResponse(postRequest);
				// An empty array "[]" has length 2 and adds nothing; "[{a},{b}]" adds "{a},{b}, "
				// to the running text.
				String json = postResponse.getText();
				
				// strip the enclosing brackets so the arrays can be merged into one
				if (json.length() > 2)
					alljson += json.substring(1,json.length()-1) + ", ";
			} catch (IOException | HttpException e) {
				// A failed request, or one that the service answers with an error status, is only
				// printed, and the loop goes on with the next page, so all.json is still written.
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		
		// FileWriter without append replaces any all.json left by an earlier run.
		Writer out = new BufferedWriter(new FileWriter(new File(OUTPUT_PATH + "/all.json")));
		// The pieces collected above are wrapped back into a single array, without the separator
		// after the last one.
		out.write("[ " + alljson.replaceFirst(", $", "") + " ]");
		out.flush();
		out.close();
	}

}
