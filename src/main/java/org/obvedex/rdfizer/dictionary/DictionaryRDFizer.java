package org.obvedex.rdfizer.dictionary;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.WordUtils;
import org.obvedex.Addresses;
import org.obvedex.SesameRepositoryFactory;
import org.obvedex.Utils;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.DCTERMS;
import org.openrdf.model.vocabulary.FOAF;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.SKOS;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.rdfxml.util.RDFXMLPrettyWriter;

public class DictionaryRDFizer {
	
	
	private static final String DICTIONARY_TXT = Addresses.OUTPUT_PATH + "Dizionario/dizionario_1.3.txt";
	
	private static final String OUTPUT_DICTIONARY_RDF = "GramsciProject-Dizionario-Relazioni_1.1.rdf";
	
	private static final String FILE_DICTIONARY_RDF = Addresses.RDF_PATH + "GramsciProject-Dizionario-Gramsciano.rdf";
	
	
	private static final String WEB_PATH = Addresses.OUTPUT_PATH + "Dizionario/web/";

	private static String dictionary;
	
	private RepositoryConnection connection;
	private DictionaryEntriesFactory def;
	private boolean updateRemote = false;
	

	/**
	 * create the RDF data and the HTML files of the dictionary
	 * @param args the dictionary file path
	 * @throws IOException
	 * @throws RepositoryException
	 * @throws RDFHandlerException
	 * @throws MalformedQueryException
	 * @throws QueryEvaluationException
	 * @throws RDFParseException
	 */
	public static void main(String[] args) throws IOException, RepositoryException, RDFHandlerException, MalformedQueryException, QueryEvaluationException, RDFParseException{
		// A path argument overrides the default dictionary file.
		if(args.length > 0){
			dictionary = args[0];
		}
		else{
			dictionary = DICTIONARY_TXT;
		}

		DictionaryRDFizer rdfizer = new DictionaryRDFizer();
		Utils.clearLog();
		String dictionaryTxt = Utils.readFile(dictionary);
		
		// This builds the RDF through the remote repository and writes the HTML files.
		rdfizer.createLinkedDataDictionary(dictionaryTxt, true, false, true);
	}


	
	public void createLinkedDataDictionary(String dictionaryTxt, boolean createRDF, boolean localRepository, boolean createHMTLfiles) throws IOException, RepositoryException, RDFHandlerException, MalformedQueryException, QueryEvaluationException, RDFParseException{

		Repository rep;
		if(localRepository){
			rep = SesameRepositoryFactory.initLocalRepository(FILE_DICTIONARY_RDF, "http://purl.org/gramscisource/dictionary/entries/");
			connection = rep.getConnection();
		}
		else{
			rep = SesameRepositoryFactory.initRemoteRepository(Addresses.SESAME_SERVER, Addresses.SESAME_REPOSITORY_NAME);
			connection = rep.getConnection();
		}
		// def wraps this connection and must exist before extractEntries, which resolves every
		// title and link through it.
		def = new DictionaryEntriesFactory(connection);

		ArrayList<DictionaryEntry> entries = extractEntries(dictionaryTxt);

		if(createRDF){
			createRDF(entries, localRepository);
		}
		
		if(createHMTLfiles){
			for(DictionaryEntry entry : entries){
				HTMLFileWriter.write(WEB_PATH, entry, def);
			}
		}
	}



	/**
	 * put an ENTRY-SEPARATOR string at the end of each dictionary entry
	 * @param text the full text of the article dictionary
	 * @return the entries dictionary with an ENTRY-SEPARATOR string at the end of each one
	 */
	private String insertEntrySeparators(String text){
		// Each links row starts with "V. «" and ends at the first "»." after it. The marker goes
		// right after that "»." so every entry ends with its links row. For example, "…V. «A»,
		// «B».\nNEXT" becomes "…V. «A», «B».<ENTRY-SEPARATOR>\nNEXT". split drops the prefix, so
		// it is put back on every piece but the first.
		String[] pieces = text.split("V\\. «");
		String result = "";
		int cont = 0;
		for(String string: pieces){

			// The first piece comes before any links row and gets neither the prefix back nor a
			// marker: a "»." in it closes a quoted passage of the first entry.
			if(cont == 0){
				result += string;
			}
			else{
				result += "V. «" + string.replaceFirst("»\\.", "»\\.<ENTRY-SEPARATOR>");
			}
			cont++;

		}
		return result;
	}

