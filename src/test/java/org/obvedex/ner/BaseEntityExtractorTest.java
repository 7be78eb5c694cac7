/*
 * Drives BaseEntityExtractor with both the DataTXT and TextRazor extractors. It covers three
 * inputs: a single web page, a single note from the repository, and every note. Each run writes
 * out.rdf in N3 to a fresh temporary folder, and the test counts and inspects its cito:discusses
 * statements. One test places a name deep inside a long text to check that the recorded start and
 * end offsets are absolute positions in the page text.
 */
package org.obvedex.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.obvedex.TestSite;
import org.openrdf.model.Model;
import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.rio.RDFFormat;

public class BaseEntityExtractorTest {

	private static final URI DISCUSSES = new URIImpl("http://purl.org/spar/cito/discusses");

	@BeforeClass
	public static void data() throws Exception {
		// One page and two notes in gramsci-native. Their descriptions are the texts that the note
		// runs annotate.
		TestSite.page("/base/page.html", "<html><body><p>Antonio Gramsci scrive a Piero Gobetti, da Torino.</p></body></html>");
		TestSite.load("gramsci-native", "http://example.org/base/notes", ""
				+ "<http://example.org/base/nota/1> a <http://purl.org/notesproject/vocab/Nota>; <http://www.w3.org/2000/01/rdf-schema#label> \"B 1\";"
				+ " <http://purl.org/dc/elements/1.1/description> \"Benedetto Croce e Torino.\".\n"
				+ "<http://example.org/base/nota/2> a <http://purl.org/notesproject/vocab/Nota>; <http://www.w3.org/2000/01/rdf-schema#label> \"B 2\";"
				+ " <http://purl.org/dc/elements/1.1/description> \"Antonio Gramsci.\".\n");
	}

	/**
	 * A new temporary folder per call keeps each model limited to that run's output. The
	 * extractor, key, app id and output folder are set before processing.
	 */
	private static Model run(BaseEntityExtractor.Extractor extractor, String call, String arg) throws Exception {
		File out = Files.createTempDirectory("base").toFile();
		BaseEntityExtractor base = new BaseEntityExtractor();
		base.setEntityExtractor(extractor);
		base.setAPIKey("KEY");
		base.setAppID("APPID");
		base.setOutputFile(out.getPath());
		// "page" annotates a URL, "note" annotates one note from the repository, and anything else
		// annotates all notes.
		if (call.equals("page"))
			base.processPage(arg);
		else if (call.equals("note"))
			base.processTripleStorePage(arg);
		else
			base.processAllPages();
		return TestSite.read(new File(out, "out.rdf").getPath(), RDFFormat.N3);
	}

	@Test
	public void annotatesAPageThroughDataTXTAndTextRazor() throws Exception {
		String page = TestSite.SITE_URL + "/base/page.html";
		Model datatxt = run(BaseEntityExtractor.Extractor.DATATXT, "page", page);
		// DataTXT is asked for confidence 0.8, which the stand-in gives to names of two words
		assertEquals(2, datatxt.filter(null, DISCUSSES, null).size());
		// Quote URIs end with start/end: "Antonio Gramsci" is 15 characters at offset 0, giving
		// /quote/0/15.
		assertTrue(datatxt.contains(new URIImpl(page + "/quote/0/15"), DISCUSSES, new URIImpl("http://it.dbpedia.org/resource/Antonio_Gramsci")));
		assertTrue(datatxt.contains(new URIImpl("http://it.dbpedia.org/resource/Antonio_Gramsci"), new URIImpl("http://www.w3.org/2004/02/skos/core#exactMatch"),
				new URIImpl("http://it.wikipedia.org/wiki/Antonio_Gramsci")));

		Model textrazor = run(BaseEntityExtractor.Extractor.TEXTRAZOR, "page", page);
		// TextRazor keeps all three names on the page: two people and one city.
		assertEquals(3, textrazor.filter(null, DISCUSSES, null).size());
		assertTrue(textrazor.contains(new URIImpl("http://it.dbpedia.org/resource/Torino"), new URIImpl("http://www.w3.org/2004/02/skos/core#exactMatch"),
				new URIImpl("http://it.wikipedia.org/wiki/Torino")));
	}

	@Test
	public void recordsTheOffsetsOfANameFarFromBothEndsOfTheText() throws Exception {
		String filler = "Lettera scritta dal carcere di Turi, in una sera di pioggia. ";
		TestSite.page("/base/long.html", "<html><body><p>" + filler + filler + filler + "Antonio Gramsci." + filler + filler + filler + "</p></body></html>");
		Model datatxt = run(BaseEntityExtractor.Extractor.DATATXT, "page", TestSite.SITE_URL + "/base/long.html");
		// The filler is 61 characters, so the name starts at 3 × 61 = 183 and the quote is
		// /quote/183/198.
		int start = 3 * filler.length();
		assertTrue(datatxt.contains(new URIImpl(TestSite.SITE_URL + "/base/long.html/quote/" + start + "/" + (start + 15)), DISCUSSES, null));
	}

	@Test
	public void annotatesOneNoteAndAllNotesOfTheRepository() throws Exception {
		Model note = run(BaseEntityExtractor.Extractor.DATATXT, "note", "http://example.org/base/nota/1");
		// Note 1's text has one two-word name and the one-word "Torino", so one quote is expected.
		assertEquals(1, note.filter(null, DISCUSSES, null).size());
		assertTrue(note.contains(new URIImpl("http://example.org/base/nota/1/quote/0/15"), DISCUSSES, new URIImpl("http://it.dbpedia.org/resource/Benedetto_Croce")));

		Model all = run(BaseEntityExtractor.Extractor.DATATXT, "all", null);
		// Both notes are processed, each giving one quote, two in all.
		assertEquals(2, all.filter(null, DISCUSSES, null).size());
		assertTrue(all.contains(new URIImpl("http://example.org/base/nota/2/quote/0/15"), DISCUSSES, new URIImpl("http://it.dbpedia.org/resource/Antonio_Gramsci")));
	}
}
