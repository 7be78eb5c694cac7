/*
 * Builds a small note site on the test site and exercises MurucaHarvester against it. Notebook 1
 * has notes 1, 2 and 4 and a bodiless page 5. Notebook 2 has notes 1 and 4. Notebook 10-II has 41
 * numbered notes plus a sub-note "41 II". One test runs the full harvest and reads the TriG output
 * and the missing-notes log. Another reads single notes for Gerratana pages, text and the
 * previous-note link. One runs the harvester in its own JVM against an unreachable library to
 * check that it terminates. The last expects an HttpException for a missing page.
 */
package org.obvedex.harvester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obvedex.Addresses;
import org.obvedex.GramsciNote;
import org.obvedex.TestSite;
import org.obvedex.Utils;
import org.openrdf.model.Model;
import org.openrdf.model.URI;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.DC;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.RDFFormat;

public class MurucaHarvesterTest {

	private static final String DATA = Addresses.GramsciDataNamespace;
	private static final String VOCAB = "http://purl.org/notebooks/vocab/";

	/** A note page as the site shows it: its text in a TEI text element, milestones for pages. */
	static void note(String id, String title, String tei) throws Exception {
		// Writes the HTML page: the TEI inside a div, followed by a script whose text must not end
		// up in the note's text.
		TestSite.page(id + ".html", "<html><head><title>Nota</title></head><body>\n<div>" + tei
				+ "</div>\n<script>var menu = 'Menu';</script></body></html>");
		// Writes the RDF beside the page, whose dc:title becomes the note's title.
		TestSite.page(id + ".rdf", "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><rdf:Description rdf:about=\"http://x.org/n\"><dc:title>" + title
				+ "</dc:title></rdf:Description></rdf:RDF>");
	}

	private static String milestone(int page) {
		return "<milestone unit=\"gerratana_page\" n=\"" + page + "\"/>";
	}

	/**
	 * Runs once for the class, so every test sees the same site and output folders.
	 */
	@BeforeClass
	public static void site() throws Exception {
		note("/quaderno/1/nota/1", "Prima", "<text><p>§ " + milestone(11) + "Primo testo " + milestone(12) + " e § seguito</p></text>");
		note("/quaderno/1/nota/2", "Seconda", "<text><p>Secondo testo" + milestone(13) + "</p></text>");
		note("/quaderno/1/nota/4", "Quarta", "<text><p>Quarto testo</p></text>");
		// a page without body ends notebook 1
		TestSite.page("/quaderno/1/nota/5.html", "<html>Pagina</html>");
		note("/quaderno/2/nota/1", "Del due", "<text><p>Testo del due</p></text>");
		note("/quaderno/2/nota/4", "Quarta del due", "<text><p>Dopo due mancanti</p></text>");
		// Notebook 10-II gets notes 1 to 41, so the sub-note below follows a long run of notes.
		for (int n = 1; n <= 41; n++)
			note("/quaderno/10-II/nota/" + n, "Nota " + n, "<text><p>Testo " + n + "</p></text>");
		// The id contains a space. The tests expect it as "41%20II" in the note URI and as label
		// "Q 10 II, 41".
		note("/quaderno/10-II/nota/41 II", "Nota 41 II", "<text><p>Sottonota</p></text>");
		TestSite.outputFolder("data/rdf");
		TestSite.outputFolder("data/log");
	}

