/*
 * Tests the rdfizer that turns a plain-text dictionary into RDF and HTML pages, and tests the page
 * writer on its own. Before any test, data() writes SEED, a SKOS scheme of five concepts, and
 * prepares the rdf, log and web folders. One test runs main end to end against the server
 * repository, and another runs local mode to check length bands. Two tests call extractEntries to
 * check entries and citations, and the last two call HTMLFileWriter.write directly. Both rdfizer
 * runs write the same OUTPUT_RDF, so each of those tests reads it right after its own run.
 */
package org.obvedex.rdfizer.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.obvedex.Addresses;
import org.obvedex.TestSite;
import org.obvedex.Utils;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.DCTERMS;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.SKOS;
import org.openrdf.rio.RDFFormat;

public class DictionaryRDFizerTest {

	private static final String D = "http://data.gramsciproject.org/dizionario/";
	/**
	 * Base of the note URIs that citations resolve to: notebook, then /nota/, then note, so "Q 10
	 * II, 57.A" becomes NOTE + "10-II/nota/57%20A".
	 */
	private static final String NOTE = "http://data.notebooks.example/quaderno/";
	private static final String OUTPUT_RDF = Addresses.RDF_PATH + "GramsciProject-Dizionario-Relazioni_1.1.rdf";
	private static final URI LENGTH_BAND = new URIImpl("http://purl.org/gramsciproject/vocab/normLength");

	/**
	 * Three entries, each a title line, a text line, an upper-case author line and a "V. «...»"
	 * links row. The BIBLIOGRAFIA line must not reach the RDF, the ABIETTA reference-only row
	 * yields no entry, and «Inesistente» names no concept and must be logged. «Fordismo», an
	 * altLabel of Americanismo, sits in Americanismo's own links row and must give no self-link.
	 */
	static final String TEXT = "Agnelli, Giovanni\n"
			+ "Industriale, in Q 1, 12, 3 e poi ivi, 14 e ibid. ancora.\n"
			+ "BIBLIOGRAFIA: Liguori 2009.\n"
			+ "MARIO ROSSI\n"
			+ "V. «Americanismo», «Inesistente».\n"
			+ "ABIETTA: v. Americanismo.\n"
			+ "Americanismo\n"
			+ "Il «nuovo tipo di uomo» (Q 4, 52;) e Q 10 II, 57.A e Q 10 I, 5 a poi Q 22, 2, a.\n"
			+ "LUCIA BIANCHI\n"
			+ "V. «Agnelli, Giovanni», «Fordismo».\n"
			+ "Città e campagna\n"
			+ "In Q 10 II, 6. e Q 19, 26 b e Q 10 II, 27, 3 e Q 10 I, 8, c e Q 3, 7 -a.\n"
			+ "MARIO ROSSI\n"
			+ "V. «Americanismo».\n";

	/**
	 * Concepts file in the rdf folder; the first test loads it into the server repository, and the
	 * local-mode test expects its concepts, such as Citta, in the output.
	 */
	private static final File SEED = new File(Addresses.RDF_PATH, "GramsciProject-Dizionario-Gramsciano.rdf");

	/**
	 * Americanismo carries altLabel Fordismo, so a link by that label resolves to that concept;
	 * Lunga and Media exist only for the length-band test.
	 */
	private static String concepts() {
		String scheme = "<skos:inScheme rdf:resource=\"http://data.gramsciproject.org/dizionario/Gramsci%20Dictionary\"/>";
		return "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:skos=\"http://www.w3.org/2004/02/skos/core#\">"
				+ "<skos:Concept rdf:about=\"" + D + "Agnelli\">" + scheme + "<skos:prefLabel>Agnelli, Giovanni</skos:prefLabel></skos:Concept>"
				+ "<skos:Concept rdf:about=\"" + D + "Americanismo\">" + scheme + "<skos:prefLabel>Americanismo</skos:prefLabel><skos:altLabel>Fordismo</skos:altLabel></skos:Concept>"
				+ "<skos:Concept rdf:about=\"" + D + "Citta\">" + scheme + "<skos:prefLabel>Città e campagna</skos:prefLabel></skos:Concept>"
				+ "<skos:Concept rdf:about=\"" + D + "Lunga\">" + scheme + "<skos:prefLabel>Lunga</skos:prefLabel></skos:Concept>"
				+ "<skos:Concept rdf:about=\"" + D + "Media\">" + scheme + "<skos:prefLabel>Media</skos:prefLabel></skos:Concept>"
				+ "</rdf:RDF>";
	}

