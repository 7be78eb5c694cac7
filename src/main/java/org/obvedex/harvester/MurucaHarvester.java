/*
 * Crawls the digital library's note pages and turns each note into RDF statements, which go into a
 * local Sesame repository and are exported to one file. importDocuments walks notebook 10-I, then
 * 10-II with the sub-notes of note 41, then notebooks 1 to 29 other than 10, asking
 * getNoteTextAndMeta for each successive id. That method downloads the page, reads its Gerratana
 * page markers and plain text, gets the title through getNoteTitle and caches the result.
 * getRDFFromNote fills a metadata list and a full-text list, which are stored in two named graphs
 * before export.
 */
package org.obvedex.harvester;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.obvedex.Addresses;
import org.obvedex.GramsciNote;
import org.obvedex.SesameRepositoryFactory;
import org.obvedex.Utils;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.DC;
import org.openrdf.model.vocabulary.DCTERMS;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.n3.N3Writer;
import org.openrdf.rio.ntriples.NTriplesWriter;
import org.openrdf.rio.rdfxml.util.RDFXMLPrettyWriter;
import org.openrdf.rio.trig.TriGWriter;

/**
 * Generate a set of RDF triples about metadata and full-text of each note of the Gramsci's notebooks,
 * crawling the digital library note pages and reading each note title from its RDF description.
 * 
 * Notes are identified by the number of notebook and the number of note. Notebook 10 is split in
 * two groups (10-I and 10-II); notes of 10-II may carry a "%20" followed by a latin number, e.g.
 * /quaderno/10-II/nota/41%20II.
 *
 */
public class MurucaHarvester {

	
	private static final String OUTPUT_NOTES_RDF = Addresses.RDF_PATH + "GramsciProject-Note";
	/**
	 * Opened in append mode for each missing note, so entries from earlier runs are kept.
	 */
	private static final String OUTPUT_MISSING_NOTES = Addresses.LOG_PATH + "missingNotes.txt";
	/**
	 * Chooses the writer and file extension at export; "trig" gives a .trig file that keeps the
	 * two named graphs apart.
	 */
	private static final String OUTPUT_RDF_FORMAT = "trig";
	/**
	 * Limit on successful network fetches checked in getNoteTextAndMeta; passing it throws, which
	 * ends the current group.
	 */
	private static final int MAX_NOTES = Integer.MAX_VALUE;
	/**
	 * Exclusive upper bound of the notebook numbers walked in the last phase, so notebooks 1 to 29
	 * are read.
	 */
	private final int N_Q = 30;
	
	public static void main(String[] args) throws RepositoryException, RDFParseException, IOException, RDFHandlerException {
		MurucaHarvester mh = new MurucaHarvester();		
		mh.importDocuments();
	}

