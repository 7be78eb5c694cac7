/*
 * Checks getPages of the abstract NER service in its three retrieval modes, using notes loaded by
 * RDFEntityExtractorTest. It also checks that writeOutput rejects an RDF format it does not
 * support.
 */
package org.obvedex.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.obvedex.Addresses;

public class AbstractNERServiceTest {

	@Test
	public void getsTheNotesOfTheRepositoryByMode() throws Exception {
		// Loads the shared pages and notes. Calling it again adds the same statements to the
		// repository.
		RDFEntityExtractorTest.data();
		DataTXTEntityExtractor service = new DataTXTEntityExtractor();
		service.setRemoteRepositoryURI(Addresses.SESAME_SERVER);
		service.setRemoteRepositoryName("gramsci-native");

		// PAGE_TRIPLESTORE maps the given note's URI to its dc:description; an unknown note gives
		// an empty map.
		HashMap<String, String> one = service.getPages("http://example.org/ner/nota/3", 10, AbstractNERService.PageRetrievalMode.PAGE_TRIPLESTORE);
		assertEquals(1, one.size());
		assertEquals("Benedetto Croce.", one.get("http://example.org/ner/nota/3"));
		HashMap<String, String> missing = service.getPages("http://example.org/ner/nota/9", 10, AbstractNERService.PageRetrievalMode.PAGE_TRIPLESTORE);
		assertTrue(missing.isEmpty());
		// ordered by label before the limit
		HashMap<String, String> firstTwo = service.getPages(null, 2, AbstractNERService.PageRetrievalMode.ALL_PAGES_TRIPLESTORE);
		assertEquals(2, firstTwo.size());
		assertTrue(firstTwo.containsKey("http://example.org/ner/nota/1") && firstTwo.containsKey("http://example.org/ner/nota/2"));
		// ALL_EXTRACTED_ENTITIES follows the exactMatch link of an entity in the
		// extracted-entities graph to a page on the test site, and maps that page URL to its text.
		HashMap<String, String> wiki = service.getPages(null, 10, AbstractNERService.PageRetrievalMode.ALL_EXTRACTED_ENTITIES);
		assertEquals("Piero Gobetti e Benedetto Croce.", wiki.get(org.obvedex.TestSite.SITE_URL + "/ner/it.wikipedia.org/wiki/Piero_Gobetti"));
	}

	@Test
	public void refusesAnUnsupportedOutputFormat() {
		try {
			new TextRazorEntityExtractor().writeOutput("json-ld");
			// AssertionError is an Error, not an Exception, so the catch below lets it through and
			// the test fails when no exception is thrown.
			throw new AssertionError("no exception");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("rdf format non supported: json-ld"));
		}
	}
}