	@BeforeClass
	public static void data() throws Exception {
		TestSite.outputFolder("data/rdf");
		Files.write(SEED.toPath(), concepts().getBytes("UTF-8"));
		TestSite.outputFolder("data/log");
		TestSite.outputFolder("Dizionario/web");
	}

	@Test
	public void writesTheRdfAndThePagesOfTheDictionary() throws Exception {
		// the same concepts that local mode reads, in the server's repository
		org.obvedex.SesameRepositoryFactory.initRemoteRepository(Addresses.SESAME_SERVER, "gramsci-native", SEED.getPath(), "http://example.org/dictionary");
		File text = new File(Addresses.OUTPUT_PATH, "dizionario.txt");
		Files.write(text.toPath(), TEXT.getBytes("UTF-8"));

		DictionaryRDFizer.main(new String[] { text.getPath() });

		Model rdf = TestSite.read(OUTPUT_RDF, RDFFormat.RDFXML);
		URI agnelli = new URIImpl(D + "Agnelli");
		// The author URI is the upper-case name with "+" for the space, while its rdfs:label,
		// asserted next, is "Mario Rossi" in title case.
		URI author = new URIImpl("http://purl.org/gramscisource/dictionary/author/MARIO+ROSSI");
		assertTrue(rdf.contains(agnelli, RDFS.LABEL, new LiteralImpl("Agnelli, Giovanni", "it")));
		assertTrue(rdf.contains(agnelli, DCTERMS.CREATOR, author));
		assertTrue(rdf.contains(author, RDFS.LABEL, new LiteralImpl("Mario Rossi")));
		assertTrue(rdf.contains(agnelli, RDFS.SEEALSO, new URIImpl(D + "Americanismo")));
		// The link runs both ways: Agnelli's links row names Americanismo, and Americanismo's row
		// names «Agnelli, Giovanni».
		assertTrue(rdf.contains(new URIImpl(D + "Americanismo"), RDFS.SEEALSO, agnelli));
		assertFalse("no link to itself", rdf.contains(new URIImpl(D + "Americanismo"), RDFS.SEEALSO, new URIImpl(D + "Americanismo")));
		assertTrue(rdf.contains(agnelli, LENGTH_BAND, new LiteralImpl("Short entry", "en")));
		// Finds the resource made for the citation "Q 4, 52" through the note it is part of; if
		// there is none, next() throws and the test fails here.
		Resource cited = (Resource) rdf.filter(null, DCTERMS.IS_PART_OF, new URIImpl(NOTE + "4/nota/52")).subjects().iterator().next();
		assertTrue(rdf.contains(new URIImpl(D + "Americanismo"), new URIImpl("http://purl.org/spar/cito/cites"), cited));
		// The words quoted just before the citation, «nuovo tipo di uomo», become its altLabel
		// without the guillemets.
		assertTrue(rdf.contains(cited, SKOS.ALT_LABEL, new LiteralImpl("nuovo tipo di uomo")));
		assertFalse(Utils.readFile(OUTPUT_RDF).contains("BIBLIOGRAFIA"));

		File web = new File(Addresses.OUTPUT_PATH, "Dizionario/web");
		assertTrue(Utils.readFile(new File(web, "entry/Agnelli, Giovanni/index.html").getPath()).contains("non viene mostrato per motivi di copyright"));
		String citta = Utils.readFile(new File(web, "entry/Città e campagna/index.html").getPath());
		// Page links point to the dl.notebooks.example host rather than NOTE's data host, and wrap
		// the occurrence "Q 10 II, 6. " without its trailing dot and space.
		assertTrue(citta.contains("<a href='http://dl.notebooks.example/quaderno/10-II/nota/6' target='_blank' class='link-to-note'>Q 10 II, 6</a>"));
		assertTrue(Utils.readFile(new File(web, "author/LUCIA BIANCHI/index.html").getPath()).contains("<h1>LUCIA BIANCHI</h1>"));
		assertTrue(Utils.readFile(Addresses.LOG_PATH + "obvedex.log").contains("NOT FOUND: Reference to Entry : Inesistente"));
	}

