/*
 * Runs named-entity recognition over a set of pages and stores the results as RDF. getPages
 * collects page texts in one of four ways: a direct HTML fetch with Jsoup, one note or many notes
 * read from a Sesame repository by SPARQL, or Wikipedia pages linked from earlier extraction
 * results. processPages passes each text to the subclass's processPage, adds the returned matches
 * to a local repository through createRDF, then calls writeOutput once to export that repository
 * as N3 to outputFile. Reads go through connection, which is remote when a URI and name are set
 * and local otherwise; writes go through lConnection, which is the same object in the local case.
 */
package org.obvedex.ner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.obvedex.SesameRepositoryFactory;
import org.obvedex.Utils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.DC;
import org.openrdf.model.vocabulary.DCTERMS;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.SKOS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.n3.N3Writer;
import org.openrdf.rio.rdfxml.util.RDFXMLPrettyWriter;
import org.openrdf.rio.turtle.TurtleWriter;

public abstract class AbstractNERService {
	
	private static final String 	VERSION 		= "0.9";
	public static final String		OUTPUT_DIR_NAME 	= "outputdata";
	/**
	 * setOutputFile joins this name onto the chosen directory, and writeOutput writes the exported
	 * RDF to that path.
	 */
	public static final String		OUTPUT_FILE_NAME 	= "out.rdf";

	/**
	 * Picks the branch in getPages: one page fetched over HTTP, one note from the repository, up
	 * to maxPagesToProcess notes, or up to that many Wikipedia pages named by stored entity links.
	 */
	public static enum PageRetrievalMode { 
		ALL_EXTRACTED_ENTITIES, ALL_PAGES_TRIPLESTORE, PAGE_TRIPLESTORE, PAGE_DIRECT 
	}
	public static enum SupportedExtractors { 
		DATATXT, TEXTRAZOR
	}
	
	private URL				pageURL 			= null;
	private URI				pageURI 			= null;
	/**
	 * Used as the SPARQL LIMIT in the two multi-page modes only; the single-page modes ignore it.
	 */
	private int				maxPagesToProcess 	= 2;
	private String			apiKey 				= null;
	private String 			appId 				= null;
	/**
	 * Only stored and returned here; subclasses can read it directly because it is protected.
	 */
	protected String		confidence 			= null;

	private String			outputDir 			= null;
	private String			outputFile 			= null;
	
	private String 			remoteRepositoryURI 	= null;
	private String 			remoteRepositoryName 	= null;
	
	/**
	 * Read connection for SPARQL queries, opened lazily by getRepositoryConnection.
	 */
	private RepositoryConnection	connection		= null;
	/**
	 * Write and export connection; writeOutput closes it, and getLocalRepositoryConnection reopens
	 * it on the next request.
	 */
	private RepositoryConnection	lConnection		= null;

	
	public final URL getPageURLToProcess() {
		return this.pageURL;
	}
	
	public final String getPageURLToProcessAsString() {
		return this.pageURL.toString();
	}
	
	public final URI getPageURIToProcess() {
		return this.pageURI;
	}
	
	public final String getPageURIToProcessAsString() {
		return this.pageURI.toString();
	}

	public final String getOutputDir() {
		return this.outputDir;
	}

	public final String getOutputFile() {
		return this.outputFile;
	}

	public void setConfidence(String confidence) {
		this.confidence = confidence;
	}

	public String getConfidence() {
		return this.confidence;
	}

	/**
	 * A null argument is ignored, so any earlier value is kept.
	 */
	public final void setAppID(String appid) {
		if (appid != null)
			this.appId = appid;
	}
	
	public final String getAppID() {
		return this.appId;
	}

	/**
	 * The directory must already exist; otherwise the process prints a message and exits with
	 * status -1. It is never created here. This must be called before processPages reaches
	 * writeOutput, because writeOutput opens outputFile.
	 */
	public final void setOutputFile(String outputDir) {
		try {
			File outDir = new File(outputDir);
			if (!outDir.exists()) {
				if (!outDir.exists())
					throw new Exception();
			}
			this.outputFile = Utils.pathJoin(outputDir, OUTPUT_FILE_NAME);
			this.outputDir = outputDir;
		}
		catch (Exception e) {
			System.err.println("The specified output directory (" + outputDir + ") does not exist or it is not valid.");
			System.exit(-1);
		}
	}
	