	/**
	 * 
	 * @param text the full text of the dictionary
	 * @return an array of dictionary entries
	 * @throws IOException 
	 */
	public ArrayList<DictionaryEntry> extractEntries(String text) throws IOException{
		ArrayList<DictionaryEntry> dictionaryEntries = new ArrayList<DictionaryEntry>();
		text = insertEntrySeparators(text);
		String[] pieces = text.split("<ENTRY-SEPARATOR>");
		ArrayList<String> rows;
		int maxLength = 0;
		int minLength = 10000;


		for(String definition: pieces){
			String[] rawRows = definition.split("\\n");

			rows = new ArrayList<String>();
			//gestione righe composte solo da spazi
			for(String piece : rawRows){
				// Rows holding only spaces are dropped before the row layout rules count rows.
				if(!piece.replaceAll(" ", "").replaceAll("\\n", "").equals("")){
					rows.add(piece);	
				}
			}
			if(maxLength < rows.size()){
				maxLength = rows.size();
			}
			if(minLength > rows.size()){
				minLength = rows.size();
			}
			// Pieces with fewer than two non-blank rows, such as trailing text after the last
			// marker, are skipped. This keeps rows.get(1) in range on the first call.
			if(rows.size() > 1){
				ArrayList<DictionaryEntry> toadd = _createEntries(rows);
				dictionaryEntries.addAll(toadd);
			}
		}

		return dictionaryEntries;
	}



	/**
	 * create a dictionary entry from a column with a reference-only entry (synthetized by  |=> ABIETTA: v. PROSTITUTA). 
	 * @param row the row of the column
	 * @return a dictionary entry
	 * @throws IOException
	 */
	private DictionaryEntry _createReferenceOnlyEntry(String row) throws IOException{
		String[] pieces = row.split(": v. ");
		String title = pieces[0];
		String refs = pieces[1].substring(0, pieces[1].length()-1);
		String[] refsPieces = refs.split(" \\,");

		ArrayList<String> referencedEntriesUris = new ArrayList<String>();

		for(String ref : refsPieces){
			DictionaryEntry entry = def.getEntryFromOccurrence(ref);
			referencedEntriesUris.add(entry.getId());
		}

		DictionaryEntry mainEntry = def.getEntryFromOccurrence(title);

		
		if(mainEntry == null){
			return null;
		}
		
		Utils.writeToLog("FOUND: Reference only Entry: "+title); 
		mainEntry.setRelatedEntries(referencedEntriesUris);
		return mainEntry;
	}



	/**
	 *  
	 * @param rows
	 * @return true if the column starts with a "reference only entry" 
	 */
	private boolean startsWithReferenceOnlyEntry(ArrayList<String> rows) {
		// This is true when the first row has ": v. " and the second row is shorter than 200
		// chars. It needs at least two rows.
		if(rows.get(0).contains(": v. ") && rows.get(1).length() < 200 ){
			return true;
		}
		return false;
	}

	/**
	 * create a dictionary entry from a array of rows (which represents the full entry)
	 * @param rows
	 * @return a dictionary entry
	 * @throws IOException
	 */
	private ArrayList<DictionaryEntry> _createEntries(ArrayList<String> rows) throws IOException{
		ArrayList<DictionaryEntry> entries = new ArrayList<DictionaryEntry>();

		// remove(0) changes the caller's list in place. The rest is parsed again, so several
		// leading reference rows are dropped one by one, until fewer than two rows are left.
		if(startsWithReferenceOnlyEntry(rows)){
			// skip the reference-only row and parse the rest
			rows.remove(0);
			if(rows.size() > 1)
				entries = _createEntries(rows);
			
		}
		else{
			String title = rows.get(0);
			DictionaryEntry entry = def.getEntryFromOccurrence(title);

			// An unresolved title yields an empty list, so the entry is left out of the RDF and
			// HTML output.
			if(entry == null){
				System.out.println("Missing entry: "+title);
				return entries;
			}
			// The layout is row 0 for the title, second to last for the author and last for the
			// links row. For example, [TITLE, p1, p2, AUTHOR, V. «A», «B».] gives the text " p1
			// p2" with a leading space.
			String author = rows.get(rows.size()-2);
			String links = rows.get(rows.size()-1);
			String biblio ="";
			String t = "";


			/**
			 * I concatenate all rows between the first and the row containing the links/author 
			 */
			for(int i=1; i<rows.size()-2 ; i++){
				// A BIBLIOGRAFIA row is kept out of the text. If several occur, only the last is
				// held.
				if(rows.get(i).startsWith("BIBLIOGRAFIA:")){ //trasformare in regex
					biblio = rows.get(i);
				}
				else{
					t = t + " " + rows.get(i);
				}
			}

			// For example, "V. «A», «B»." becomes "A», «B" and splits into A and B. Links that do
			// not resolve are logged and left out.
			links = links.replace("V. «", "").replace("»." , "");
			String[] linkArray = links.split("», «");
			ArrayList<String> relatedEntries = new ArrayList<String>();
			for(int i =0 ;  i<linkArray.length; i++){
				DictionaryEntry refent = def.getEntryFromOccurrence(linkArray[i]);
				if(refent != null){
					relatedEntries.add(refent.getId());
				}
				else{
					Utils.writeToLog("NOT FOUND: Reference to Entry : "+linkArray[i]);
				}
			}


			HashSet<Quotation> citedResources;
			citedResources= getCitedResources(t);


			entry.setAuthor(author);
			entry.setText(t);
			entry.setRelatedEntries(relatedEntries);
			entry.setCitedResources(citedResources);
			entries.add(entry);
		}
		return entries;

	}