	@Test
	public void localModeSeedsItsRepositoryFromTheDictionaryFileAndBandsTheLengths() throws Exception {
		StringBuilder text = new StringBuilder();
		text.append("Media\n");
		// Media gets 260 blocks of ten digits and Lunga 1000, so their lengths fall in different
		// bands; each links to the other so that both entries are complete.
		for (int i = 0; i < 260; i++)
			text.append("0123456789");
		text.append("\nMARIO ROSSI\nV. «Lunga».\nLunga\n");
		for (int i = 0; i < 1000; i++)
			text.append("0123456789");
		text.append("\nMARIO ROSSI\nV. «Media».\n");

		// Unlike the parsing tests, which pass an empty text with false first, this call gets the
		// whole text with true first; its result is read from OUTPUT_RDF.
		new DictionaryRDFizer().createLinkedDataDictionary(text.toString(), true, true, false);

		Model rdf = TestSite.read(OUTPUT_RDF, RDFFormat.RDFXML);
		// the leading space counts: 2601 and 10001 characters
		assertTrue(rdf.contains(new URIImpl(D + "Media"), LENGTH_BAND, new LiteralImpl("Voce media", "it")));
		assertTrue(rdf.contains(new URIImpl(D + "Lunga"), LENGTH_BAND, new LiteralImpl("Long entry", "en")));
		// the seeded concepts are exported too
		assertTrue(rdf.contains(new URIImpl(D + "Citta"), SKOS.PREF_LABEL, new LiteralImpl("Città e campagna")));
	}

	@Test
	public void findsEveryCitationFormWithItsIviIbidAndQuotedTexts() throws Exception {
		DictionaryRDFizer rdfizer = new DictionaryRDFizer();
		// As in the next test, the rdfizer goes through createLinkedDataDictionary on an empty
		// text before extractEntries is called.
		rdfizer.createLinkedDataDictionary("", false, true, false);
		ArrayList<DictionaryEntry> entries = rdfizer.extractEntries(TEXT);

		// the reference-only row is dropped and the entry after it kept
		assertEquals(3, entries.size());
		assertEquals("Americanismo", entries.get(1).getTitle());
		assertEquals("LUCIA BIANCHI", entries.get(1).getAuthor());

		HashMap<String, Quotation> agnelli = byOccurrence(entries.get(0));
		String text = entries.get(0).getText();
		assertEquals(NOTE + "1/nota/12", agnelli.get("Q 1, 12, 3").getLink());
		// "ivi, 14" names no notebook and takes the link of the citation before it, note 12 of
		// notebook 1, not note 14.
		assertEquals(NOTE + "1/nota/12", agnelli.get("ivi, 14").getLink());
		assertEquals(text.indexOf("ivi, 14"), agnelli.get("ivi, 14").getCitationStart());
		assertEquals(text.indexOf("ibid.") + 5, agnelli.get("ibid.").getCitationEnd());

		HashMap<String, Quotation> americanismo = byOccurrence(entries.get(1));
		assertEquals(NOTE + "4/nota/52", americanismo.get("Q 4, 52").getLink());
		QuotedText quoted = americanismo.get("Q 4, 52").getQuotedTexts().iterator().next();
		assertEquals("nuovo tipo di uomo", quoted.getQuotedText());
		assertEquals(entries.get(1).getText().indexOf("nuovo tipo"), quoted.getQuotedTextStart());
		// A letter after a dot becomes a space-separated suffix of the note number, encoded as
		// %20: "57.A" gives "57%20A".
		assertEquals(NOTE + "10-II/nota/57%20A", americanismo.get("Q 10 II, 57.A").getLink());
		// A lower-case letter after a space stays in the occurrence but not in the link: "Q 10 I,
		// 5 a" links note 5.
		assertEquals(NOTE + "10-I/nota/5", americanismo.get("Q 10 I, 5 a").getLink());
		assertEquals(NOTE + "22/nota/2", americanismo.get("Q 22, 2").getLink());

		HashMap<String, Quotation> citta = byOccurrence(entries.get(2));
		// This occurrence keeps its trailing dot and space, while "Q 19, 26 b" and "Q 3, 7 -a"
		// lose their letters.
		assertEquals(NOTE + "10-II/nota/6", citta.get("Q 10 II, 6. ").getLink());
		assertEquals(NOTE + "19/nota/26", citta.get("Q 19, 26").getLink());
		assertEquals(NOTE + "10-II/nota/27", citta.get("Q 10 II, 27, 3").getLink());
		assertEquals(NOTE + "10-I/nota/8", citta.get("Q 10 I, 8, c").getLink());
		assertEquals(NOTE + "3/nota/7", citta.get("Q 3, 7").getLink());
	}