	public final String getAPIKey() {
		return this.apiKey;
	}
	
	/**
	 * Null or empty keys end the process with status -1 instead of being stored.
	 */
	public final void setAPIKey(String apiKey) {
		if ((apiKey != null) && (apiKey.length() > 0))
			this.apiKey = apiKey;
		else {
			System.err.println("The specified API Key seems not to be valid.");
			System.exit(-1);
		}
	}

	public final int getMaxNumbersOfPagesToProcess() {
		return this.maxPagesToProcess;
	}
	
	/**
	 * Text such as "abc" makes parseInt throw, and the process exits with -1; numeric values are
	 * stored without a range check.
	 */
	public final void setMaxNumbersOfPages(String maxPages) {
		try {
			this.maxPagesToProcess = Integer.parseInt(maxPages);
		}
		catch (Exception e) {
			System.err.println("The specified number of pages to process is not valid.");
			System.exit(-1);
		}
	}

	public void setRemoteRepositoryURI(String URI) {
		this.remoteRepositoryURI = URI;
	}

	public void setRemoteRepositoryName(String name) {
		this.remoteRepositoryName = name;
	}

	public final String getVersion() {
		return VERSION;
	}	

	/**
	 * Subclasses run the extractor on one page's text and return its matches; a null or empty list
	 * makes processPages report that no entities were extracted.
	 */
	public abstract List<NERMatch> processPage(String pageURI, String pageText, String entityxKey, String appId); 

	/**
	 * Opens the remote repository when both remote settings are present, otherwise the local one;
	 * any failure ends the process with -1.
	 */
	protected RepositoryConnection getRepositoryConnection() {
		boolean connectionOpen;
		try {
			// While the field is still null this call throws, and the catch treats that as a
			// closed connection.
			connectionOpen = this.connection.isOpen();
		}
		catch (Exception e) {
			connectionOpen = false;
		}

		// A new connection is created only while the field is null; after that, the stored
		// connection is returned on every call.
		if (this.connection == null && !connectionOpen) {
			// remote repository
			if ((this.remoteRepositoryURI != null) && (this.remoteRepositoryName != null)) {
				try {
					this.connection = SesameRepositoryFactory.initRemoteRepository(this.remoteRepositoryURI, this.remoteRepositoryName).getConnection();
				}
				catch (Exception e) {
					System.err.println("Unable to init a connection with the remote Repository. Repository unreachable or incorrect parameters?");
					System.err.println(e.toString());
					System.exit(-1);					
				}
			}
			// or local repository
			else {
				try {
					this.connection = SesameRepositoryFactory.initLocalRepository().getConnection();
					// Sharing the local connection means the notes that were queried and the RDF
					// that gets written live in the same store.
					this.lConnection = this.connection;
				}
				catch (Exception e) {
					System.err.println("Unable to init a connection with the local Repository.");
					System.err.println(e.toString());
					System.exit(-1);
				}
			}
		}
		
		return this.connection;
	}

	/**
	 * Reopens the local repository whenever the stored connection is null or closed, for example
	 * after writeOutput has closed it.
	 */
	protected RepositoryConnection getLocalRepositoryConnection() {
		boolean connectionOpen;
		try {
			connectionOpen = this.lConnection.isOpen();
		}
		catch (Exception e) {
			connectionOpen = false;
		}

		if (!connectionOpen) {
			try {
				this.lConnection = SesameRepositoryFactory.initLocalRepository().getConnection();
			}
			catch (Exception e) {
				System.err.println("Unable to init a connection with the local Repository.");
				System.err.println(e.toString());
				System.exit(-1);
			}
		}
		
		return this.lConnection;
	}
	
