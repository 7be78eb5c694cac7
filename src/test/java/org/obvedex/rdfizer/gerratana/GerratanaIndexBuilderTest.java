/*
 * Checks that GerratanaIndexBuilder maps each page or page range of a topic index to one note, or
 * else to candidate notes. The test loads eight notes into the server repository, with Gerratana
 * pages, exact start and end markers, previous-note links and descriptions. It then writes
 * files/gerratanaindex.txt in a temporary folder, runs the builder as a separate JVM there and
 * compares files/gerratanaindexnotes_v4.txt row by row.
 */
package org.obvedex.rdfizer.gerratana;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.obvedex.Addresses;
import org.obvedex.TestSite;
import org.obvedex.Utils;

public class GerratanaIndexBuilderTest {

	@Test
	public void mapsPagesAndRangesOfTheIndexToNotes() throws Exception {
		String o = "<http://purl.org/gramscisource/ont#";
		String page = "isInGerratanaPage> \"%d\"^^<http://www.w3.org/2001/XMLSchema#int>";
		// urn:g:1 lies on pages 510 and 511; the pairs g:2, g:3 and g:4, g:5 are joined by
		// previousNote and carry exact end or start pages; g:6 and g:7 differ only in page and
		// description.
		TestSite.load("gramsci-native", "http://example.org/gerratana", ""
				+ "<urn:g:1> " + o + String.format(page, 510) + ", \"511\"^^<http://www.w3.org/2001/XMLSchema#int>; <http://purl.org/dc/elements/1.1/description> \"a\".\n"
				+ "<urn:g:2> " + o + String.format(page, 520) + "; " + o + "endsExactlyAtGerratanaPage> \"520\"^^<http://www.w3.org/2001/XMLSchema#int>.\n"
				+ "<urn:g:3> " + o + String.format(page, 521) + "; " + o + "endsExactlyAtGerratanaPage> \"521\"^^<http://www.w3.org/2001/XMLSchema#int>; " + o + "previousNote> <urn:g:2>.\n"
				+ "<urn:g:4> " + o + String.format(page, 540) + "; " + o + "startsExactlyAtGerratanaPage> \"540\"^^<http://www.w3.org/2001/XMLSchema#int>.\n"
				+ "<urn:g:5> " + o + String.format(page, 541) + "; " + o + "startsExactlyAtGerratanaPage> \"541\"^^<http://www.w3.org/2001/XMLSchema#int>; " + o + "previousNote> <urn:g:4>.\n"
				+ "<urn:g:6> " + o + String.format(page, 530) + "; <http://purl.org/dc/elements/1.1/description> \"Egemonia e Stato\".\n"
				+ "<urn:g:7> " + o + String.format(page, 531) + "; <http://purl.org/dc/elements/1.1/description> \"Altro\".\n"
				+ "<urn:g:8> " + o + String.format(page, 600) + ".\n");
		File folder = Files.createTempDirectory("gerratana").toFile();
		new File(folder, "files").mkdir();
		// A topic line ends in a colon and owns the page lines below it; 590-600 is a range.
		Files.write(new File(folder, "files/gerratanaindex.txt").toPath(), "Egemonia:\n510\n\n520\n530\n590-600\nStato:\n540\nvoce con spazi\nvedi\n".getBytes("UTF-8"));

		// The child JVM uses this JVM's java and class path and runs in the temporary folder, so
		// the relative files/ paths resolve there; the property points it at the test server.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dobvedex.sesame=" + Addresses.SESAME_SERVER,
				"-cp", System.getProperty("java.class.path"), GerratanaIndexBuilder.class.getName()).directory(folder).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe cannot stall the child, and
		// it serves as the failure message.
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(output, 0, process.waitFor());

		// rows in the order of the index; an empty line and a word are no pages
		List<String> rows = Arrays.asList(Utils.readFile(new File(folder, "files/gerratanaindexnotes_v4.txt").getPath()).split("\n"));
		assertEquals(Arrays.asList(
				"Voce*Pagine*Nota corretta*Contiene voce 1*Contiene voce 2*Contiene voce 3*Nota candidato 1*Nota candidato 2*Nota candidato 3",
				// on 510 and 511
				"Egemonia*510*urn:g:1*",
				// ends at 521 right after a note ending at 520
				"Egemonia*520*urn:g:3*",
				// no single note: the candidates of 529 to 531, and those whose text holds the topic
				"Egemonia*530*null*urn:g:6*null*null*" + candidates("urn:g:6", "urn:g:7"),
				"Egemonia*590-600*urn:g:8",
				// starts at 540 right before a note starting at 541
				"Stato*540*urn:g:4*"), rows);
	}

	/** The candidates stand in the order of a HashSet, as the program writes them. */
	private static String candidates(String... notes) {
		// Each note is followed by a star, matching the trailing separator of the row.
		String s = "";
		for (String note : new HashSet<String>(Arrays.asList(notes)))
			s += note + "*";
		return s;
	}
}