	@Test
	public void splitsEntriesOnlyAfterTheirLinksRowAndSkipsTrailingReferenceRows() throws Exception {
		DictionaryRDFizer rdfizer = new DictionaryRDFizer();
		rdfizer.createLinkedDataDictionary("", false, true, false);
		ArrayList<DictionaryEntry> entries = rdfizer.extractEntries("Agnelli, Giovanni\nIl «tipo». Poi Q 1, 12, 3.\nMARIO ROSSI\nV. «Americanismo».\n"
				+ "ABIETTA: v. Americanismo.\nBELLA: v. Americanismo.\n");
		assertEquals(1, entries.size());
		assertEquals("MARIO ROSSI", entries.get(0).getAuthor());
	}

	@Test
	public void linksABracketedTagOfAQuotation() throws Exception {
		File web = Files.createTempDirectory("web").toFile();
		HashSet<Quotation> cited = new HashSet<Quotation>();
		// 5 and 8 are the start and end of "[1]" in "Vedi [1] qui": "Vedi " takes positions 0 to
		// 4, and the tag takes 5 to 7.
		cited.add(new Quotation("[1]", "[1]", NOTE + "1/nota/1", new HashSet<QuotedText>(), 5, 8));
		HTMLFileWriter.write(web.getPath() + "/", new DictionaryEntry(D + "x", "Voce", "A", "Vedi [1] qui", new ArrayList<String>(), cited), null);
		assertTrue(Utils.readFile(new File(web, "entry/Voce/index.html").getPath())
				.contains("Vedi <a href='http://dl.notebooks.example/quaderno/1/nota/1' target='_blank' class='link-to-note'>[1]</a> qui"));
	}

	private static HashMap<String, Quotation> byOccurrence(DictionaryEntry entry) {
		HashMap<String, Quotation> map = new HashMap<String, Quotation>();
		// Keys are the exact occurrence strings, so a later quotation with the same occurrence
		// replaces the earlier one.
		for (Quotation q : entry.getCitedResources())
			map.put(q.getOccurrence(), q);
		return map;
	}

	@Test(expected = IOException.class)
	public void refusesAPagePathOutsideTheOutputFolder() throws Exception {
		File web = Files.createTempDirectory("web").toFile();
		// The title "../../outside" would place the page two levels above entry/, outside the web
		// folder, so write must refuse it with an IOException.
		DictionaryEntry entry = new DictionaryEntry(D + "x", "../../outside", "A", "t", new ArrayList<String>(), new HashSet<Quotation>());
		HTMLFileWriter.write(web.getPath() + "/", entry, null);
	}
}
