/*
 * Writes static HTML pages for a dictionary entry and its author. write creates an entry directory
 * named after the title and an author directory named after the author, each holding an
 * index.html, once checkInside has confirmed that the target stays under its base folder. toHTML
 * replaces the text of any title on the censored list with a fixed notice. Otherwise it passes the
 * text through insertLinksinText, which plants textual placeholders around citation tags.
 * Paragraphs are then escaped and the placeholders rewritten into anchors.
 */
package org.obvedex.rdfizer.dictionary;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.TreeSet;

import org.obvedex.Utils;

public class HTMLFileWriter {

	private static DictionaryEntriesFactory df;
	private static final String FacetedBrowserURL = "http://browser.example/gramsci/ajax-solr-master/examples/gramsci-dictionary/?title=";
	private static final boolean LINK_QUOTATIONS = false;
	// Entries whose text is replaced by TESTO_VOCE_OSCURATA in the generated pages
	private static final String []  censoredEntries = {"Agnelli, Giovanni", "Agnosticismo", "Apoliticismo, apoliticità", "Arbitrio", 
		"Architettura", "Aristotele", "Arte militare", "Astensionismo", "Ateismo", "Autocritica", "Autodidatta", "Bambino", "Bellezza", "Benda, Julien"
		,"Bernstein, Eduard", "Biblioteca", "Bilancio statale", "Blocco agrario", "Borghesia rurale", "Calvinismo", "Cannibalismo", "Caporalismo", "Capovolgimento"
		, "Caso", "Cattolici", "Causalità", "Cesare, Caio Giulio", "Chierici", "Cina", "Cinema", "Classe dirigente", "Classico", "Clero", "Colonialismo", "Consumo"
		, "Corradini, Enrico", "Creatività, creativo", "Crispi, Francesco", "Crumiro", "Debito pubblico", "Dio", "Diplomazia", "Disoccupazione", "Disorganico"
		, "Distruzione-creazione", "Divulgazione", "Domenicani", "Dramma", "Dumping", "Ebrei", "Emigrazione", "Empirismo", "Erasmo da Rotterdam, Desiderio"
		, "Eredità del passato", "Eresie, eretici", "Esteromania", "Europa", "Evoluzionismo", "Fisica e chimica", "Genio", "Germania", "Grande guerra", "Grecia"
		, "Guerra", "Guerra partigiana", "Guerre di indipendenza", "Hegelismo napoletano", "Idoli", "Immigrazione", "Imperativo categorico", "Imperialismo"
		, "Imprenditore", "Incesto", "India", "Integralisti", "Laicismo","Latino", "Legislativo-esecutivo", "Limite", "Lotta di generazioni", "Lotto", "Lutero, Martin"
		, "Macchina", "Mafia e camorra", "Matematica", "Materia", "Mercantilismo", "Merce", "Metodico", "Metodologia", "Mezzadria", "Mezzi e fini", "Milano"
		, "Moderno", "Moltitudine", "Morte", "Naturale-artificiale", "Naturalismo", "Noumeno", "Nuovo", "Opposizione", "Oratoria", "Organizzazione", "Originale"
		, "Parassitismo", "Particulare", "Pascal, Blaise", "Passione", "Pedanteria", "Piemonte", "Plutocrazia", "Polemica", "Politica estera", "Politica interna"
		, "Propaganda", "Provincia, provincialismo", "Pubblico", "Quistione agraria", "Realismo greco-cristiano", "Realismo storico e politico", "Referendum"
		, "Regolarità", "Restaurazione", "Retorica", "Riforma economica", "Rivoluzionario", "Romanticismo italiano", "Sacro romano impero", "Savonarola, Girolamo"
		, "Scetticismo", "Schiavitù", "Sciopero", "Scolastica", "Sicilia, siciliani", "Socialisti", "Solipsismo, solipsistico", "Spagna", "Spirito, spiritualismo"
		, "Statistica", "Studio delle fonti", "Teologia", "Titoli di Stato", "Tolstoj, Lev Nikolaevič", "Trasformismo", "Turchia", "Turismo"
		, "Umanesimo e nuovo umanesimo", "Unificazione culturale", "Ustica", "Velleitarismo", "Verga, Giovanni", "Vico, Giambattista", "Volontà", "Volontari"};	
	/**
	 * Shown instead of the text of any listed entry; it is split into paragraphs at its newlines,
	 * like ordinary text.
	 */
	private static final String TESTO_VOCE_OSCURATA = "Il testo di questa voce non viene mostrato per motivi di copyright legati al contratto con l'editore Carocci.\nEsso diventerà disponibile dal 1° settembre 2016.\nPrima di questa data può essere consultato nell'opera a stampa a cura di Guido Liguori e Pasquale Voza, Dizionario gramsciano 1926-1937, Roma, Carocci, 2009.";
	
	/**
	 * path is joined to folder names with no separator added, so it must end with one: "out/"
	 * gives "out/entry/<title>/index.html". The path itself must already exist, since mkdir
	 * creates one level only.
	 */
	public static void write(String path, DictionaryEntry entry, DictionaryEntriesFactory df) throws IOException {


		HTMLFileWriter.df = df;

		//Entry file

		new File (path + "entry" ).mkdir();
		// A title containing ".." or separators that would leave entry/ raises IOException before
		// any entry file is written.
		checkInside(new File(path + "entry"), new File(path + "entry/" + entry.getLocalName()));
		new File (path + "entry/" + entry.getLocalName()).mkdir();
		Writer  out = new BufferedWriter(new FileWriter(new File(path + "entry/"+ entry.getLocalName() +"/index.html")));

		out.write(
				toHTML(entry)
				);
		out.flush();
		out.close();


		//Author file

		String authorFileName = Utils.decodeURL(Utils.encodeURL(entry.getAuthor()));
		new File (path + "author" ).mkdir();
		checkInside(new File(path + "author"), new File(path + "author/" + authorFileName));
		new File (path + "author/" + authorFileName).mkdir();
		out = new BufferedWriter(new FileWriter(new File(path + "author/"+ authorFileName +"/index.html")));

		out.write(
				authorToHTML(entry.getAuthor())
				);
		out.flush();
		out.close();
	}

