/*
 * Serves five note pages from the test site and loads their metadata into the gramsci-native
 * repository. It then runs the batch annotations extractor and reads Annotations/all.json. The
 * test checks that the JSON array is well formed and holds exactly the expected names for the
 * notebook 2 pages. The page with no names, the notebook 5 note and the note whose page is missing
 * contribute nothing.
 */
package org.obvedex.harvester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import net.sf.json.JSONArray;

import org.junit.Test;
import org.obvedex.Addresses;
import org.obvedex.TestSite;
import org.obvedex.Utils;

public class BatchGalbetixAnnotationsExtractorTest {

	/**
	 * Builds Turtle for one note: type Nota, its id as label, isPartOf its notebook, and isShownAt
	 * the test site page with that path.
	 */
	private static String note(String id, String notebook, String shownAt) {
		return "<http://data.notebooks.example" + id + "> <http://purl.org/dc/terms/type> <http://purl.org/notebooks/vocab/Nota>;"
				+ " <http://www.w3.org/2000/01/rdf-schema#label> \"" + id + "\";"
				+ " <http://purl.org/dc/terms/isPartOf> <http://data.notebooks.example/quaderno/" + notebook + ">;"
				+ " <http://www.europeana.eu/schemas/edm/isShownAt> <" + TestSite.SITE_URL + shownAt + ">.\n";
	}

	@Test
	public void mergesTheAnnotationsOfEveryNoteOfNotebookTwo() throws Exception {
		TestSite.page("/batch/2/1.html", "<html><body><p>Piero Gobetti a Torino.</p></body></html>");
		TestSite.page("/batch/2/2.html", "<html><body><p>Lettera di Antonio Gramsci.</p></body></html>");
		TestSite.page("/batch/2/3.html", "<html><body><p>Nessun nome qui.</p></body></html>");
		TestSite.page("/batch/5/1.html", "<html><body><p>Benedetto Croce</p></body></html>");
		TestSite.load("gramsci-native", "http://data.notebooks.example/quaderni/all/", note("/batch/2/nota/1", "2", "/batch/2/1")
				+ note("/batch/2/nota/2", "2", "/batch/2/2") + note("/batch/2/nota/3", "2", "/batch/2/3") + note("/batch/5/nota/1", "5", "/batch/5/1")
				// no page on the site: the annotation service answers with an error status
				+ note("/batch/2/nota/4", "2", "/batch/2/4"));
		TestSite.outputFolder("Annotations");

		BatchGalbetixAnnotationsExtractor.main(new String[0]);

		String json = Utils.readFile(new File(Addresses.OUTPUT_PATH, "Annotations/all.json").getPath());
		// "(?s)" lets "." cross newlines, so the regex catches a comma followed only by whitespace
		// and the final "]" anywhere at the end of the file.
		assertFalse("no separator after the last annotation", json.matches("(?s).*,\\s*\\]\\s*"));
		JSONArray all = JSONArray.fromObject(json);
		HashSet<String> found = new HashSet<String>();
		// Only doc_ids containing "/batch/" are kept, so annotations from other tests' data in the
		// same repository don't affect the comparison.
		for (int i = 0; i < all.size(); i++)
			if (all.getJSONObject(i).getString("doc_id").contains("/batch/"))
				found.add(all.getJSONObject(i).getString("doc_id") + " " + all.getJSONObject(i).getString("text"));
		// Expected: two names on page 1 and one on page 2. Page 3 has no names. Notebook 5 is
		// absent from the expected set. The note with no page adds nothing despite the error
		// status.
		assertEquals(new HashSet<String>(Arrays.asList(TestSite.SITE_URL + "/batch/2/1 Piero Gobetti",
				TestSite.SITE_URL + "/batch/2/1 Torino", TestSite.SITE_URL + "/batch/2/2 Antonio Gramsci")), found);
	}
}
