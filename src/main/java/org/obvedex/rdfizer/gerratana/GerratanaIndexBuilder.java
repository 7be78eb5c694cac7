/*
 * Builds a topic index of notes: it reads topic and page lines from a text file, queries a remote
 * Sesame repository over SPARQL for the notes on those pages, and writes star-separated rows to a
 * text file. Topic lines set the current topic. Range lines look up a note on the range's last
 * page. Single pages first try a note matched exactly to that page. If none is found, they gather
 * notes on that page and its neighbours and keep those whose description contains the topic. Every
 * query helper uses the one connection opened in main. Rows are held in memory and written only
 * after the whole input is read, so a query exception leaves no output file.
 */
package org.obvedex.rdfizer.gerratana;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.obvedex.Addresses;
import org.obvedex.SesameRepositoryFactory;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.rio.RDFParseException;

/*
 * Builds an index of the Quaderni
 * with notes mapped to the index entries
 */
public class GerratanaIndexBuilder {
	
	/**
	 * Each source line is either a topic ending in ':', a page range "a-b", or a single page
	 * number; any other line, such as an empty one, is skipped.
	 */
	private static final String INPUTFILE = "files/gerratanaindex.txt";
	private static final String OUTPUTFILE = "files/gerratanaindexnotes_v4.txt";