	/**
	 * detection of ivi citations
	 * @param quotation
	 * @param matcher
	 * @param t
	 * @param quotations
	 * @param offset
	 */
	private void findIvi(Quotation quotation, Matcher matcher,
			String t, HashSet<Quotation> quotations, int offset) {
		// Only the text up to the next "Q <digit>" is searched, so an ivi attaches to the nearest
		// citation before it.
		String textAfter = t.substring(matcher.end(), t.length());
		String pieces[] = textAfter.split("Q [0-9]");
		if(pieces.length > 1){
			textAfter = pieces[0];
		}
		Pattern pattern = Pattern.compile("ivi, [0-9]+");
		Matcher matcher2 = pattern.matcher(textAfter);
		if(matcher2.find()){
			String linkText = matcher2.group().split(",")[0];
			// matcher2 positions are relative to textAfter, and offset is where textAfter starts
			// in the entry text. For example, offset 20 and "ivi, 5" at 2..8 give 22..28, and the
			// recursive call searches from 28 on. The link text is the part before the comma,
			// "ivi".
			Quotation iviQuotation = new Quotation(matcher2.group(), linkText, quotation.getLink(), null, matcher2.start()+offset, matcher2.end()+offset);
			quotations.add(iviQuotation);
			findIvi(quotation, matcher2, textAfter, quotations, offset+matcher2.end());
		}
	}


	/**
	 * detection of ibid. citations
	 * @param quotation
	 * @param matcher
	 * @param t
	 * @param quotations
	 * @param offset
	 */
	private void findIbid(Quotation quotation, Matcher matcher,
			String t, HashSet<Quotation> quotations, int offset) {
		String textAfter = t.substring(matcher.end(), t.length());
		String pieces[] = textAfter.split("Q [0-9]");
		if(pieces.length > 1){
			textAfter = pieces[0];
		}
		Pattern pattern = Pattern.compile("ibid[.]");
		Matcher matcher2 = pattern.matcher(textAfter);
		if(matcher2.find()){
			String occurrence = matcher2.group();
			// This uses the same offset arithmetic as findIvi. The recursion picks up each
			// following "ibid." until the next "Q <digit>".
			Quotation ibidQuotation = new Quotation(matcher2.group(), occurrence, quotation.getLink(), null, matcher2.start()+offset, matcher2.end()+offset);
			quotations.add(ibidQuotation);
			findIbid(quotation, matcher2, textAfter, quotations, offset+matcher2.end());
		}
	}