	@Test
	public void harvestsTheNotesOfTheSiteIntoTrig() throws Exception {
		MurucaHarvester.main(new String[0]);

		Model model = TestSite.read(Addresses.RDF_PATH + "GramsciProject-Note.trig", RDFFormat.TRIG);
		URI first = new URIImpl(DATA + "/quaderno/1/nota/1");
		URI fourth = new URIImpl(DATA + "/quaderno/1/nota/4");
		URI sub = new URIImpl(DATA + "/quaderno/10-II/nota/41%20II");
		// The label format is "Q notebook, note", so notebook 1 note 1 gives "Q 1, 1".
		assertTrue(model.contains(first, RDFS.LABEL, new LiteralImpl("Q 1, 1")));
		assertTrue(model.contains(first, DC.TITLE, new LiteralImpl("Prima")));
		assertTrue(model.contains(first, new URIImpl("http://purl.org/dc/terms/isPartOf"), new URIImpl(DATA + "/quaderno/1")));
		assertTrue(model.contains(first, new URIImpl("http://www.europeana.eu/schemas/edm/isShownAt"), new URIImpl(TestSite.SITE_URL + "/quaderno/1/nota/1")));
		// The first note has milestones 11 and 12, and 12 appears as an xsd:int isInGerratanaPage
		// value.
		assertTrue(model.contains(first, new URIImpl(VOCAB + "isInGerratanaPage"), new LiteralImpl("12", XMLSchema.INT)));
		// The fourth argument is the named graph: the description is expected in the texts graph.
		assertTrue(model.contains(first, DC.DESCRIPTION, null, new URIImpl("http://data.notebooks.example/quaderni/texts/")));
		assertTrue(model.contains(new URIImpl(DATA + "/quaderno/2/nota/1"), DC.TITLE, new LiteralImpl("Del due")));
		// the note after the missing one links to the last note read
		assertTrue(model.contains(fourth, new URIImpl("http://www.europeana.eu/schemas/edm/isNextInSequence"), new URIImpl(DATA + "/quaderno/1/nota/2")));
		// misses apart from each other end no notebook
		assertTrue(model.contains(new URIImpl(DATA + "/quaderno/2/nota/4"), DC.TITLE, new LiteralImpl("Quarta del due")));
		// The sub-note's label drops the "II" suffix of its own number and keeps the notebook's
		// part as " II".
		assertTrue(model.contains(sub, RDFS.LABEL, new LiteralImpl("Q 10 II, 41")));
		assertTrue(model.contains(sub, DC.TITLE, new LiteralImpl("Nota 41 II")));
		// Note 3 is absent from the site, so the harvester logs it and moves on to note 4.
		assertTrue(Utils.readFile(Addresses.LOG_PATH + "missingNotes.txt").contains("This note does not exist: /quaderno/1/nota/3."));
	}

	@Test
	public void readsPagesMilestonesAndTheTextBetweenBodyAndScript() throws Exception {
		MurucaHarvester harvester = new MurucaHarvester();
		// The second argument is the previous note's id; null means no previous note.
		GramsciNote first = harvester.getNoteTextAndMeta("/quaderno/1/nota/1", null);
		assertEquals(new HashSet<Integer>(Arrays.asList(11, 12)), first.getGerratanaPages());
		// The text has milestones 11 and 12, and the start page expected is 11. No end page is
		// expected because text follows the last milestone.
		assertEquals(Integer.valueOf(11), first.getStartsInCorrespondenceOfGerratanaPage());
		assertNull(first.getEndsInCorrespondenceOfGerratanaPage());
		// The expected text drops both "§" signs and the markup, and has single spaces: "Primo
		// testo e seguito".
		assertEquals("Primo testo e seguito", first.getText().trim());
		assertFalse(first.getText().contains("Menu"));

		GramsciNote second = harvester.getNoteTextAndMeta("/quaderno/1/nota/2", "/quaderno/1/nota/1");
		// Note 2 ends on milestone 13, so it gets an end page 13 and no start page.
		assertEquals(Integer.valueOf(13), second.getEndsInCorrespondenceOfGerratanaPage());
		assertNull(second.getStartsInCorrespondenceOfGerratanaPage());
		// The previous note's id is turned into a URI in the data namespace.
		assertEquals(DATA + "/quaderno/1/nota/1", second.getPreviousNoteUrl());
	}

	@Test
	public void anUnreachableSiteEndsEveryGroup() throws Exception {
		TestSite.outputFolder("unreachable/data/rdf");
		TestSite.outputFolder("unreachable/data/log");
		// Runs the harvester in a separate JVM with a library address the test treats as
		// unreachable, writing its output under the "unreachable" folder. The trailing "/" is
		// added because the output path is passed as a prefix.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dobvedex.dl=http://localhost:1",
				"-Dobvedex.output=" + TestSite.outputFolder("unreachable").getPath() + "/", "-cp", System.getProperty("java.class.path"),
				MurucaHarvester.class.getName()).redirectOutput(Redirect.DISCARD).redirectErrorStream(true).start();
		// Waits at most 60 seconds. The process is destroyed whether or not it ended, so a hung
		// harvester does not outlive the test.
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		assertTrue(ended);
	}

	@Test(expected = HttpException.class)
	public void aMissingPageIsAnHttpMiss() throws Exception {
		// Note 3 has no page on the site, so reading it must throw HttpException.
		new MurucaHarvester().getNoteTextAndMeta("/quaderno/1/nota/3", null);
	}
}
