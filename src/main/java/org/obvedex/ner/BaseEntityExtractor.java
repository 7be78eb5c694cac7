package org.obvedex.ner;

import com.textrazor.TextRazor;
import com.textrazor.annotations.AnalyzedText;
import com.textrazor.annotations.Entity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.obvedex.Addresses;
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
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.n3.N3Writer;
import org.openrdf.rio.rdfxml.util.RDFXMLPrettyWriter;
import org.openrdf.rio.turtle.TurtleWriter;
import org.openrdf.sail.memory.model.MemValueFactory;

/**
 * Holds the settings of one extraction run. Pages come from a single URL, a single triplestore
 * note or all notes. Annotations go into the local repository and are then written to outputFile.
 * Most setters end the JVM on bad input, so callers get no exception back.
 */
public class BaseEntityExtractor { 
	public enum Extractor {DATATXT, TEXTRAZOR};
	public static final String OUTPUT_DIR_NAME = "outputdata";
	public static final String OUTPUT_FILE_NAME = "out.rdf";
	
	private URL pageURL = null;
	private URI pageURI = null;
	private Extractor eExtractor = Extractor.DATATXT;
	/**
	 * The default cap of 3000 is used both as the query LIMIT and as the per-run page count.
	 */
	private int maxPagesToProcess = 3000;
	private String apiKey = null;
	private String appId = null;
	private String outputDir = null;
	private String outputFile = null;
	
	/**
	 * getPageUrlToProcess()
	 * @return the page URL that must be processed
	 */
	public URL getPageURLToProcess ()
	{
		return pageURL;
	}
	
	/**
	 * getPageUrlToProcessAsString()
	 * @return the page URL that must be processed as String
	 */
	public String getPageURLToProcessAsString ()
	{
		// Valid only after processPage has set the URL; before that, pageURL is null.
		return pageURL.toString();
	}
	
	/**
	 * getPageUriToProcess()
	 * @return the page URI that must be processed
	 */
	public URI getPageURIToProcess ()
	{
		return pageURI;
	}
	
	/**
	 * getPageUriToProcessAsString()
	 * @return the page URI that must be processed as String
	 */
	public String getPageURIToProcessAsString ()
	{
		// Valid only after processTripleStorePage has set the URI; before that, pageURI is null.
		return pageURI.toString();
	}
	
	/**
	 * set the output directory for rdf annotation file
	 * @param outputDir path
	 */
	public void setOutputFile(String outputDir) {
		try {
			File outDir = new File(outputDir);
			if ( (!outDir.exists()) || (!outDir.isDirectory()) )
				throw new Exception();
	
			outputFile = Utils.pathJoin(outputDir, OUTPUT_FILE_NAME);
			this.outputDir = outputDir;
		}
		catch (Exception e)
		{
			System.err.println("The specified output directory (" + outputDir + ") does not exist or it is not valid.");
			System.exit(-1);
		}
	}
	
	public String getOutputDir()
	{
		return outputDir;
	}
	
	/**
	 * get the output file name for RDF annotation
	 * @return the output file
	 */
	public String getOutputFile() {
		return outputFile;
	}
	
	/**
	 * sets the AppID as needed by DataTXT
	 * @param appid the AppID provided by Dandelion
	 */
	public void setAppID(String appid) {
		// A null argument is ignored and the previous value, initially null, is kept.
		if (appid != null) {
			appId = appid;
		}
	}
	
	public String getAppID ()
	{
		return appId;
	}
	
	/**
	 * processPage() function: extract RDF annotations of a single page
	 * @param pageURL : the URL of the page to be processed
	 */
	public void processPage (String pageURL) {
		// Any exception here, including the MalformedURLException from setURLOfPageToProcess, ends
		// the process with -1.
		try {
			setURLOfPageToProcess(pageURL);		
			
			String pageText = getStrippedTextFromHTMLDocument(pageURL);
			if (pageText == null) {
				System.err.println("Unable to get the content of the specified page.");
				System.exit(-1);
			}
			HashMap<String,String> pages = new HashMap<String,String>();
			// The raw URL string is the map key, and it becomes the document URI of every
			// annotation.
			pages.put(pageURL, pageText);
			selectExtractorAndExtract(pages);
		} catch (Exception e) {
			System.err.println("The specified page URL is not valid.");
			System.exit(-1);
		}
	}
	
