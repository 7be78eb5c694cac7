/*
 * Runs RDFEntityExtractor's command line in child JVMs with the test's classpath, pointing the
 * DataTXT and TextRazor endpoints through system properties. It reads each run's exit status, its
 * merged output and any out.rdf it wrote. The tests cover a web page through both services, one
 * note, all notes with a limit, and the Wikipedia pages linked from earlier extractions. They also
 * cover version, help and error statuses, and a DataTXT answer whose offset is not a number.
 */
package org.obvedex.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.obvedex.Addresses;
import org.obvedex.TestSite;
import org.obvedex.Utils;
import org.openrdf.model.Literal;
import org.openrdf.model.Model;
import org.openrdf.model.URI;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.RDFFormat;

import com.sun.net.httpserver.HttpServer;

/** RDFEntityExtractor ends with System.exit, so each run is a process of its own. */
public class RDFEntityExtractorTest {

	private static final String NER = "http://purl.org/gramsciproject/vocab/ner/";
	private static final URI DISCUSSES = new URIImpl("http://purl.org/spar/cito/discusses");
	private static final String DBPEDIA = "http://it.dbpedia.org/resource/";
	/**
	 * Repository arguments as one string, later split on single spaces with the rest of the
	 * command.
	 */
	private static final String REPOSITORY = "-ur " + Addresses.SESAME_SERVER + " -un gramsci-native";

	/**
	 * Result of one child run: exit status, standard output and error merged, and the parsed
	 * out.rdf, or null when the file was not written.
	 */
	static class Run {
		int status;
		String output;
		Model rdf;
	}

