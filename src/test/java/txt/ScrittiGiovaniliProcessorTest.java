/*
 * Runs ScrittiGiovaniliProcessor.main with no arguments on CronacheTorinesi_0.1.txt in the
 * ScrittiGiovanili folder, then checks the CSV beside it. The CSV has one tab-separated row per
 * "<start-entry>" block: title, number and text lines joined with no separator, then fields taken
 * from the metadata line. Those fields are the signature after "Firmato:", the «...» newspaper and
 * column, the date and an attribution.
 */
package txt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.obvedex.TestSite;
import org.obvedex.Utils;

public class ScrittiGiovaniliProcessorTest {

	@Test
	public void writesOneRowAnEntryWithTheMetadataColumns() throws Exception {
		File folder = TestSite.outputFolder("ScrittiGiovanili");
		Files.write(new File(folder, "CronacheTorinesi_0.1.txt").toPath(), ("Cronache\n"
				+ "<start-entry>1\nLa luce\nPrimo testo,\nche continua.\n\n"
				+ "Firmato: Alfa Gamma; \u00abIl Grido del Popolo\u00bb, nella rubrica \u00abSotto la Mole\u00bb, 12 gennaio 1916.\n"
				+ "<start-entry>2\nIl tram\nSecondo testo.\n\n"
				+ "Non firmato; \u00abAvanti!\u00bb, 3 marzo 1917 (probabilmente di A. Gramsci). Articolo di incerta attribuzione.\n"
				+ "<start-entry>3\nSenza dati\nTerzo testo.\n").getBytes("UTF-8"));

		ScrittiGiovaniliProcessor.main(new String[0]);

		String[] rows = Utils.readFile(new File(folder, "CronacheTorinesi_0.1.csv").getPath()).split("\n");
		assertEquals(3, rows.length);
		assertArrayEquals(new String[] { "La luce", "1", "Primo testo,che continua.", "Alfa Gamma", "Il Grido del Popolo", "Sotto la Mole", "12 gennaio 1916", "", "", "" },
				rows[0].split("\t", -1));
		assertArrayEquals(new String[] { "Il tram", "2", "Secondo testo.", "", "Avanti!", "", "3 marzo 1917", "A. Gramsci", "incerta attribuzione", "" },
				rows[1].split("\t", -1));
		// An entry with no metadata line gives only its first three fields.
		assertArrayEquals(new String[] { "Senza dati", "3", "Terzo testo." }, rows[2].split("\t", -1));
	}
}