	/**
	 * detection of the cited Resources (i.e. notes of the Quaderni) from a raw dictionary entry 
	 * @param t the article dictionary entry
	 * @return a HashSet of Quotation objects
	 */
	private HashSet<Quotation> getCitedResources(String t){
		// Each pattern scans the whole text on its own, so results come grouped by pattern, not in
		// text order. findQuotedTexts sorts them again by end offset.
		HashSet<Quotation> cited = new HashSet<Quotation>();

		//find citations of the format "Q 1, 12, 3"
		Pattern pattern = Pattern.compile("Q [0-9]+, [0-9]+, [0-9]+");
		// The third number stays only in the occurrence; the sigla and URL use notebook and note.
		// For example, "Q 4, 12, 3" gives .../quaderno/4/nota/12 and "Q 4, 12".
		Matcher matcher = pattern.matcher(t);
		while(matcher.find()){

			String extendedSigla = matcher.group();
			int citationStart = matcher.start();
			int citationEnd = matcher.end();
			String[] pieces = extendedSigla.split("Q ");
			pieces = pieces[1].split(", ");
			String quaderno = pieces[0];
			String nota = pieces[1];
			String resourceUrl = "http://data.notebooks.example/quaderno/"+quaderno+"/nota/"+nota;
			String sigla = "Q "+quaderno+", "+nota;
			
			Quotation quotation = new Quotation(extendedSigla, sigla, resourceUrl, null, citationStart, citationEnd);
			cited.add(quotation);
			
			HashSet<Quotation> quotations = new HashSet<Quotation>();
			
			// The ivi and ibid search starts at this citation's end, and the offsets it records
			// are absolute in t.
			findIvi(quotation, matcher, t, quotations, matcher.end());
			findIbid(quotation, matcher, t, quotations, matcher.end());

			cited.addAll(quotations);
		}


		//find citations of the format "Q 1, 12, a"
		pattern = Pattern.compile("Q [0-9]+, [0-9]+, ([a-z]|[A-Z])");
		matcher = pattern.matcher(t);
		while(matcher.find()){

			String extendedSigla = matcher.group();
			int citationStart = matcher.start();
			int citationEnd = matcher.end();
			String[] pieces = extendedSigla.split("Q ");
			pieces = pieces[1].split(", ");
			String quaderno = pieces[0];
			String nota = pieces[1];
			String resourceUrl = "http://data.notebooks.example/quaderno/"+quaderno+"/nota/"+nota;
			String sigla = "Q "+quaderno+", "+nota;
			Quotation quotation = new Quotation(sigla, sigla, resourceUrl, null, citationStart, citationEnd);
			cited.add(quotation);
			
			HashSet<Quotation> quotations = new HashSet<Quotation>();
			
			findIvi(quotation, matcher, t, quotations, matcher.end());
			findIbid(quotation, matcher, t, quotations, matcher.end());
			
			cited.addAll(quotations);
			
		}


		//find citations of format "Q 1, 12 a" or "Q 1, 12 -a"
		pattern = Pattern.compile("Q [0-9]+, [0-9]+ ([\\W]|[a-z]|[A-Z])");
		// \W also accepts a space, bracket or hyphen after the note number. The note is the token
		// before the space, so "Q 1, 12 -a" gives note 12.
		matcher = pattern.matcher(t);
		while(matcher.find()){


			String extendedSigla = matcher.group();
			int citationStart = matcher.start();
			int citationEnd = matcher.end();
			String[] pieces = extendedSigla.split("Q ");
			pieces = pieces[1].split(", ");
			String quaderno = pieces[0];
			String nota = pieces[1].split(" ")[0];
			String resourceUrl = "http://data.notebooks.example/quaderno/"+quaderno+"/nota/"+nota;
			String sigla = "Q "+quaderno+", "+nota;
			Quotation quotation = new Quotation(sigla, sigla, resourceUrl, null, citationStart, citationEnd);
			cited.add(quotation);
			HashSet<Quotation> quotations = new HashSet<Quotation>();
			
			findIvi(quotation, matcher, t, quotations, matcher.end());
			findIbid(quotation, matcher, t, quotations, matcher.end());
			
			cited.addAll(quotations);
		}


		//find citations of format "Q 1, 12;" or  "Q 1, 12);" or "Q 1, 12."    
		pattern = Pattern.compile("Q [0-9]+, [0-9]+[;|)|.]");
		// The bracket class takes one of ';', '|', ')' or '.'. Then ';', ')' and '.' are stripped
		// from the note; for example, "Q 3, 7);" matches "Q 3, 7)" and gives note 7.
		matcher = pattern.matcher(t);
		while(matcher.find()){
			String extendedSigla = matcher.group();
			int citationStart = matcher.start();
			int citationEnd = matcher.end();
			String[] pieces = extendedSigla.split("Q ");
			pieces = pieces[1].split(", ");
			String quaderno = pieces[0];
			String nota = pieces[1].split(" ")[0].replaceAll(";", "").replaceAll("[)]", "").replaceAll("[.]", "");
			String resourceUrl = "http://data.notebooks.example/quaderno/"+quaderno+"/nota/"+nota;
			String sigla = "Q "+quaderno+", "+nota;
			Quotation quotation = new Quotation(sigla, sigla, resourceUrl, null, citationStart, citationEnd);
			cited.add(quotation);
			
			HashSet<Quotation> quotations = new HashSet<Quotation>();
			
			findIvi(quotation, matcher, t, quotations, matcher.end());
			findIbid(quotation, matcher, t, quotations, matcher.end());
			
			cited.addAll(quotations);

		}

		//QUADERNO 10 CON SOTTOQUADERNI
		//citazioni del tipo 10 II, 27, 3  --> l'url cambia --> http://data.notebooks.example/quaderno/10-II/nota/27
		pattern =Pattern.compile("Q 10 I[I]*, [0-9]+, [0-9]+");
		matcher = pattern.matcher(t);
		while(matcher.find()){
			int citationStart = matcher.start();
			int citationEnd = matcher.end();
			String sottoQuaderno = "-I";
			String extendedSigla = matcher.group();
			if(extendedSigla.contains("II")){
				sottoQuaderno = "-II";
			}
			String[]pieces = matcher.group().split(", ");
			if(pieces.length > 1){
				String sigla = pieces[0] + ", " + pieces[1];
				String nota = pieces[1];
				String resourceUrl = "http://data.notebooks.example/quaderno/"+"10"+sottoQuaderno+"/nota/"+nota;
				Quotation quotation = new Quotation(extendedSigla, sigla, resourceUrl, null, citationStart, citationEnd);
				cited.add(quotation);
				
				HashSet<Quotation> quotations = new HashSet<Quotation>();
				
				findIvi(quotation, matcher, t, quotations, matcher.end());
				findIbid(quotation, matcher, t, quotations, matcher.end());
				
				cited.addAll(quotations);
				
			}
		}


		//citazioni del tipo 10 II, 27, c --> attenzione al sottoquaderno
		pattern = Pattern.compile("Q 10 I[I]*, [0-9]+, ([a-z]|[A-Z])");
		matcher = pattern.matcher(t);
		String sottoQuaderno;
		while(matcher.find()){
			int citationStart = matcher.start();
			int citationEnd = matcher.end();
			sottoQuaderno = "-I";
			String extendedSigla = matcher.group();
			if(extendedSigla.contains("II")){
				sottoQuaderno = "-II";	
			}
			String[]pieces = matcher.group().split(", ");
			if(pieces.length > 1){
				String sigla = pieces[0] + ", " + pieces[1];
				String nota = pieces[1];
				String resourceUrl = "http://data.notebooks.example/quaderno/"+"10"+sottoQuaderno+"/nota/"+nota;
				Quotation quotation = new Quotation(extendedSigla, sigla, resourceUrl, null, citationStart, citationEnd);
				cited.add(quotation);
				
				HashSet<Quotation> quotations = new HashSet<Quotation>();
				
				findIvi(quotation, matcher, t, quotations, matcher.end());
				findIbid(quotation, matcher, t, quotations, matcher.end());
				
				cited.addAll(quotations);
			}
		}


		//citazioni del tipo 10 II, 29 a  --> attenzione al sottoQUADERNO
		pattern = Pattern.compile("Q 10 I[I]*, [0-9]+ ([a-z]|[A-Z])");
		matcher = pattern.matcher(t);
		while(matcher.find()){
			int citationStart = matcher.start();
			int citationEnd = matcher.end();
			sottoQuaderno = "-I";
			String extendedSigla = matcher.group();
			if(extendedSigla.contains("II")){
				sottoQuaderno = "-II";
			}
			String[]pieces = matcher.group().split(", ");
			if(pieces.length > 1){
				String nota = pieces[1].split(" ")[0];
				String sigla = pieces[0] + ", " + nota;
				String resourceUrl = "http://data.notebooks.example/quaderno/"+"10"+sottoQuaderno+"/nota/"+nota;
				Quotation quotation = new Quotation(extendedSigla, sigla, resourceUrl, null, citationStart, citationEnd);
				cited.add(quotation);
				
				HashSet<Quotation> quotations = new HashSet<Quotation>();
				
				findIvi(quotation, matcher, t, quotations, matcher.end());
				findIbid(quotation, matcher, t, quotations, matcher.end());
				
				cited.addAll(quotations);
			}
		}


		//citazioni del tipo 10 II, 6.
		pattern = Pattern.compile("(Q 10 II), (6)[.] ");
		// Only note 6 of 10 II followed by a period and a space matches, so the -I default is
		// never kept here.
		matcher = pattern.matcher(t);
		while(matcher.find()){
			int citationStart = matcher.start();
			// end-2 drops the trailing ". " so the citation ends right after "6". The ivi and ibid
			// search still starts after the space.
			int citationEnd = matcher.end()-2;
			sottoQuaderno = "-I";
			String extendedSigla = matcher.group();
			if(extendedSigla.contains("II")){
				sottoQuaderno = "-II";
			}
			String quaderno = matcher.group(1);
			String nota = matcher.group(2);
			String sigla = quaderno+", "+nota;
			String resourceUrl = "http://data.notebooks.example/quaderno/"+"10"+sottoQuaderno+"/nota/"+nota;
			Quotation quotation = new Quotation(extendedSigla, sigla, resourceUrl, null, citationStart, citationEnd);
			cited.add(quotation);
			
			HashSet<Quotation> quotations = new HashSet<Quotation>();
			
			findIvi(quotation, matcher, t, quotations, matcher.end());
			findIbid(quotation, matcher, t, quotations, matcher.end());
			
			cited.addAll(quotations);
			
		}


		//citazioni del tipo 10 II, 57.A
		pattern = Pattern.compile("(Q 10 I[I]*, ([0-9]+\\.[A-Z]+))");
		matcher = pattern.matcher(t);
		while(matcher.find()){
			int citationStart = matcher.start();
			int citationEnd = matcher.end();
			sottoQuaderno = "-I";
			String extendedSigla = matcher.group();
			if(extendedSigla.contains("II")){
				sottoQuaderno = "-II";
			}
			String sigla = matcher.group(1);
			String nota = matcher.group(2);
			// The dot becomes an encoded space, so "57.A" gives .../nota/57%20A, while the sigla
			// keeps "Q 10 II, 57.A".
			String resourceUrl = "http://data.notebooks.example/quaderno/"+"10"+sottoQuaderno+"/nota/"+nota.replaceAll("\\.", "%20");
			Quotation quotation = new Quotation(extendedSigla, sigla, resourceUrl, null, citationStart, citationEnd);
			cited.add(quotation);
			
			HashSet<Quotation> quotations = new HashSet<Quotation>();
			
			findIvi(quotation, matcher, t, quotations, matcher.end());
			findIbid(quotation, matcher, t, quotations, matcher.end());
			
			cited.addAll(quotations);
			
		}

		findQuotedTexts(cited, t);
		
		return cited;
	}