	/**
	 * Returns a map from page URI to its plain text, or null when mode is null. Every failure
	 * inside a branch ends the process instead of returning.
	 */
	protected HashMap<String, String> getPages(String pageURI, int limit, PageRetrievalMode mode) {
		HashMap<String, String> pages = new HashMap<String, String>();
		if (mode == PageRetrievalMode.PAGE_DIRECT) {
			try {
				String pageText = this.getStrippedTextFromHTMLDocument(pageURI);
				if (pageText == null){
					System.err.println("Unable to get the content of the specified page.");
					System.exit(-1);
				}
				pages.put(pageURI, pageText);
				return pages;
			}
			catch (Exception e) {
				System.err.println("Unable to get the specified page.");
				System.exit(-1);
				// Not reached after System.exit; it only satisfies the compiler's need for a
				// return on this path.
				return null;
			}
		}
		else if (mode == PageRetrievalMode.PAGE_TRIPLESTORE) {
			// the page URI is passed as a binding, not spliced into the query text
			String getSpecifiedPage = "select distinct ?text where { "
					+ "?page <http://purl.org/dc/terms/type> <http://purl.org/gramsciproject/vocab/Nota>. "
					+ "?page <http://purl.org/dc/elements/1.1/description> ?text } LIMIT 1";
			try {
				RepositoryConnection conn = this.getRepositoryConnection();
				TupleQuery tq = conn.prepareTupleQuery(QueryLanguage.SPARQL, getSpecifiedPage);
				// The page URI is bound to the page variable, so the query matches only that note.
				tq.setBinding("page", conn.getValueFactory().createURI(pageURI));
				TupleQueryResult res = tq.evaluate();
				if (res.hasNext()) {
					BindingSet set = res.next();
					// LIMIT 1 means at most one description is kept; if there is no match, the map
					// stays empty.
					String text = set.getBinding("text").getValue().stringValue();
					pages.put(pageURI, text);
				}
				res.close();
				return pages;
			}
			catch (Exception e) {
				System.err.println("Unable to get the specified page from the specified triplestore.");
				System.exit(-1);
			}
		}
		else if (mode == PageRetrievalMode.ALL_PAGES_TRIPLESTORE) {
			// Notes are sorted by label before the limit applies, so with limit 2 the two notes
			// with the lowest labels are returned. If a URL appears with two texts, the later row
			// overwrites the earlier one in the map.
			String getAllNotes = "select distinct ?url ?text where { ?url <http://purl.org/dc/terms/type> <"
					+ "http://purl.org/gramsciproject/vocab/" + "Nota>. ?url <http://purl.org/dc/elements/1.1/description> ?text. "
							+"?url rdfs:label ?label} ORDER BY ?label LIMIT " + limit;
			RepositoryConnection conn = this.getRepositoryConnection();
			try {
				TupleQuery tq = conn.prepareTupleQuery(QueryLanguage.SPARQL, getAllNotes);
				TupleQueryResult res = tq.evaluate();
				while(res.hasNext()) {
					BindingSet set = res.next();
					String page = set.getBinding("url").getValue().stringValue();
					String text = set.getBinding("text").getValue().stringValue();
					pages.put(page, text);
				}
				res.close();
				return pages;
			}
			catch (Exception e) {
				System.err.println("Unable to get poages from the specified triplestore.");
				System.exit(-1);
			}
		}
		else if (mode == PageRetrievalMode.ALL_EXTRACTED_ENTITIES) {
			// Reads Wikipedia links found through cito discusses and skos exactMatch in one named
			// graph. Each link is then downloaded, and a failed download stores a null text under
			// that link.
			String query = "PREFIX dcterms: <http://purl.org/dc/terms/> "
					+ "PREFIX skos: <http://www.w3.org/2004/02/skos/core#>"
					+ "select distinct ?wiki where {"
					+ "graph <http://data.gramsciproject.org/ner/datatxt/conf-0.8/> {"
					+ "?quot dcterms:isPartOf ?nota."
					+ "?quot <http://purl.org/spar/cito/discusses> ?topic."
					+ "?topic skos:exactMatch ?wiki."
					+ "}"
					+ "filter (regex(str(?wiki),'wikipedia.org','i'))"
					+ "} LIMIT " + limit;
			RepositoryConnection conn = this.getRepositoryConnection();
			try {
				TupleQuery tq = conn.prepareTupleQuery(QueryLanguage.SPARQL, query);
				TupleQueryResult res = tq.evaluate();
				while(res.hasNext()) {
					BindingSet set = res.next();
					String page = set.getBinding("wiki").getValue().stringValue();
					String pageText = this.getStrippedTextFromHTMLDocument(page);
					pages.put(page, pageText);
				}
				return pages;
			}
			catch (Exception e) {
				System.err.println("Unable to get poages from the specified triplestore.");
				System.exit(-1);
			}
		}
		
		// Reached only when mode is null, because every enum value either returns or exits in its
		// branch.
		return null;
	}
	