	private static String authorToHTML(String author) {
		String escapedAuthor = Utils.escapeHTML(author);
		String html = "<html><head><title>Gramsci Dictionary Author: " + escapedAuthor + "</title></head><body>";
		html += "<h1>"+ escapedAuthor +"</h1>";
		return html;

	}

	/**
	 * Canonical paths resolve ".", ".." and symbolic links first. The target may equal the base or
	 * lie below it, and the appended separator stops a sibling such as "entry2" from passing as
	 * inside "entry".
	 */
	private static void checkInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Path outside of output folder: " + target);
		}
	}

	private static String toHTML(DictionaryEntry entry) throws IOException{
		String escapedTitle = Utils.escapeHTML(entry.getTitle());
		Utils.escapeHTML(entry.getAuthor());
		String html = "<html><head><title>Gramsci Dictionary: " + escapedTitle + "</title></head><body>";

		String text = entry.getText();

		if(Arrays.asList(censoredEntries).contains(escapedTitle)) text = TESTO_VOCE_OSCURATA;
		else text = insertLinksinText(text, entry);

		// Each line becomes its own paragraph and is escaped separately; the placeholders are
		// rewritten only afterwards, so the anchor tags they become are not escaped.
		for (String par: text.split("\n")){
			html += "<p>" + Utils.escapeHTML(par) +"</p>";
		}

		// Turn the link placeholders inserted by insertLinksinText into anchors
		html = html.replaceAll("AUTO-LINK-TO:", "<a href='");
		html = html.replaceAll("AUTO-LINK-TEXT:", "' target='_blank' class='link-to-note'>");
		html = html.replaceAll("AUTO-LINK-END", "</a>");
		html+="</body></html>";

		return html;
	}

	/**
	 * Walks the cited quotations in order of citation end and copies the text through in chunks,
	 * each ending just after a link tag, which is wrapped in placeholders holding the link with
	 * "data." changed to "dl.". offset counts the characters already consumed. For example, with
	 * offset 0, start 4 and tag "[1]", index is 7 and offset becomes 7, so a later start of 12
	 * maps to 5. Expects getCitedResources to be non-null.
	 */
	private static String insertLinksinText(String text, DictionaryEntry entry) throws UnsupportedEncodingException{
		HashSet<Quotation> cited = entry.getCitedResources();
		TreeSet<Quotation> orderedCitations = new TreeSet<Quotation>(new Comparator<Quotation>() {
			@Override
			public int compare(Quotation o1, Quotation o2) {
				// Citations with an equal end compare as equal, so the TreeSet keeps only the
				// first one added among them.
				if(o1.getCitationEnd() == o2.getCitationEnd()) return 0;
				else if(o1.getCitationEnd() > o2.getCitationEnd()) return 1;
				else return -1;
			}
		});
		orderedCitations.addAll(cited);
		String parsedTxt = "";
		String textBefore = "";
		String remainingTxt = text;
		int offset = 0;

		for(Quotation quotation : orderedCitations){
			// The occurrence is looked up in the entry's full text, not in the remaining part.
			if(entry.getText().contains(quotation.getOccurrence())){

				System.out.println("Link found: " + quotation.getOccurrence());

				int citationStartIndex = quotation.getCitationStart() - offset;

				// A negative start means the citation begins inside text already emitted, as with
				// overlapping citations, so it is skipped.
				if(citationStartIndex < 0) continue;

				int index = citationStartIndex + quotation.getLinkTag().length();
				String temp = remainingTxt.substring(0, index);
				String before = temp.substring(0, citationStartIndex );
				String toBeLinked = temp.substring(citationStartIndex , index);
				String after = temp.substring(index, temp.length());
				String linkToDL  = quotation.getLink().replace("data.", "dl.");

				// Only the tag-length slice is searched, so placeholders are added only when the
				// characters at the citation start spell the link tag exactly.
				toBeLinked = toBeLinked.replace(
						quotation.getLinkTag(),"AUTO-LINK-TO:"+linkToDL+"AUTO-LINK-TEXT:" + quotation.getLinkTag()+"AUTO-LINK-END"
						);


				TreeSet<QuotedText> orderedQuotedTexts = new TreeSet<QuotedText>(new Comparator<QuotedText>() {
					@Override
					public int compare(QuotedText o1, QuotedText o2) {
						if(o1.getQuotedTextEnd() == o2.getQuotedTextEnd()) return 0;
						else if(o1.getQuotedTextEnd() > o2.getQuotedTextEnd()) return -1;
						else return 1;
					}
				});

				orderedQuotedTexts.addAll(quotation.getQuotedTexts());
				temp = before + toBeLinked + after;
				remainingTxt = remainingTxt.substring(index, remainingTxt.length());
				parsedTxt += temp;
				offset += index;
			}
		}

		// Text after the last linked tag is appended unchanged; with no matching citation, the
		// input comes back as it was.
		return parsedTxt + remainingTxt;
	}
}