	/**
	 * search for quoted texts in a dictionary entry
	 * @param cited
	 * @param text
	 */
	private void findQuotedTexts(HashSet<Quotation> cited, String text) {
		// sort Quotation citations by the end offset of the citation
		TreeSet<Quotation> orderedCitations = new TreeSet<Quotation>(new Comparator<Quotation>() {
			@Override
			public int compare(Quotation o1, Quotation o2) {
				if(o1.getCitationEnd() == o2.getCitationEnd()){
					return 0;
				}
				else if(o1.getCitationEnd() > o2.getCitationEnd()){
					return 1;
				}
				else {
					return -1;
				}
			}
		});
		// The comparator looks only at citationEnd, so citations ending at the same offset count
		// as one here. Only the first of them that the HashSet yields is kept, and only that one
		// gets its quoted texts set below.
		orderedCitations.addAll(cited);
		String textBeforeCitation="";

		// for each quotation tries to find quotes between the end of the previous citation and the end of this one
		for(Quotation quotation : orderedCitations){
			HashSet<QuotedText> quotedTexts = new HashSet<QuotedText>();

			// The ascending end order keeps the previous end at or below this end, which substring
			// needs. The window runs from the end of the previous citation to the end of this one;
			// for example, a previous end of 100 and this end of 450 give text[100, 450).
			String textBetweenCitations = text.substring(textBeforeCitation.length(), quotation.getCitationEnd());
			int offset = 0;
			int maxChars = 400;
			//Quotations can't contain citations or ivi occurrences, so we search only after the last citation, if any  
			if(textBetweenCitations.contains(" Q ")){
				//update the textBetweenCitations and the offset
				offset += textBetweenCitations.indexOf(" Q ");
				// indexOf finds the first " Q " in the window, and the window restarts there.
				// offset records how far the window start moved.
				textBetweenCitations = textBetweenCitations.substring(textBetweenCitations.indexOf(" Q "), textBetweenCitations.length());
				
			}
			//if the text is longer than a max number of chars we cut the text to the last maxChars
			if(textBetweenCitations.length() > maxChars){
				//update the textBetweenCitations and the offset
				offset += textBetweenCitations.length() - maxChars;
				// Only the last 400 chars are kept. For example, a 520-char window moves its start
				// by 120, and offset grows by 120.
				textBetweenCitations = textBetweenCitations.substring(textBetweenCitations.length()-maxChars, textBetweenCitations.length());
			}
			
			
			//search for quoted texts between « and »
			Pattern pattern = Pattern.compile("«[^«]*»");
			Matcher matcher = pattern.matcher(textBetweenCitations);
			while(matcher.find()){
				// The +1 and -1 drop the guillemets. Adding offset and the previous end maps
				// positions back to the whole text. For example, previous end 100, offset 30 and a
				// match at 5..20 give a quoted text at 136..149.
				int start = matcher.start()+1 + offset;
				int end = matcher.end()-1 + offset;
				String quotedText = matcher.group().substring(1, matcher.group().length()-1);
				QuotedText qt = new QuotedText(quotedText, start+textBeforeCitation.length(), end+textBeforeCitation.length());
				quotedTexts.add(qt);
			}

			quotation.setQuotedTexts(quotedTexts);
			//update the textBeforeCitation variable
			textBeforeCitation = text.substring(0, quotation.getCitationEnd());
		}

	}