	/**
	 * Arguments are split on single spaces, so no argument may contain a space. Each "OUT" is
	 * replaced with a fresh temporary folder.
	 */
	static Run run(String datatxt, String args) throws Exception {
		File out = Files.createTempDirectory("ner").toFile();
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dobvedex.datatxt=" + datatxt, "-Dobvedex.textrazor=" + Addresses.TEXTRAZOR_ENDPOINT,
				"-cp", System.getProperty("java.class.path"), RDFEntityExtractor.class.getName()));
		command.addAll(Arrays.asList(args.replace("OUT", out.getPath()).split(" ")));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Run run = new Run();
		// Reads all output before waitFor, so a child that fills the pipe cannot block while the
		// test waits for it.
		run.output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		run.status = process.waitFor();
		File rdf = new File(out, "out.rdf");
		if (rdf.exists())
			run.rdf = TestSite.read(rdf.getPath(), RDFFormat.N3);
		return run;
	}

	static Run run(String args) throws Exception {
		return run(Addresses.DATATXT_URL, args);
	}

	/**
	 * Reads the object of subject and property as a literal and returns it as a double. It is used
	 * for confidence, relevance and link counts.
	 */
	static double number(Model rdf, URI subject, String property) {
		return ((Literal) rdf.filter(subject, new URIImpl(property), null).objectValue()).doubleValue();
	}

	@BeforeClass
	public static void data() throws Exception {
		// The page text has 9 mentions: one two-word name, "Torino" 5 times and "Ordine Nuovo" 3
		// times.
		TestSite.page("/ner/page.html", "<html><body><p>Antonio Gramsci scrive a Torino. Torino, Torino, Torino, Torino. Ordine Nuovo, Ordine Nuovo, Ordine Nuovo.</p></body></html>");
		TestSite.page("/ner/it.wikipedia.org/wiki/Piero_Gobetti", "<html><body><p>Piero Gobetti e Benedetto Croce.</p></body></html>");
		String nota = " <http://purl.org/dc/terms/type> <http://purl.org/gramsciproject/vocab/Nota>; <http://www.w3.org/2000/01/rdf-schema#label> ";
		TestSite.load("gramsci-native", "http://example.org/ner/notes", "<http://example.org/ner/nota/1>" + nota + "\"N 1\";"
				+ " <http://purl.org/dc/elements/1.1/description> \"Lettera a Piero Gobetti.\".\n"
				+ "<http://example.org/ner/nota/2>" + nota + "\"N 2\"; <http://purl.org/dc/elements/1.1/description> \"Torino.\".\n"
				+ "<http://example.org/ner/nota/3>" + nota + "\"N 3\"; <http://purl.org/dc/elements/1.1/description> \"Benedetto Croce.\".\n");
		// The extracted-entities graph links the Gobetti resource by exactMatch to a page on the
		// test site, which the -aw run then fetches and annotates.
		TestSite.load("gramsci-native", "http://data.gramsciproject.org/ner/datatxt/conf-0.8/",
				"<http://example.org/ner/quote/1> <http://purl.org/dc/terms/isPartOf> <http://example.org/ner/nota/1>;"
						+ " <http://purl.org/spar/cito/discusses> <" + DBPEDIA + "Piero_Gobetti>.\n"
						+ "<" + DBPEDIA + "Piero_Gobetti> <http://www.w3.org/2004/02/skos/core#exactMatch> <" + TestSite.SITE_URL + "/ner/it.wikipedia.org/wiki/Piero_Gobetti>.\n");
	}

	@Test
	public void writesTheEntitiesOfAPageFoundByDataTXT() throws Exception {
		String page = TestSite.SITE_URL + "/ner/page";
		Run run = run("-u " + page + ".html -e datatxt -k KEY -i APPID -o OUT");
		assertEquals(run.output, 0, run.status);
		URI quote = new URIImpl(page + "/quote/0/15");
		URI gramsci = new URIImpl(DBPEDIA + "Antonio_Gramsci");
		assertTrue(run.rdf.contains(quote, new URIImpl("http://purl.org/dc/terms/isPartOf"), new URIImpl(page)));
		// DataTXT gives no relevance, so the quote's relevance is 0.
		assertEquals(0.8, number(run.rdf, quote, NER + "confidence"), 1e-9);
		assertEquals(0.0, number(run.rdf, quote, NER + "relevance"), 1e-9);
		assertTrue(run.rdf.contains(quote, DISCUSSES, gramsci));
		assertTrue(run.rdf.contains(gramsci, RDFS.LABEL, new LiteralImpl("Antonio Gramsci")));
		assertTrue(run.rdf.contains(gramsci, new URIImpl("http://www.w3.org/2004/02/skos/core#exactMatch"), new URIImpl("http://it.wikipedia.org/wiki/Antonio_Gramsci")));
		URI selector = new URIImpl(page + "/quote/0/15/textSelector");
		assertTrue(run.rdf.contains(selector, new URIImpl("http://www.w3.org/ns/oa#start"), new LiteralImpl("0", XMLSchema.INT)));
		assertTrue(run.rdf.contains(selector, new URIImpl("http://www.w3.org/ns/oa#end"), new LiteralImpl("15", XMLSchema.INT)));
		// 9 quotes, one for each mention: 1 + 5 + 3.
		assertEquals(9, run.rdf.filter(null, DISCUSSES, null).size());
	}

	@Test
	public void keepsTheRelevantTextRazorEntitiesAndNamesTheUnlinkedOnesInTheProjectVocabulary() throws Exception {
		String page = TestSite.SITE_URL + "/ner/page";
		Run run = run("-u " + page + ".html -e textrazor -k KEY -o OUT");
		assertEquals(run.output, 0, run.status);
		// Gramsci is 1 of the 9 mentions found: relevance 0.11, under 0.3
		assertFalse(run.rdf.contains(null, DISCUSSES, new URIImpl(DBPEDIA + "Antonio_Gramsci")));
		// Torino has 5 of 9 mentions, relevance about 0.56, so all five quotes are kept.
		assertEquals(5, run.rdf.filter(null, DISCUSSES, new URIImpl(DBPEDIA + "Torino")).size());
		// no Freebase id: a URI of the project's vocabulary
		assertTrue(run.rdf.contains(new URIImpl(page + "/quote/65/77"), DISCUSSES, new URIImpl(NER + "entity/Ordine+Nuovo")));
		// Ordine Nuovo has 3 of 9 mentions, a relevance of 1/3, which is at least 0.3.
		assertEquals(1.0 / 3, number(run.rdf, new URIImpl(page + "/quote/65/77"), NER + "relevance"), 1e-9);
	}

	@Test
	public void readsOneNoteAllNotesOrTheLinkedWikipediaPagesOfTheRepository() throws Exception {
		Run note = run("-ut http://example.org/ner/nota/1 " + REPOSITORY + " -k KEY -i APPID -o OUT");
		assertEquals(note.output, 0, note.status);
		// "Lettera a " is 10 characters and "Piero Gobetti" 13, giving /quote/10/23.
		assertTrue(note.rdf.contains(new URIImpl("http://example.org/ner/nota/1/quote/10/23"), DISCUSSES, new URIImpl(DBPEDIA + "Piero_Gobetti")));
		assertEquals(1, note.rdf.filter(null, DISCUSSES, null).size());

		// -m 2 takes the first two notes by label, N 1 and N 2, so N 3's name must not appear.
		Run all = run("-a -m 2 " + REPOSITORY + " -k KEY -i APPID -o OUT");
		assertEquals(all.output, 0, all.status);
		assertTrue(all.rdf.contains(new URIImpl("http://example.org/ner/nota/2/quote/0/6"), DISCUSSES, new URIImpl(DBPEDIA + "Torino")));
		assertFalse(all.rdf.contains(null, DISCUSSES, new URIImpl(DBPEDIA + "Benedetto_Croce")));

		Run wiki = run("-aw " + REPOSITORY + " -k KEY -i APPID -o OUT");
		assertEquals(wiki.output, 0, wiki.status);
		String page = TestSite.SITE_URL + "/ner/it.wikipedia.org/wiki/Piero_Gobetti";
		// "Piero Gobetti e " is 16 characters and "Benedetto Croce" 15, giving /quote/16/31.
		assertTrue(wiki.rdf.contains(new URIImpl(page + "/quote/16/31"), DISCUSSES, new URIImpl(DBPEDIA + "Benedetto_Croce")));
	}

	@Test
	public void answersVersionHelpAndItsErrorsWithTheirStatus() throws Exception {
		Run version = run("-v -i APPID");
		assertEquals(0, version.status);
		assertTrue(version.output.contains("RDFEntityExtractor V0.9"));
		Run help = run("-h");
		assertEquals(0, help.status);
		assertTrue(help.output.contains("usage: RDFEntityExtractor"));
		Run noAppId = run("-u " + TestSite.SITE_URL + "/ner/page.html -k KEY -o OUT");
		// Without -e the DataTXT extractor is used, and it needs an app id, so the run exits with
		// status 255.
		assertEquals(255, noAppId.status);
		assertTrue(noAppId.output.contains("DataTXT requires a valid AppID"));
		// The dbpedia repository holds no notes, so the run ends with status 0 and the "No page to
		// process." message.
		Run empty = run("-a -ur " + Addresses.SESAME_SERVER + " -un dbpedia -k KEY -i APPID -o OUT");
		assertEquals(0, empty.status);
		assertTrue(empty.output.contains("No page to process."));
		Run noFolder = run("-u " + TestSite.SITE_URL + "/ner/page.html -k KEY -i APPID -o /no/such/folder");
		assertEquals(255, noFolder.status);
	}

	@Test
	public void dropsADataTXTAnnotationWithABadOffset() throws Exception {
		// Port 0 lets the system pick a free port, read back from getAddress for the endpoint URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String annotation = "{\"spot\":\"%s\",\"label\":\"%s\",\"uri\":\"http://it.wikipedia.org/wiki/%s\",\"abstract\":\"\",\"confidence\":0.9,"
				+ "\"start\":\"%s\",\"end\":\"%s\",\"types\":[],\"lod\":{\"dbpedia\":\"" + DBPEDIA + "%s\",\"wikipedia\":\"http://it.wikipedia.org/wiki/%s\"}}";
		// Two annotations: Ales with numeric-string offsets 3 and 7, and Roma with a start of "x"
		// that does not parse as a number.
		byte[] answer = ("{\"annotations\":[" + String.format(annotation, "Ales", "Ales", "Ales", "3", "7", "Ales", "Ales") + ","
				+ String.format(annotation, "Roma", "Roma", "Roma", "x", "12", "Roma", "Roma") + "]}").getBytes("UTF-8");
		// Every request gets the same fixed JSON answer with status 200.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			Run run = run("http://127.0.0.1:" + server.getAddress().getPort() + "/", "-u " + TestSite.SITE_URL + "/ner/page.html -k KEY -i APPID -o OUT");
			assertEquals(run.output, 0, run.status);
			// Only the Ales quote is written; the Roma annotation is dropped and the run still
			// exits 0.
			assertEquals(1, run.rdf.filter(null, DISCUSSES, null).size());
			assertTrue(run.rdf.contains(null, DISCUSSES, new URIImpl(DBPEDIA + "Ales")));
			assertFalse(run.rdf.contains(null, DISCUSSES, new URIImpl(DBPEDIA + "Roma")));
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}
}