	/**
	 * For each match, writes a quotation node linked to its page, a text-position selector, and
	 * the linked entity with its label, description, types and categories into the local
	 * repository.
	 */
	protected void createRDF(List<NERMatch> nerMatches) throws Exception {
		RepositoryConnection connection = this.getLocalRepositoryConnection();
		
		connection.setNamespace("rdf", RDF.NAMESPACE);
		connection.setNamespace("rdfs", RDFS.NAMESPACE);
		connection.setNamespace("cito", "http://purl.org/spar/cito/");
		connection.setNamespace("gramsci", "http://purl.org/gramsciproject/vocab/");
		connection.setNamespace("cito", "http://purl.org/spar/cito/");
		connection.setNamespace("gs", "http://gramscisource.org/");
		connection.setNamespace("dbpedia", "http://it.dbpedia.org/resource/");
		
		ValueFactory vf = connection.getValueFactory();
		for (NERMatch nerMatch : nerMatches) {
			ArrayList<Statement> stats = new ArrayList<Statement>();
			// resources
			Resource page = vf.createURI(nerMatch.getPageURL());
			// The node URI encodes the span, so a match at 10 to 15 on page P becomes
			// P/quote/10/15, and its selector becomes P/quote/10/15/textSelector.
			Resource quotationNode = vf.createURI(nerMatch.getPageURL() + "/quote/" + nerMatch.getStart() + "/" + nerMatch.getEnd());
			// rdf
			// quotation node
			stats.add(vf.createStatement(quotationNode, DCTERMS.IS_PART_OF, page));
			stats.add(vf.createStatement(quotationNode, RDF.TYPE, vf.createURI("http://purl.org/gramsciproject/vocab/" + "Quotation")));
			stats.add(vf.createStatement(quotationNode, vf.createURI("http://purl.org/gramsciproject/vocab/" + "ner/" + "confidence"), vf.createLiteral(nerMatch.getConfidence())));
			stats.add(vf.createStatement(quotationNode, vf.createURI("http://purl.org/gramsciproject/vocab/" + "ner/" + "relevance"), vf.createLiteral(nerMatch.getRelevance())));
			// entity
			Resource primaryEntity = vf.createURI(nerMatch.getLodDBPediaURI());

			// These statements go straight into the connection, while most of the others are
			// collected in stats.
			connection.add(vf.createStatement(quotationNode, vf.createURI("http://purl.org/spar/cito/" + "discusses"), primaryEntity));
			connection.add(vf.createStatement(quotationNode, vf.createURI("http://purl.org/spar/cito/" + "discusses"), primaryEntity));

			stats.add(vf.createStatement(primaryEntity, RDFS.LABEL, vf.createLiteral(nerMatch.getLabel())));
			if ((nerMatch.getDescription() != null) && (!nerMatch.getDescription().equals("")))
				stats.add(vf.createStatement(primaryEntity, RDFS.COMMENT, vf.createLiteral(nerMatch.getDescription())));
			// Each alternate URL becomes a skos exactMatch of the entity, which is the link the
			// ALL_EXTRACTED_ENTITIES query later follows.
			for (String entUrl : nerMatch.getAltUrls()) {
				Resource entUrlRes = vf.createURI(entUrl);
				connection.add(vf.createStatement(primaryEntity, SKOS.EXACT_MATCH, entUrlRes));
			}
			// text selector
			Resource textselector = vf.createURI(quotationNode.stringValue() + "/textSelector");
			stats.add(vf.createStatement(quotationNode, vf.createURI("http://www.w3.org/ns/oa#hasSelector"), textselector));
			stats.add(vf.createStatement(textselector, vf.createURI("http://www.w3.org/ns/oa#start"), vf.createLiteral(nerMatch.getStart())));
			stats.add(vf.createStatement(textselector, vf.createURI("http://www.w3.org/ns/oa#end"), vf.createLiteral(nerMatch.getEnd())));
			stats.add(vf.createStatement(textselector, RDF.TYPE, vf.createURI("http://www.w3.org/ns/oa#TextPositionSelector")));

			// add entity type if specified
			if (nerMatch.getTypesURI() != null) {
				for (String type : nerMatch.getTypesURI())
					stats.add(vf.createStatement(primaryEntity, RDF.TYPE, vf.createURI(type)));
			}
			
			// add entity category if specified
			if (nerMatch.getCategoriesURI() != null) {
				for (String category : nerMatch.getCategoriesURI())
					stats.add(vf.createStatement(primaryEntity, DC.TYPE, vf.createLiteral(category)));
			}
			
			// The collected statements are added in one call at the end of each match.
			connection.add(stats);
		}
	}
	