	/**
	 * find the quoted text referred in a citation
	 * @param offset the beginning offset of the citation
	 * @param text the text where the quoted text is in
	 * @return the quoted text referred to the citation 
	 */
	private String findQuotedText(int offset, String text){
		String quotedText = "";
		String textBefore = text.substring(0, offset);

		String[] quotationsPieces = textBefore.split("»");

		if(quotationsPieces.length>1){
			String textBetween = quotationsPieces[quotationsPieces.length-1];
			if(!containsCitation(textBetween)){
				String[] quotationsPieces2 = quotationsPieces[quotationsPieces.length-2].split("«");
				if(quotationsPieces2.length > 1){
					quotedText = quotationsPieces2[quotationsPieces2.length-1];
				}
			}
		}

		return quotedText;
	}


	/**
	 * 
	 * @param text
	 * @return true if text contains a citation (for example "Q 1" or "ivi, 4")
	 */
	private Boolean containsCitation(String text){
		Pattern pattern = Pattern.compile("Q [0-9]");
		Matcher matcher = pattern.matcher(text);
		Pattern pattern2 = Pattern.compile("ivi, [0-9]");
		Matcher matcher2 = pattern2.matcher(text);
		if(matcher.find() || matcher2.find()){
			return true;
		}
		return false;
	}