	/**
	 * Statements are gathered in memory across all groups, and nothing reaches the repository
	 * until every group has been walked. Each group runs the same loop: a successful fetch resets
	 * the miss count and becomes the previous note for the next id.
	 */
	public void importDocuments() throws RepositoryException, RDFParseException, IOException, RDFHandlerException {
		
		Repository rep = SesameRepositoryFactory.initLocalRepository();
		RepositoryConnection connection = rep.getConnection();
		ValueFactory vf = connection.getValueFactory(); 
		
		ArrayList<Statement> stats = new ArrayList<Statement>();
		ArrayList<Statement> fullTextStats = new ArrayList<Statement>();
		
		
		//MANAGING WITH NOTES OF NOTEBOOK 10 WHICH HAVE NOTES ID IN ROMAN NUMBERS
		//  /quaderno/10-I/ and /quaderno/10-II
		
		int nota = 1;
		Boolean stop = false;
		String previousNoteId = null;
		// Counts the misses since the last note that was read. The fifth one in a row ends the
		// group and resets the count.
		int missingnotes = 0;
		
		while (!stop) {
			
			String id = "/quaderno/10-I/nota/" + nota;
			System.out.println("Getting note: " + id + "...");
			// The library's HttpException is a subclass of IOException, so it must be caught
			// first. The non-200 answer thrown by getNoteTextAndMeta lands there and is logged as
			// a missing note.
			try {
				// previousNoteId is the id of the last note that was read.
				GramsciNote noteData = getNoteTextAndMeta(id, previousNoteId);
				getRDFFromNote(noteData, "Q 10 I", nota+"", vf, stats, fullTextStats);
				missingnotes = 0;
				previousNoteId = id;
			} catch (HttpException e) {
				FileWriter fout = new FileWriter(new File(OUTPUT_MISSING_NOTES), true);
				fout.append("\nThis note does not exist: "+id+". Group is finished?");
				fout.close();
				missingnotes++;
				if (missingnotes >= 5) { 
					missingnotes = 0;
					break;
				}
			} catch (IOException e) {
				// An I/O error skips this note and counts as a miss, so a site that can't be
				// reached ends the group.
				e.printStackTrace();
				missingnotes++;
				if (missingnotes >= 5)
					break;
			} catch (Exception e) {
				// Any other exception ends only this group. Examples are the one thrown past
				// MAX_NOTES and the out-of-range split on a page without <body>. nota is still
				// incremented, but the loop then exits.
				stop = true;
			}
			nota++;
		}
		nota = 1;
		

		// Fifteen suffixes, so note 41 is tried sixteen times: once plain and once per suffix.
		String[] latinNumbers = new String[] {"II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII", "XIII","XIV", "XV", "XVI"};
		int mod = -1;
		stop = false;
		previousNoteId = null;
		missingnotes = 0;
		while (!stop) {
			
			
			String m = "";
			if (mod != -1)
				m = "%20" + latinNumbers[mod];
			String id = "/quaderno/10-II/nota/" + nota + m;
			System.out.println("Getting note: " + id + "...");
			try {
				GramsciNote noteData = getNoteTextAndMeta(id, previousNoteId);
				// The label uses only nota, so every sub-note of 41 is labelled "Q 10 II, 41".
				getRDFFromNote(noteData, "Q 10 II", nota + "", vf, stats, fullTextStats);
				missingnotes = 0;
				previousNoteId = id;
			} catch (HttpException e) {
				FileWriter fout = new FileWriter(new File(OUTPUT_MISSING_NOTES), true);
				fout.append("\nThis note does not exist: " + id + ". Group is finished?");
				fout.close();
				// Missing sub-notes count as misses too, so five absent suffixes of note 41 in a
				// row end the 10-II group.
				missingnotes++;
				if (missingnotes >= 5) { 
					missingnotes = 0;
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				missingnotes++;
				if (missingnotes >= 5)
					break;
			} catch (Exception e) {
				stop = true;
			}
			
			// note 41 is walked through all its latin-numbered sub-notes before moving on
			if (nota != 41 || (nota == 41 && mod == latinNumbers.length - 1)) {
				// Trace: for note 41, once mod has reached 14 (XVI), nota becomes 42 and mod goes
				// back to -1. For any other note mod stays at -1.
				nota++;
				mod = -1;
			} else 
				mod++;
		}
		
		
		
		//MANAGING WITH OTHERS NOTEBOOKS
		
		for (int i = 1; i < N_Q; i++) {
			// Each notebook is a group of its own: one that ends through a non-HTTP exception
			// does not stop the later ones.
			if (i != 10) {
				// Resetting previousNoteId means the first note of each notebook is passed null as
				// its predecessor.
				nota = 0;
				stop = false;
				previousNoteId = null;
				missingnotes = 0;
				while (!stop) {
					String id = "/quaderno/" + i + "/nota/" + nota;
					System.out.println("Getting note: " + id + "...");
					try {
						GramsciNote noteData = getNoteTextAndMeta(id, previousNoteId);
						getRDFFromNote(noteData, "Q " + i, nota+"", vf, stats, fullTextStats);
						missingnotes = 0;
						previousNoteId = id;
					} catch (HttpException e) {
						FileWriter fout = new FileWriter(new File(OUTPUT_MISSING_NOTES), true);
						fout.append("\nThis note does not exist: "+id+". Group is finished?");
						fout.close();
						missingnotes++;
						if (missingnotes >= 5) { 
							missingnotes = 0;
							break;
						}
					} catch (IOException e) {
						e.printStackTrace();
						missingnotes++;
						if (missingnotes >= 5)
							break;
					} catch (Exception e) {
						stop = true;
					}
					nota++;
				}
			}
		}
		
		// The second argument is the context, so metadata and full texts go into two distinct
		// named graphs.
		connection.add(stats, vf.createURI("http://data.notebooks.example/quaderni/meta/"));
		connection.add(fullTextStats, vf.createURI("http://data.notebooks.example/quaderni/texts/"));
		
		RDFHandler writer;
		if (OUTPUT_RDF_FORMAT.equals("trig"))
			writer = new TriGWriter(new FileOutputStream(OUTPUT_NOTES_RDF + "." + "trig"));
		else if (OUTPUT_RDF_FORMAT.equals("ntriples"))
			writer = new NTriplesWriter(new FileOutputStream(OUTPUT_NOTES_RDF + "." + "nt"));
		else if (OUTPUT_RDF_FORMAT.equals("n3"))
			writer = new N3Writer(new FileOutputStream(OUTPUT_NOTES_RDF + "." + "n3"));
		else
		    writer = new RDFXMLPrettyWriter(new FileOutputStream(OUTPUT_NOTES_RDF + "." + "rdf"));
		// Exports every statement the connection holds, in all contexts, through the chosen
		// writer.
		connection.export(writer);
		connection.close();
	}

	/**
	 * Describes the note by its RDF address and links it to the page it is shown at; "Q 3" and
	 * "12" give the label "Q 3, 12". The notebook's type, page link and label are appended again
	 * for every note of that notebook, so the list holds repeats.
	 */
	private void getRDFFromNote(GramsciNote noteData, String quaderno, String nota, ValueFactory vf, ArrayList<Statement> stats, ArrayList<Statement> fullTextStats) {

		Resource dlResource = vf.createURI(noteData.getDlUrl());
		Resource rdfResource = vf.createURI(noteData.getRdfUrl());
		Resource parentRdfResource = vf.createURI(noteData.getParentRdfUrl());
		Resource parentDlResource = vf.createURI(noteData.getParentDlUrl());
		String text = noteData.getText();
		String labelNota = quaderno + ", " + nota;
		String labelQuaderno = quaderno;
		String noteTitle = noteData.getTitle();

		stats.add(vf.createStatement(rdfResource, RDFS.LABEL, vf.createLiteral(labelNota)));
		if(noteTitle!=null)
		stats.add(vf.createStatement(rdfResource, DC.TITLE, vf.createLiteral(noteTitle)));
		stats.add(vf.createStatement(rdfResource, DCTERMS.TYPE, vf.createURI("http://purl.org/notebooks/vocab/Nota")));
		stats.add(vf.createStatement(rdfResource, vf.createURI("http://www.europeana.eu/schemas/edm/isShownAt"), dlResource));
		fullTextStats.add(vf.createStatement(rdfResource, DC.DESCRIPTION, vf.createLiteral(text)));

		stats.add(vf.createStatement(rdfResource, DCTERMS.IS_PART_OF, parentRdfResource));
		stats.add(vf.createStatement(parentRdfResource, DCTERMS.TYPE, vf.createURI("http://purl.org/notebooks/vocab/Quaderno")));
		stats.add(vf.createStatement(parentRdfResource, vf.createURI("http://www.europeana.eu/schemas/edm/isShownAt"), parentDlResource));
		stats.add(vf.createStatement(parentRdfResource, RDFS.LABEL, vf.createLiteral(labelQuaderno)));

		HashSet<Integer> gerratana_pages = noteData.getGerratanaPages();
		for (Integer pageNumber : gerratana_pages)
			stats.add(vf.createStatement(rdfResource, vf.createURI("http://purl.org/notebooks/vocab/isInGerratanaPage"), vf.createLiteral(pageNumber)));

		Integer ends = noteData.getEndsInCorrespondenceOfGerratanaPage();
		if (ends != null)
			stats.add(vf.createStatement(rdfResource, vf.createURI("http://purl.org/notebooks/vocab/endsExactlyAtGerratanaPage"), vf.createLiteral(ends)));

		Integer starts = noteData.getStartsInCorrespondenceOfGerratanaPage();
		if (starts != null)
			stats.add(vf.createStatement(rdfResource, vf.createURI("http://purl.org/notebooks/vocab/startsExactlyAtGerratanaPage"), vf.createLiteral(starts)));

		String previous = noteData.getPreviousNoteUrl();
		if(previous != null)
			stats.add(vf.createStatement(rdfResource,vf.createURI("http://www.europeana.eu/schemas/edm/isNextInSequence"),vf.createURI(previous)));
		
	}

	/**
	 * Returns the note's title from its RDF description. It returns null when there is no title or
	 * when a repository, parse or query error was printed. I/O errors while loading the RDF are
	 * not caught here and reach the caller.
	 */
	private String getNoteTitle(String url) throws HttpException, IOException {
			String title = null;
			String urlToRDF = url.replaceAll("http://dl.", "http://preproduction.") + ".rdf";
			try {
			
			Repository temp = SesameRepositoryFactory.initLocalRepository();
			RepositoryConnection conn = temp.getConnection();
			conn.add(new URL(urlToRDF), "", RDFFormat.RDFXML);
			
			String query = "select ?title where {?x <http://purl.org/dc/elements/1.1/title> ?title.}";
			TupleQueryResult res = conn.prepareTupleQuery(QueryLanguage.SPARQL, query).evaluate();
			while (res.hasNext()) {
				BindingSet t = res.next();
				title = t.getBinding("title").getValue().stringValue();
			}
			conn.close();
			temp.shutDown();
			} catch (RepositoryException e) {
				e.printStackTrace();
			} catch (RDFParseException e) {
				e.printStackTrace();
			} catch (QueryEvaluationException e) {
				e.printStackTrace();
			} catch (MalformedQueryException e) {
				e.printStackTrace();
			}
		return title;	
	}

	
	/**
	 * Keyed by note id. Only notes that answered 200 are stored, so a missing id is fetched again
	 * if it is asked for again.
	 */
	private HashMap<String, GramsciNote> notesTextsCache = new HashMap<String, GramsciNote>();
	private int counter = 0;
	
	
	/**
	 * A 200 page yields the note's text, Gerratana pages, start and end markers and title. Any
	 * other status throws an HttpException carrying the code, which the caller treats as a missing
	 * note.
	 */
	public GramsciNote getNoteTextAndMeta(String id, String previousNoteId) throws Exception {
		
		if (notesTextsCache.containsKey(id)) {
			System.out.println("*******************ALREADY PRESENT, GETTING CACHED TEXT....***************");
			return notesTextsCache.get(id);
		}
		
		String url = Addresses.GramsciDLURL + id + ".html";
		
		String text = "";
		
		HttpClient client = new HttpClient();
		GetMethod get = new GetMethod(url);
		client.executeMethod(get);
		
		System.out.println("STATUS: " + get.getStatusCode());

		if (get.getStatusCode() == 200) {

			String html = get.getResponseBodyAsString();
			get.releaseConnection();

			// Collects every page number marked in the page. [0-9]* also matches an empty n, which
			// Integer.parseInt rejects with NumberFormatException, and the caller then ends the
			// group.
			Pattern pattern = Pattern.compile("<milestone unit=\"gerratana_page\" n=\"([0-9]*)\"");
			Matcher matcher = pattern.matcher(html);
			HashSet<Integer> gerratana_pages = new HashSet<Integer>();
			while (matcher.find()) {

				System.out.println("Gerratana page:\n" + matcher.group(1));
				gerratana_pages.add(Integer.parseInt(matcher.group(1)));
			}
			
			// A marker followed at once by the close of the last paragraph and of the text means
			// the note ends exactly at that page; of several matches the last is kept.
			pattern = Pattern.compile("<milestone unit=\"gerratana_page\" n=\"([0-9]*)\"/></p></text>");
			matcher = pattern.matcher(html);
			Integer endsExactlyAt = null;
			while (matcher.find()) {
				
				System.out.println("Ends at:\n" + matcher.group(1));
				endsExactlyAt = Integer.parseInt(matcher.group(1));
			}
			
			// A marker at the very start of the text, optionally after § and one space, means the
			// note starts exactly at that page; the last match is kept.
			pattern = Pattern.compile("<text><p>[§]?[ ]?<milestone unit=\"gerratana_page\" n=\"([0-9]*)\"/>");
			matcher = pattern.matcher(html);
			Integer startsExactlyAt = null;
			while (matcher.find()) {
				
				System.out.println("Starts at:\n" + matcher.group(1));
				startsExactlyAt = Integer.parseInt(matcher.group(1));
			}
			
			// Keeps what lies between the first <body> and the next <script>. With no <script> the
			// whole remainder is kept; with no <body>, index 1 is out of range.
			html = html.split("<body>")[1].split("<script>")[0];
			
			// Runs of spaces become one space, and " § " between words becomes a space.
			text = Utils.stripHTMLTags(html).replaceAll("\n", " ").replaceAll(" {2,}", " ").replaceAll(" § ", " ");
			
			String title = getNoteTitle(Addresses.GramsciDLURL + id);
			GramsciNote result = new GramsciNote(id, title, text, startsExactlyAt, endsExactlyAt, gerratana_pages, previousNoteId);
			
			// The note is cached before the limit check. When counter passes MAX_NOTES, the note
			// just fetched is stored, but the caller gets the exception instead.
			notesTextsCache.put(id, result);
			counter++;
			if (counter > MAX_NOTES)
				throw new Exception("Max number of notes reached");
			
			return result;
			
		} else {
				get.releaseConnection();
				throw new HttpException("URL " + id + "is not available, server responded " + get.getStatusCode());
		}
			

	}


}
