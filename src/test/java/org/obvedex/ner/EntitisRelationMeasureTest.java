/*
 * Loads four quotes of one note into gramscisource and a small wikiPageWikiLink graph into the
 * dbpedia repository. It then runs EntitisRelationMeasure and reads relevance.rdf. For each
 * discussed DBpedia topic, it checks the count of direct links to the Antonio_Gramsci resource and
 * of two-step links through a shared node. Topics with no such links, and the topic outside
 * DBpedia, get no statements at all.
 */
package org.obvedex.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.obvedex.TestSite;
import org.openrdf.model.Model;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.rio.RDFFormat;

public class EntitisRelationMeasureTest {

	private static final String R = "http://it.dbpedia.org/resource/";
	private static final String LINK = " <http://dbpedia.org/ontology/wikiPageWikiLink> ";

	/**
	 * One Turtle triple linking two it.dbpedia resources by wikiPageWikiLink.
	 */
	private static String link(String from, String to) {
		return "<" + R + from + ">" + LINK + "<" + R + to + ">.\n";
	}

	@Test
	public void countsDirectAndTwoStepLinksOfEachTopic() throws Exception {
		// Shared predicate list: the quote is part of the note and discusses the topic that
		// follows.
		String quote = " <http://purl.org/dc/terms/isPartOf> <http://example.org/rel/nota>; <http://purl.org/spar/cito/discusses> ";
		// The fourth quote's topic is outside the it.dbpedia namespace and is expected to produce
		// nothing.
		TestSite.load("gramscisource", "http://purl.org/gramscisource/ner", "<http://example.org/rel/q1>" + quote + "<" + R + "Torino>.\n"
				+ "<http://example.org/rel/q2>" + quote + "<" + R + "Ales>.\n"
				+ "<http://example.org/rel/q3>" + quote + "<" + R + "Ordine_Nuovo>.\n"
				+ "<http://example.org/rel/q4>" + quote + "<http://example.org/not-dbpedia/Torino>.\n");
		// Torino: linked both ways to Gramsci (one direct link), and through Piemonte and Italia;
		// Ordine_Nuovo: only through Italia; Ales: no link at all
		TestSite.load("dbpedia", "http://dbpedia.org", link("Torino", "Antonio_Gramsci") + link("Antonio_Gramsci", "Torino")
				+ link("Piemonte", "Torino") + link("Piemonte", "Antonio_Gramsci") + link("Torino", "Italia") + link("Antonio_Gramsci", "Italia")
				+ link("Ordine_Nuovo", "Italia") + link("Ales", "Sardegna"));
		TestSite.outputFolder("NER");

		EntitisRelationMeasure.main(new String[0]);

		Model model = TestSite.read(new File(TestSite.outputFolder("NER"), "relevance.rdf").getPath(), RDFFormat.RDFXML);
		// Torino links to and from the Gramsci resource, yet the count is 1, so a link in both
		// directions counts once. The two-step links are via Piemonte and Italia, giving 2.
		assertEquals(1, RDFEntityExtractorTest.number(model, new URIImpl(R + "Torino"), "http://purl.org/gramsciproject/vocab/directLinks"), 0);
		assertEquals(2, RDFEntityExtractorTest.number(model, new URIImpl(R + "Torino"), "http://purl.org/gramsciproject/vocab/twoStepLinks"), 0);
		assertEquals(1, RDFEntityExtractorTest.number(model, new URIImpl(R + "Ordine_Nuovo"), "http://purl.org/gramsciproject/vocab/twoStepLinks"), 0);
		assertTrue(model.filter(new URIImpl(R + "Ordine_Nuovo"), new URIImpl("http://purl.org/gramsciproject/vocab/directLinks"), null).isEmpty());
		assertTrue(model.filter(new URIImpl(R + "Ales"), null, null).isEmpty());
		// Three statements in all: two for Torino and one for Ordine_Nuovo.
		assertEquals(3, model.size());
	}
}