	/**
	 * processTripleStorePage() function: extract RDF annotations of a single page (specified by its URI from the triplestore)
	 * @param URI : the URI of the page to be processed
	 */
	@SuppressWarnings("deprecation")
	public void processTripleStorePage(String URI) {
		// The ?page variable is bound to this URI and the query has LIMIT 1, so at most one
		// description is read. A note that lacks a description or the Nota type leaves the map
		// empty, which ends the process with status 0.
		setURIOfPageToProcess(URI);
		HashMap<String,String> pages = new HashMap<String,String>(); 
		String getSpecifiedPage = "select distinct ?text where { ?page" +
				" <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <" + "http://purl.org/notesproject/vocab/" + "Nota" + ">. " +
						"?page <http://purl.org/dc/elements/1.1/description> ?text } " +
								"LIMIT 1";
		try {
			// Repository and query errors are only printed, and no output file is written then.
			RepositoryConnection conn = SesameRepositoryFactory.initRemoteRepository(Addresses.SESAME_SERVER, Addresses.SESAME_REPOSITORY_NAME).getConnection();
			TupleQuery tq = conn.prepareTupleQuery(QueryLanguage.SPARQL, getSpecifiedPage);
			tq.setBinding("page", this.pageURI);
			TupleQueryResult res = tq.evaluate();
			while (res.hasNext()) {
				BindingSet set = res.next();
				String text = set.getBinding("text").getValue().stringValue();
				pages.put(URI, text);				
			}
			res.close();
			conn.close();
			selectExtractorAndExtract(pages);
		}
		catch (RepositoryException e) {
			e.printStackTrace();
		} catch (RDFParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MalformedQueryException e) {
			e.printStackTrace();
		} catch (QueryEvaluationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * processAllPages() function: extract RDF annotations for all notes stored in the triplestore
	 */
	public void processAllPages ()
	{
		HashMap<String, String> pages = null;
		try {
			// Any error reading the triplestore ends the process with -1.
			pages = getAllPages(this.maxPagesToProcess);
		} catch (Exception e) {
			System.err.println("Problem getting pages from triplestore.");
			System.err.println(e.toString());
			System.exit(-1);
		}
		selectExtractorAndExtract(pages);
	}
	
	/**
	 * getMaxNumbersOfPagesToProcess(): the function returns the max. number of pages that will be analyzed.
	 * @return
	 */
	public int getMaxNumbersOfPagesToProcess ()
	{
		return maxPagesToProcess;
	}
	
	/**
	 * getAPIKey: get the API Key as set in the command line
	 * @return
	 */
	public String getAPIKey ()
	{
		return apiKey;
	}
	
	/**
	 * setMaxNumbersOfPages (): set the maximum number of pages that must be analyzed at once
	 * @param maxPages : maximum number of pages (represented with a String)
	 */
	public void setMaxNumbersOfPages (String maxPages)
	{
		try {
			// Input that is not an integer ends the process with -1. The value also becomes the
			// SPARQL LIMIT in processAllPages.
			maxPagesToProcess = Integer.parseInt(maxPages);
		} catch (Exception e) {
			System.err.println("The specified number of pages to process is not valid.");
			System.exit(-1);
		}
	}
	
	/**
	 * setEntityExtractor(): set the entity extractor
	 * @param extractor : an enum with the predefined entity extractor (see Extractor type)
	 */
	public void setEntityExtractor (Extractor extractor)
	{
		this.eExtractor = extractor;
	}
	
	/**
	 * setAPIKey () : set the personal API Key for the external entity extractor 
	 * @param apiKey
	 */
	public void setAPIKey (String apiKey)
	{
		// A null or empty key ends the process with -1.
		if ( (apiKey != null) && (apiKey.length()>0) )
			this.apiKey = apiKey;
		else {
			System.err.println("The specified API Key seems not to be valid.");
			System.exit(-1);
		}
	}

	/**
	 * selectExtractorAndExtract(): private method that process the group of pages exporting the RDF annotations to file
	 * @param pages
	 */
	private void selectExtractorAndExtract (HashMap<String, String> pages)
	{
		// An empty map counts as normal completion: the process ends with status 0 and no output
		// file is written.
		if (pages.size() > 0)
		{
			if (this.eExtractor == Extractor.DATATXT) {
				processPagesWithDataTXT(pages);
			}
			else if (this.eExtractor == Extractor.TEXTRAZOR) {
				// A repository error in the TextRazor path is only printed.
				try {
					processPagesWithTextRazor(pages);
				} catch (RepositoryException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			System.out.println("No pages to process.");			
			System.exit(0);
		}
	}
	
	/**
	 * setURLOfPageToProcess: set the URL of the single page that must be processed
	 * @param pageurl
	 * @throws MalformedURLException
	 */
	private void setURLOfPageToProcess(String pageurl) throws MalformedURLException {
		this.pageURL = new URL (pageurl);
	}
	
	/**
	 * setURIOfPageToProcess: set the URI of the single page stored in the triplestore that must be processed
	 * @param pageURI
	 */
	private void setURIOfPageToProcess(String pageURI) {
        // A separate MemValueFactory is used only to build the URI value bound into the query.
        ValueFactory valueFactory = new MemValueFactory();
        this.pageURI = valueFactory.createURI(pageURI);
	}
	
	/**
	 * getAllPages(): private method that get all pages of the triplestore
	 * @return a map from page URLs to page texts
	 * @throws Exception 
	 */
	@SuppressWarnings("deprecation")
	protected HashMap<String, String> getAllPages(int limit) throws Exception
	{
		HashMap<String,String> pages = new HashMap<String, String>();
		// Only subjects typed Nota that have both a dc:description and an rdfs:label are returned.
		// Ordering by label before LIMIT fixes which notes fall inside the cap. Rows are distinct
		// per (url, text), so a note with several descriptions yields several rows, and the map
		// keeps only the last one read for that URL.
		String getAllNotes = "select distinct ?url ?text where { " +
									"?url <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <" + "http://purl.org/notesproject/vocab/" + "Nota" + ">. " +
									"?url <http://purl.org/dc/elements/1.1/description> ?text. " +
									"?url rdfs:label ?label" +
									"} ORDER BY ?label LIMIT " + limit;
		RepositoryConnection conn = SesameRepositoryFactory.initRemoteRepository(Addresses.SESAME_SERVER, Addresses.SESAME_REPOSITORY_NAME).getConnection();
		TupleQuery tq = conn.prepareTupleQuery(QueryLanguage.SPARQL, getAllNotes);
		TupleQueryResult res = tq.evaluate();
		while (res.hasNext()) {
			BindingSet set = res.next();
			String page = set.getBinding("url").getValue().stringValue();
			String text = set.getBinding("text").getValue().stringValue();
			pages.put(page, text);
		}
		res.close();
		conn.close();
		return pages;
	}

    /**
     * processPagesWithDataTXT(): the pages are extracted using DataTXT
     * @param pages a list of strings (the pages as text) to process
     */
    private void processPagesWithDataTXT (HashMap<String, String> pages)
    {
    	// All pages share this single connection, which is closed in writeRDFOutput after a
    	// successful export.
    	RepositoryConnection connection = getLocalRepositoryConnection();
    	int counter = 0;

    	for (String page:pages.keySet()) {
    		String text = pages.get(page);
    		try {
				Utils.writeToLog("Sending " + page + " Text to dataTXT:\n" + text);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
    		HttpClient client = new HttpClient();
    		PostMethod post = new PostMethod(Addresses.DATATXT_URL);
    		post.addParameter("min_confidence", "0.8");
    		post.addParameter("include_abstract", "True");
    		// The text is sent after Utils.replaceAccentedChars, so the start and end offsets in
    		// the response refer to that converted text.
    		post.addParameter("text", Utils.replaceAccentedChars(text));
    		post.addParameter("include_types", "True");
    		post.addParameter("include_lod", "True");
    		post.addParameter("include_categories", "True");
    		post.addParameter("include_image", "True");
    		post.addParameter("lang", "it");
    		post.addParameter("$app_id", this.appId);
    		post.addParameter("$app_key", this.apiKey);
    		try {
    			// The key is masked in the log, while the text is logged as is.
    			Utils.writeToLog("\n" + Addresses.DATATXT_URL + "?$app_key=***" + "&$app_id=" + this.appId + "&text=" + text + "&min_confidence=0.4&lang=it\n");
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		// A failed request is only printed and the loop moves on. If no body can be read, json
    		// stays null and the page adds no annotations.
    		try {
    			client.executeMethod(post);
    		} catch (HttpException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		String json = null;
    		try {
    			json = post.getResponseBodyAsString();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		post.releaseConnection();
    		if (json != null) {
    			try {
    				extractRDFFromResponse (connection, page, json, text);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		if (counter++ > maxPagesToProcess)
    			break;
    	}
    	writeRDFOutput(connection, "n3");
	}

    /**
     * processPagesWithTextRazor(): the pages are processed by TextRazor
     * @param pages a list of strings (the pages as text) to process
     * @throws RepositoryException 
     */
    private void processPagesWithTextRazor (HashMap<String, String> pages) throws RepositoryException
    {
    	RepositoryConnection connection = getLocalRepositoryConnection();
    	
    	// init TextRazor api
    	TextRazor textRazorClient = new TextRazor(this.apiKey);
		textRazorClient.addExtractor("entities");
		textRazorClient.setSecureTextrazorEndpoint(Addresses.TEXTRAZOR_ENDPOINT);
    	
    	
    	int counter = 0;
    	
    	// make a hashmap of the entities
    	HashMap<String, List<Entity>> entities = new HashMap<String, List<Entity>>();
    	
    	for (String page : pages.keySet())
    	{
    		// The cap is checked before each request, and pages whose request failed or returned
    		// null still count toward it.
    		if (counter >= this.maxPagesToProcess)
    			break;
    		
    		String pageBody = pages.get(page);
    		
    		AnalyzedText response = null;
    		
    		try {
    			response = textRazorClient.analyze(pageBody);
    		} catch (Exception e) {
    			System.err.println("Unable to get a response from TextRazor for page: " + page);
    			counter++;
    			continue;
    		}
    		if (response == null) {
    			System.err.println("Response from TextRazor is null");
    			counter++;
    			continue;
    		}

    		// Pages with no entities are not put in the map, so they add no statements.
    		List<Entity> extractedEntities = response.getResponse().getEntities();
    		if ( (extractedEntities != null) && (extractedEntities.size()>0) )
    		{
    			entities.put(page, extractedEntities);
    			for (Entity entity : extractedEntities)
    			{
    				System.out.println("Matched Entity: " + entity.getEntityId() + "  ~  Entity Wiki: " + entity.getWikiLink());
    			}
    		}
    		
    		counter++;
    	}
    	
    	// Annotations are written only after every page has been analyzed, and the repository is
    	// exported once at the end.
    	extractRDFFromTextRazorResponse(connection, entities);

    	writeRDFOutput(connection, "n3");
	}
    
    /**
     * getLocalRepositoryConnection : get a connection to the repository specified in the config file
     * @return
     */
    private RepositoryConnection getLocalRepositoryConnection ()
    {
    	RepositoryConnection connection = null;
		try {
			// The local repository comes from configuration. Failure to connect ends the process
			// with -1.
			connection = SesameRepositoryFactory.initLocalRepository().getConnection();
		} catch (Exception e) {
			System.err.println("Unable to connect to make a connection to the triplestore.");
			System.err.println(e.toString());
			System.exit(-1);
		}
		return connection;
    }
    
    /**
     * getDBpediaUrlFromLocalName: returns the complete DBpedia URI from a name
     * @param name the name from which to create the uri
     * @return
     */
	private String getDBpediaUrlFromLocalName (String name)
	{
        String dbpediaPrefix = "http://it.dbpedia.org/resource/";
        return dbpediaPrefix + name.replaceAll(" ", "_");
	}
    
    /**
     * Writes one annotation per entity. The page key is the document URI, and both confidence and
     * relevance are kept.
     */
    private void extractRDFFromTextRazorResponse (RepositoryConnection connection, HashMap<String, List<Entity>> entityList) throws RepositoryException
    {
		for (String key : entityList.keySet()) {
			List<Entity> ents = entityList.get(key);
			for (Entity ent : ents) {
				double confidence = ent.getConfidenceScore();
				double relevance = ent.getRelevanceScore();
				
				int end = ent.getEndingPos();
				int start = ent.getStartingPos();
				String dbpediaId;
				
				List<String> types = new ArrayList<String>(); 
				if(ent.getDBPediaTypes() != null) {
					for(String type : ent.getDBPediaTypes())
						types.add(getDBpediaUrlFromLocalName(type));
				}
			
				String freebaseId = ent.getFreebaseId();
				String entityUrl;
				// With a Freebase id present, the entity id is taken as an Italian DBpedia local
				// name. Otherwise a project-local URI is built with the id URL-encoded, e.g. "Foo
				// Bar" becomes ".../ner/entity/Foo+Bar".
				if (freebaseId != null) {
					dbpediaId = ent.getEntityId();
					entityUrl = getDBpediaUrlFromLocalName(dbpediaId);
				}
				else {
					dbpediaId = ent.getEntityId();
					try {
						entityUrl = "http://purl.org/notesproject/vocab/ner/" + "entity/" + URLEncoder.encode(dbpediaId, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						continue;
					}
				}
				
				String occurrence = ent.getMatchedText(); 
				
				// The link is used as it is: percent-encoded whole, it would be no absolute URI.
				String wikipediaUrl = ent.getWikiLink();
				System.out.println(wikipediaUrl);
				
				ArrayList<String> altUrls = new ArrayList<String>();
				
				
	    		if (wikipediaUrl != null && !wikipediaUrl.equals("")) {
	    			altUrls.add(wikipediaUrl);
	    		}
				
				// TextRazor annotations get no rdfs:comment, since description is null, and no
				// dc:type, since the category list is empty.
				writeRDFAnnotation(key, dbpediaId, occurrence, null, start, end, types, new ArrayList<String>(), entityUrl, altUrls, connection, confidence, relevance);
				
			}
		}
    }
    
    /**
     * getDataTXTRelatedness : get the relatedness between two dbpedia uris
     * @param topic1
     * @param topic2
     * @return
     */
    double getDataTXTRelatedness (String topic1, String topic2)
    {
		HttpClient client = new HttpClient();
		PostMethod post = new PostMethod("http://dev-datatxt.spaziodati.eu:9996/relatedness"); 
		post.addParameter("lang", "it");
		try {
			post.addParameter("topic1", topic1);
			post.addParameter("topic2", topic2);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		try {
			client.executeMethod(post);
			String json = post.getResponseBodyAsString();
			System.out.println(json);
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return 0.0;
    }
    
	/**
	 * extractRDFFromResponse : this functions processes the JSON output from Dandelion and extracts the RDF entity annotations
	 * @param connection
	 * @param pageUrl
	 * @param json
	 * @param text
	 * @throws RepositoryException
	 * @throws UnsupportedEncodingException
	 */
	private void extractRDFFromResponse (RepositoryConnection connection, String pageUrl, String json, String text) throws RepositoryException, UnsupportedEncodingException {
	
		// Only a JSONArray under "annotations" is processed; any other shape yields no statements
		// for the page.
		JSONObject jsonObject = JSONObject.fromObject(json);
		
		Object annotationsValue = jsonObject.get("annotations");
		
		if (annotationsValue instanceof JSONArray) {
			
    		JSONArray annotations = (JSONArray) annotationsValue;
    		
    		ArrayList<String> metadata = new ArrayList<String>();

        	for (int i = 0; i < annotations.size (); i++) { 
        		
        		JSONObject annotation = (JSONObject) annotations.get(i);
    			
        		String wikipediaUrl = annotation.getString("uri");
    			// URIs are percent-decoded before they are used as RDF resources.
    			wikipediaUrl = URLDecoder.decode(wikipediaUrl, "UTF-8");
    			String label = annotation.getString("label");
    			String spot = annotation.getString("spot");
    			String description = annotation.getString("abstract");
    			JSONArray categories = (JSONArray)annotation.get("categories");
    			// Offsets come back as strings and are parsed here. A non-integer value throws out
    			// of the loop, and processPagesWithDataTXT only prints it, so the rest of that
    			// page's annotations are lost. The ones already written for earlier entries of the
    			// page stay in the repository.
    			int start = Integer.parseInt(annotation.getString("start"));
    			int end = Integer.parseInt(annotation.getString("end"));
    			JSONArray types = (JSONArray)annotation.get("types");
    			JSONObject lod = (JSONObject)annotation.get("lod");
    			String lodDbpediaUri = (String) lod.get("dbpedia");
    			lodDbpediaUri = URLDecoder.decode(lodDbpediaUri, "UTF-8");
    			String lodWikipediaUri = (String) lod.get("wikipedia");
    			getDataTXTRelatedness(
						"http://it.wikipedia.org/wiki/Antonio_Gramsci", lodWikipediaUri);
    			lodWikipediaUri = URLDecoder.decode(lodWikipediaUri, "UTF-8");
    			
    			double confidence = Double.parseDouble(annotation.getString("confidence"));
    			
    			String snippet = "";
    			int charsPadding = 150; // number of chars to print before and after 
    			String pre = "";
    			String post = "";
    			// start and end stay as DataTXT gave them, since the selector records them.
    			if (start >= charsPadding) {
    				pre = "...";
    			}
    			
    			if ( (text.length() - end)>= charsPadding ) {
    				post = "...";
    			}

    			snippet = "undefined";
    			ArrayList<String> altUrls = new ArrayList<String>();
    			
            	// The Wikipedia URI is the only alternative; the DBpedia URI becomes the primary
            	// entity.
            	altUrls.add(lodWikipediaUri);
    			    			
    			// write RDF annotation
    			writeRDFAnnotation(pageUrl, label, spot, description, start, end, types, categories, lodDbpediaUri, altUrls, connection, confidence, 0);
        	}
        }
	}
	
	/**
	 * Writes the repository content to outputFile. "rdf/xml" and "turtle" match ignoring case,
	 * while "n3" must match exactly. Any other value throws and is only printed, so no file is
	 * written. Export writes every statement the connection sees, not only those added in this
	 * run.
	 */
	private void writeRDFOutput (RepositoryConnection connection, String format)
	{
    	try {
   			RDFHandler writer;
   			if (format.equalsIgnoreCase("rdf/xml"))
   				writer = new RDFXMLPrettyWriter(new FileOutputStream(outputFile));
   			else if (format.equalsIgnoreCase("turtle"))
   				writer = new TurtleWriter(new FileOutputStream(outputFile));
   			else if (format.equals("n3"))
   				writer = new N3Writer(new FileOutputStream(outputFile));
   			else
				throw new Exception("ObveDex: rdf format non supported: " + format + "\nSupported formats are: rdf/xml, turtle");
    		connection.export(writer);
    		connection.close();
    		connection = null;
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		connection = null;
    	}
	}
	
	/**
	 * writeRDFAnnotation : for the specified document and entity, this function outputs the RDF annotations
	 * @param docUri document URI
	 * @param entityLabel the label of the matched entity
	 * @param matchedText the literal pieces of text that matched the entity
	 * @param description description of the entity (previously extracted)
	 * @param start start position
	 * @param end end position
	 * @param types (dbpedia ?) types
	 * @param categories categories to which the entity belongs
	 * @param primaryentityUrl primary URI of the entity
	 * @param entityAlternativeUrls alternative URI for the entity
	 * @param connection the repositorry to which to write the annotations
	 * @param confidence confidence of the entity extractor
	 * @param relevance relevance of the entity extractor
	 * @throws RepositoryException 
	 */
	private void writeRDFAnnotation(String docUri, String entityLabel, String matchedText, String description, int start, int end,
			Iterable<String> types, Iterable<String> categories, String primaryentityUrl,
			Iterable<String> entityAlternativeUrls, RepositoryConnection connection, double confidence, double relevance) throws RepositoryException {
		
		ArrayList<Statement> stats = new ArrayList<Statement>();
		
		// Namespaces are set again on every call, and setting a prefix again replaces its earlier
		// binding.
		connection.setNamespace(RDF.PREFIX, RDF.NAMESPACE);
		connection.setNamespace(RDFS.PREFIX, RDFS.NAMESPACE);
		connection.setNamespace("cito", "http://purl.org/spar/cito/");
		connection.setNamespace("gramsci", "http://purl.org/notesproject/vocab/");
		connection.setNamespace("cito", "http://purl.org/spar/cito/");
		connection.setNamespace("gs", "http://notessource.example/");
		connection.setNamespace("dbpedia", "http://it.dbpedia.org/resource/");
			
		ValueFactory vf = connection.getValueFactory();
		Resource page = vf.createURI(docUri);
		// The quotation node URI is built from the document URI and the span, e.g.
		// ".../page/quote/10/25", so two entities matched on the same span of the same page share
		// one node and collect both labels, confidences and relevances.
		Resource quotationNode = vf.createURI(docUri+"/quote/"+start+"/"+end); 
		stats.add(vf.createStatement(quotationNode, DCTERMS.IS_PART_OF, page));
		stats.add(vf.createStatement(quotationNode, RDFS.LABEL, vf.createLiteral(matchedText)));
		stats.add(vf.createStatement(quotationNode, RDF.TYPE, vf.createURI("http://purl.org/notesproject/vocab/" + "Quotation")));
		stats.add(vf.createStatement(quotationNode, vf.createURI("http://purl.org/notesproject/vocab/" + "ner/confidence"), vf.createLiteral(confidence)));
		stats.add(vf.createStatement(quotationNode, vf.createURI("http://purl.org/notesproject/vocab/" + "ner/relevance"), vf.createLiteral(relevance)));

		Resource primaryEntity = vf.createURI(primaryentityUrl);
		// This statement and the skos:exactMatch ones below go into the repository at once, while
		// the rest are collected in stats and added together at the end. If anything throws in
		// between, only these directly added statements remain.
		connection.add(vf.createStatement(quotationNode, vf.createURI("http://purl.org/spar/cito/discusses"), primaryEntity));
		stats.add(vf.createStatement(primaryEntity, RDFS.LABEL, vf.createLiteral(entityLabel)));
		if (description != null && !description.equals(""))
			stats.add(vf.createStatement(primaryEntity, RDFS.COMMENT, vf.createLiteral(description)));
		// multiple skos:exactMatch statements link together the alternative URIS which identify the same concept
		for (String entUrl : entityAlternativeUrls) {
			Resource entUrlRes = vf.createURI(entUrl);
			connection.add(vf.createStatement(primaryEntity, SKOS.EXACT_MATCH, entUrlRes));
		}
		// The selector URI extends the quotation URI, e.g. ".../quote/10/25/textSelector", so it
		// is shared in the same cases as the quotation node.
		Resource textselector = vf.createURI(quotationNode.stringValue()+"/textSelector");
		stats.add(vf.createStatement(quotationNode, vf.createURI("http://www.w3.org/ns/oa#hasSelector"), textselector));
		stats.add(vf.createStatement(textselector, vf.createURI("http://www.w3.org/ns/oa#start"), vf.createLiteral(start)));
		stats.add(vf.createStatement(textselector, vf.createURI("http://www.w3.org/ns/oa#end"), vf.createLiteral(end)));
		stats.add(vf.createStatement(textselector, RDF.TYPE, vf.createURI("http://www.w3.org/ns/oa#TextPositionSelector")));
		// types and categories may be null, but entityAlternativeUrls is iterated without a check
		// and must not be null.
		if (types != null)	{
			for (String type:types) {
				stats.add(vf.createStatement(primaryEntity, RDF.TYPE, vf.createURI(type)));
			}
		}
		if (categories != null) {
			for (String category:categories) {
				stats.add(vf.createStatement(primaryEntity, DC.TYPE, vf.createLiteral(category)));
			}
		}
		connection.add(stats);
	}   	
    
	/**
	 * getStrippedTextFromHTMLDocument(): this function extract the clean text from the HTML page
	 * @param pageUrl the url of the HTML page to process
	 * @return the text of the page
	 */
	private String getStrippedTextFromHTMLDocument (String pageUrl)
	{
		// Any fetch or parse error returns null, and processPage then ends the process with -1.
		try {
			Document doc = getRemoteDocumentFromUrl(pageUrl);
			return doc.text(); 
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * getRemoteDocumentFromUrl() : this functions return the HTML Document from the URL, using Jsoup
	 * @param url : url of the HTML page to process
	 * @return the related Jsoup Document
	 * @throws IOException
	 */
	private Document getRemoteDocumentFromUrl(String url) throws IOException
	{
		// A null URL yields a null document; the caller's doc.text() then throws, and that turns
		// into a null return.
		if (url == null) 
			return null;

		return Jsoup.connect(url).get();
	}
    
}