	/**
	 * Exports the whole local repository, not just the current page, in the named format to
	 * outputFile. Any other format name raises an exception.
	 */
	protected void writeOutput(String rdfFormat) throws Exception {
		RDFHandler o = null;
		if (rdfFormat.equalsIgnoreCase("rdf/xml"))
			o = new RDFXMLPrettyWriter(new FileOutputStream(this.outputFile));
		else if (rdfFormat.equalsIgnoreCase("turtle"))
			o = new TurtleWriter(new FileOutputStream(this.outputFile));
		else if (rdfFormat.equals("n3"))
			o = new N3Writer(new FileOutputStream(this.outputFile));
		else
			throw new Exception("ObveDex: rdf format non supported: " + rdfFormat + "\n" + "Supported formats are: rdf/xml, turtle");
		
	    RepositoryConnection connection = this.getLocalRepositoryConnection();
		connection.export(o);
		// Closing here means a later createRDF call gets a fresh connection from
		// getLocalRepositoryConnection.
		connection.close();
		connection = null;
	}

	/**
	 * For each retrieved page, runs extraction and writes the RDF, then exports once. Every path
	 * ends with System.exit: 0 on success or when there are no pages, -1 on failure.
	 */
	public final void processPages(String pagesURI, PageRetrievalMode mode) {
		HashMap<String, String> pages = this.getPages(pagesURI, this.maxPagesToProcess, mode);
		if ((pages != null) && (pages.size() != 0)) {
			Iterator<String> pageIterator = pages.keySet().iterator();
			while (pageIterator.hasNext()) {
				String pageURI = pageIterator.next();
				String pageText = pages.get(pageURI);
				// The API key and app id set through the setters are passed to the extractor for
				// every page.
				List<NERMatch> nerMatches = this.processPage(pageURI, pageText, this.apiKey, this.appId);
				if (nerMatches != null && nerMatches.size() > 0) {
					try {
						this.createRDF(nerMatches);
					}
					catch (Exception e) {
						System.err.println("Unable to create RDF from output.");
						System.exit(-1);	
					}
				}
				else System.err.println("No entities extracted.");
			}
			try {
				// The export runs once, after all pages, so the file holds the matches of every
				// processed page.
				this.writeOutput("n3");
			}
			catch (Exception e) {
				System.err.println("Unable to write RDF from output.");
				System.exit(-1);
			}

		}
		else {
			System.out.println("No page to process.\n");
			System.exit(0);
		}
		System.exit(0);
	}
	
	/**
	 * Returns the visible text of the fetched page, or null when the URL is null or the fetch or
	 * parse fails.
	 */
	private String getStrippedTextFromHTMLDocument(String pageUrl) {
        try {
            Document doc = this.getRemoteDocumentFromUrl(pageUrl);
            return doc.text();
        } 
        catch (Exception e) {
            return null;
        }
    }

	private Document getRemoteDocumentFromUrl(String url) throws IOException{
        if (url == null)
            return null;
        
        // Jsoup performs an HTTP GET and parses the response into a document tree.
        return Jsoup.connect(url).get();
    }
}