	public static void main(String[] args) {
		
		try {
			Repository rep = SesameRepositoryFactory
					.initRemoteRepository(
							Addresses.SESAME_SERVER,
							Addresses.SESAME_REPOSITORY_NAME);
			RepositoryConnection conn = rep.getConnection();
	
			BufferedReader br = new BufferedReader(new FileReader(INPUTFILE));
			// Rows are written in the order they are added, the header row first.
			ArrayList<String> index = new ArrayList<String>();

			String line;
			String currentTopic = null;
			index.add("Voce*Pagine*Nota corretta*Contiene voce 1*Contiene voce 2*Contiene voce 3*Nota candidato 1*Nota candidato 2*Nota candidato 3");	
			
			try {
				line = br.readLine();
				while (line != null) {

					// Colons are tested before hyphens, so any line holding a ':' is a topic, and
					// every colon is stripped from it. The topic stays in effect until the next
					// topic line, and rows read before any topic line get the text "null" as their
					// topic.
					if (line.contains(":"))
						currentTopic = line.replaceAll(":", "");
					else if (line.contains("-")) {
						// Only the text after the first hyphen is used, so "12-15" looks up page
						// "15".
						String lastPageInRange = line.split("-")[1];
						String nota = getNoteFromPageRange(lastPageInRange, conn); 
						// Range rows have three fields, and a page with no note gives the text
						// "null" in the third.
						index.add(currentTopic + "*" + line + "*" + nota);
					}
					else if (line.matches("[0-9]+")) {	// single page
						String page = line;
						String nota = getNoteFromSinglePage(page, conn); 
						String candidatesString = "";
						String notesMentioningTopicString = "";
						// Candidate columns are filled only when no single note matched; otherwise
						// the row ends with the note followed by an empty field.
						if (nota == null) {	//get candidate notes								
							HashSet<String> candidates = getCandidateNotesFromSinglePage(page, conn);
							for (String candidate: candidates)
								candidatesString += candidate + "*";
							// now search for notes really mentioning the topic in the list of candidate
							// padded to at least 3 entries
							ArrayList<String> notesMentioningTopic = getNoteContainingTopicAsString(candidates, currentTopic, conn);
							// When more than three candidates match, all of them are written,
							// which pushes the candidate columns past the header's three match
							// columns.
							while (notesMentioningTopic.size() < 3)
								notesMentioningTopic.add("null");
							for (String match: notesMentioningTopic)
								notesMentioningTopicString += match + "*";
						}
						// For example, with topic "Croce", page "45", no exact note, one matching
						// candidate X and candidates X and Y, the row is
						// "Croce*45*null*X*null*null*X*Y*". The candidate order follows HashSet
						// iteration, not page order.
						index.add(currentTopic + "*" + line + "*" + nota + "*" + notesMentioningTopicString + candidatesString);
						
					}
					line = br.readLine();
				}

				File outfile = new File(OUTPUTFILE);
				FileWriter fw = new FileWriter(outfile);
				BufferedWriter bw = new BufferedWriter(fw);
				// Each row ends with "\n" whatever the platform's line separator is.
				for (String row : index)
					bw.write(row + "\n");
				bw.close();
			} catch (QueryEvaluationException e) {
				e.printStackTrace();
			} catch (MalformedQueryException e) {
				e.printStackTrace();				
			} finally {
				// The reader, connection and repository are released here even when a query
				// exception stops the loop.
				br.close();
				conn.close();
				rep.shutDown();
			}
		}catch (RDFParseException e) {
			e.printStackTrace();
		}		
		catch (RepositoryException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Runs one query per candidate for its dc:description values and adds the candidate once for
	 * each value containing the topic as a case-sensitive substring. A note with two matching
	 * descriptions therefore appears twice. The candidate URI is placed between angle brackets as
	 * it is.
	 */
	private static ArrayList<String> getNoteContainingTopicAsString(
			HashSet<String> candidates, String currentTopic, RepositoryConnection conn) 
					throws QueryEvaluationException, RepositoryException, MalformedQueryException {		
		
		ArrayList<String> matchingNotes = new ArrayList<String>();
		
		for (String candidate: candidates) {
			String query =
					"select ?testo "
							+ "where {<" + candidate + "> <http://purl.org/dc/elements/1.1/description> ?testo.}";
			TupleQueryResult result = conn.prepareTupleQuery(QueryLanguage.SPARQL,
					query).evaluate();
			while (result.hasNext()) {
				BindingSet next = result.next();
				String testo = (((Literal)next.getBinding(
						"testo").getValue()).toString());				
				if (testo.contains(currentTopic))
					matchingNotes.add(candidate);
			}
			// Closing hands the HTTP connection back, or later queries wait for one.
			result.close();
		}
		
		return matchingNotes;
		
	}

	/**
	 * Page "45" gives a UNION over pages 44, 45 and 46, and the HashSet keeps a note only once
	 * even when it lies on several of them. The caller passes only digit strings, so parseInt
	 * fails only on numbers too large for an int.
	 */
	private static HashSet<String> getCandidateNotesFromSinglePage(String page,
			RepositoryConnection conn) throws QueryEvaluationException, RepositoryException, MalformedQueryException {
		
		HashSet<String> candidates = new HashSet<String>();
		int nextpage = Integer.parseInt(page) + 1;
		int prevpage = Integer.parseInt(page) - 1;		
		
		String query =		
				"select distinct ?nota ?testo " + 
						"where {" + 
						"{ ?nota <http://purl.org/gramscisource/ont#isInGerratanaPage> \"" + page + "\"^^xsd:int.} " +
						"UNION " +
						"{ ?nota <http://purl.org/gramscisource/ont#isInGerratanaPage> \"" + nextpage + "\"^^xsd:int.}" +
						"UNION " +
						"{ ?nota <http://purl.org/gramscisource/ont#isInGerratanaPage> \"" + prevpage + "\"^^xsd:int.}" +
						"}";
		System.out.println("Query: " + query);
		TupleQueryResult result = conn.prepareTupleQuery(QueryLanguage.SPARQL,
				query).evaluate();
		while (result.hasNext()) {
			BindingSet next = result.next();
			Resource nota = ((Resource)next.getBinding(
					"nota").getValue());
			candidates.add(nota.stringValue());
		}
		result.close();
		return candidates;
		
	}

	/**
	 * For page 45 there are three patterns: a note lying on both 45 and 46; a note ending exactly
	 * at 46 whose previous note ends exactly at 45; and a note starting exactly at 45 whose next
	 * note starts exactly at 46. Only the first returned row is used.
	 */
	private static String getNoteFromSinglePage(String page,
			RepositoryConnection conn) throws QueryEvaluationException, RepositoryException, MalformedQueryException {
	
		int nextpage = Integer.parseInt(page) + 1;
		
		
		String query =		
				"select distinct ?nota "
						+ "where {"
						+ "{ ?nota <http://purl.org/gramscisource/ont#isInGerratanaPage> \"" + page + "\"^^xsd:int. "
						+ "  ?nota <http://purl.org/gramscisource/ont#isInGerratanaPage> \"" + nextpage + "\"^^xsd:int.} "
						+ "UNION "
						+ "{ ?nota <http://purl.org/gramscisource/ont#previousNote> ?prev. "
						+ "  ?prev <http://purl.org/gramscisource/ont#endsExactlyAtGerratanaPage> \"" + page + "\"^^xsd:int. "
						+ "  ?nota <http://purl.org/gramscisource/ont#endsExactlyAtGerratanaPage> \"" + nextpage + "\"^^xsd:int.} "
						+ "UNION "
						+ "{ ?next <http://purl.org/gramscisource/ont#previousNote> ?nota. "
						+ "  ?nota <http://purl.org/gramscisource/ont#startsExactlyAtGerratanaPage> \"" + page + "\"^^xsd:int. "
						+ "  ?next <http://purl.org/gramscisource/ont#startsExactlyAtGerratanaPage> \"" + nextpage + "\"^^xsd:int.}"
						+ "}";
		System.out.println("Query: " + query);
		TupleQueryResult result = conn.prepareTupleQuery(QueryLanguage.SPARQL,
				query).evaluate();
		return firstNote(result);
	}

	/**
	 * Any note that lies on the last page of the range is accepted, and only the first row is
	 * used.
	 */
	private static String getNoteFromPageRange(String lastPageinRange, RepositoryConnection conn) 
			throws QueryEvaluationException, RepositoryException, MalformedQueryException {		
		String query =		
				"select ?nota "
						+ "where {"
						+ "?nota <http://purl.org/gramscisource/ont#isInGerratanaPage> \"" + lastPageinRange + "\"^^xsd:int. }";
		System.out.println("Query: " + query);
		TupleQueryResult result = conn.prepareTupleQuery(QueryLanguage.SPARQL,
				query).evaluate();
		return firstNote(result);
	}

	/**
	 * Returns the ?nota of the first row, or null when there is none, and closes the result.
	 */
	private static String firstNote(TupleQueryResult result) throws QueryEvaluationException {
		// The binding set is taken out before closing, so closing the result early does not lose
		// the value that is returned.
		if (result.hasNext()) {
			BindingSet next = result.next();
			result.close();
			Resource nota = ((Resource)next.getBinding(
					"nota").getValue());
			return nota.stringValue();
		} else {
			result.close();
			return null;
		}
	}

}