	/**
	 * export the dictionary to an RDF file
	 * @param entries
	 * @param localRepository if true repository is a local file, otherwise repository is a remote 
	 * @throws RepositoryException
	 * @throws RDFHandlerException
	 * @throws RDFParseException
	 * @throws IOException
	 */
	public void createRDF(ArrayList<DictionaryEntry> entries , boolean localRepository) throws RepositoryException, RDFHandlerException, RDFParseException, IOException{
		ValueFactory vf = connection.getValueFactory();

		ArrayList<Statement> stats = new ArrayList<Statement>();


		for(DictionaryEntry entry : entries){

			Resource entryResource =  vf.createURI(entry.getId());
			// Entries with the same author string share one author URI. capitalizeFully gives its
			// label, so "ABC DEF" becomes "Abc Def".
			Resource authorResource = vf.createURI("http://purl.org/gramscisource/dictionary/author/"+Utils.encodeURL(entry.getAuthor()));

			stats.add(vf.createStatement(entryResource, RDFS.LABEL, vf.createLiteral(entry.getTitle(), "it")));
			stats.add(vf.createStatement(entryResource, RDF.TYPE, SKOS.CONCEPT));
			stats.add(vf.createStatement(entryResource, DCTERMS.CREATOR, authorResource));
			stats.add(vf.createStatement(entryResource, DCTERMS.DESCRIPTION, vf.createLiteral(entry.getText())));


			String authorLabel= WordUtils.capitalizeFully(entry.getAuthor());
			stats.add(vf.createStatement(authorResource, RDFS.LABEL, vf.createLiteral(authorLabel)));
			stats.add(vf.createStatement(authorResource, RDF.TYPE, FOAF.PERSON));


			for(String relatedEntry : entry.getRelatedEntries()){
				Resource relatedEntryResource = vf.createURI(relatedEntry);
				stats.add(vf.createStatement(entryResource, RDFS.SEEALSO, relatedEntryResource));
			}

			int entryLength = entry.getText().length();
			stats.add(vf.createStatement(entryResource, vf.createURI("http://purl.org/gramsciproject/vocab/length"), vf.createLiteral(entryLength)));

			//la lunghezza radicalizzata: 
			int firstLevelLength = 2500;
			int secondLevelLength = 10000;
			
			String normalizedLengthEN = "";
			String normalizedLengthIT= "";
			// The bands are up to 2500 chars short, 2501 to 10000 medium, and above that long;
			// 2500 is short and 2501 medium. The length counts the leading space of the text.
			if(entryLength <= firstLevelLength){
				normalizedLengthEN = "Short entry";
				normalizedLengthIT = "Voce breve";
			}
			else if(entryLength > firstLevelLength && entryLength <= secondLevelLength){
				normalizedLengthEN = "Medium entry";
				normalizedLengthIT = "Voce media";
			}
			else if(entryLength > secondLevelLength){
				normalizedLengthEN = "Long entry";
				normalizedLengthIT = "Voce lunga";
			}
			stats.add(vf.createStatement(entryResource, vf.createURI("http://purl.org/gramsciproject/vocab/normLength"), vf.createLiteral(normalizedLengthEN, "en")));
			stats.add(vf.createStatement(entryResource, vf.createURI("http://purl.org/gramsciproject/vocab/normLength"), vf.createLiteral(normalizedLengthIT, "it")));
			
			for(Quotation quot : entry.getCitedResources()){

				// A new blank node is made per quotation, so two quotations of the same note give
				// two nodes.
				Resource quotationNode = vf.createBNode();
				Resource citedResource = vf.createURI(quot.getLink());
				
				stats.add(vf.createStatement(entryResource, vf.createURI("http://purl.org/spar/cito/cites"), quotationNode));
				stats.add(vf.createStatement(quotationNode, DCTERMS.IS_PART_OF, citedResource));
				stats.add(vf.createStatement(quotationNode, RDFS.LABEL, vf.createLiteral(quot.getOccurrence())));
				HashSet<QuotedText> quotedTexts = quot.getQuotedTexts();
				for(QuotedText qt : quotedTexts){
					stats.add(vf.createStatement(quotationNode, SKOS.ALT_LABEL, vf.createLiteral(qt.getQuotedText())));
				}
				stats.add(vf.createStatement(quotationNode, RDF.TYPE, vf.createURI("http://purl.org/gramsciproject/vocab/Quotation")));
			}


		}

		// Local mode exports the whole repository, including the data loaded from
		// FILE_DICTIONARY_RDF. The last branch exports only the new statements through a temporary
		// repository.
		if(localRepository){
			connection.add(stats, new Resource[]{});
			RDFHandler rdfxmlWriter;
			FileOutputStream out = new FileOutputStream(Addresses.RDF_PATH+OUTPUT_DICTIONARY_RDF);
			rdfxmlWriter = new RDFXMLPrettyWriter(out);
			connection.export(rdfxmlWriter);
			out.close();
		}
		else if(updateRemote){
			connection.add(stats, new Resource[]{vf.createURI("http://data.notebooks.example/dizionario/relazioni/")});
		}
		else{
			Repository tempRep =  SesameRepositoryFactory.initLocalRepository();
			RepositoryConnection tempConnection = tempRep.getConnection();
			tempConnection.add(stats, new Resource[]{});
			FileOutputStream out = new FileOutputStream(Addresses.RDF_PATH+OUTPUT_DICTIONARY_RDF);
			RDFHandler rdfxmlWriter = new RDFXMLPrettyWriter(out);
			tempConnection.export(rdfxmlWriter);
			out.close();
			tempConnection.close();
		}
		// The connection is closed in every branch, so another createRDF needs a new
		// createLinkedDataDictionary call to open one.
		connection.close();

	}


}
