/*
 * Turns a text file of entries, each introduced by "<start-entry>", into one tab-separated line
 * per entry. Each line holds the title, the number and the body text. The fields after those are
 * pulled from the single line that follows the body's first empty line. The output builds up in
 * one string, which is written to the CSV file at the end.
 */
package txt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvedex.Addresses;
import org.obvedex.Utils;

/*
 * Processes CronacheTorinesi text for export as CSV
 */
public class ScrittiGiovaniliProcessor {

	// INPUT / OUTPUT FILES
	private static final String INPUT_FILE = Addresses.OUTPUT_PATH + "ScrittiGiovanili/CronacheTorinesi_0.1.txt";
	private static final String OUTPUT_FILE = Addresses.OUTPUT_PATH + "ScrittiGiovanili/CronacheTorinesi_0.1.csv";
	private static final String COLUMN_SEPARATOR = "\t";

	public static void main(String[] args) throws IOException {

		int ent = 0;
		String commaSeparated = "";
		
		String allText = Utils.readFile(INPUT_FILE);
		// Any text before the first marker falls into element 0, which the loop skips by starting
		// at 1.
		String[] entries = allText.split("<start-entry>");

		for (int j = 1; j < entries.length; j++) {

			String entry = entries[j];

			// rows[0] is the rest of the marker line and rows[1] the next line, so an entry
			// shorter than two lines throws.
			String[] rows = entry.split("\\n");
			String number = rows[0];
			String title = rows[1];
			commaSeparated += (title + COLUMN_SEPARATOR + number + COLUMN_SEPARATOR);

			boolean baselineReached = false;
			for (int i = 2; i < rows.length; i++) {

				if (!baselineReached) {

					// Body lines are joined with no space between them, and tabs are removed so
					// they cannot open extra columns.
					if (!rows[i].equals(""))
						commaSeparated += (rows[i].replaceAll("\\n", "")
								.replaceAll("\\t", ""));
					else {
						commaSeparated += COLUMN_SEPARATOR;
						baselineReached = true;
					}

				} else {

					// Only the first line after the empty line is parsed, and the break then ends
					// the entry. An entry with no empty line gets no metadata columns and is not
					// counted.
					String baseline = rows[i];

					baseline = baseline.replaceAll("\\t", "");

					// autore
					if (baseline.startsWith("Firmato: ")) {
						// substring(9) skips "Firmato: " and keeps the text up to the first ';'.
						// For example, "Firmato: A. G.; «Avanti!»" gives "A. G.".
						String firma = baseline.substring(9).split(";")[0];
						commaSeparated += firma;
					}

					commaSeparated += COLUMN_SEPARATOR;
					
					// rivista
					Pattern p = Pattern
							.compile("«([^»]*)»");
					// This takes the first «…» on the line, so if a rubric name comes first, it
					// lands in this column too.
					Matcher m = p.matcher(baseline);

					if (m.find()) {
						String rivista = m.group(1);
						commaSeparated += rivista;
					}
					commaSeparated += COLUMN_SEPARATOR;

					// rubrica
					p = Pattern.compile("nella rubrica «([^»]*)»");
					// This matches only a «…» directly preceded by "nella rubrica ".
					m = p.matcher(baseline);

					if (m.find()) {
						String rubrica = m.group(1);
						commaSeparated += rubrica;
					}
					commaSeparated += COLUMN_SEPARATOR;

					//data
					p = Pattern.compile("[0-9]+"
							+ " (gennaio|febbraio|marzo|aprile|maggio|giugno|luglio|agosto|settembre|ottobre|novembre|dicembre)"
							+ " [0-9][0-9][0-9][0-9]");
					// This takes the first date written as day, lowercase Italian month and
					// four-digit year, such as "12 marzo 1916".
					m = p.matcher(baseline);

					if (m.find()) {
						String data = m.group();
						commaSeparated += data;
					}
					commaSeparated += COLUMN_SEPARATOR;
					
					
					//probabile autore				
					p = Pattern.compile("[(]probabilmente di ([^)]*)[)]");
					// The probable author is the text between "(probabilmente di " and the next
					// ')'.
					m = p.matcher(baseline);

					if (m.find()) {
						String autore = m.group(1);
						commaSeparated += autore;
					}
					commaSeparated += COLUMN_SEPARATOR;
					
					//incerta attribuzione				
					if (baseline.contains("Articolo di incerta attribuzione"))
						commaSeparated += "incerta attribuzione";
					commaSeparated += COLUMN_SEPARATOR;
					
					

					// termine riga
					baselineReached = false;

					System.out.println("Baseline reached with: " + number + " " + title);
					ent++;
					break;

				}

			}			
			// Every field, the last included, is followed by a tab, so each complete line ends
			// with a tab before its newline.
			commaSeparated += "\n";
		}

		// FileWriter uses the platform's default encoding for characters such as « and ».
		FileWriter fw = new FileWriter(new File(OUTPUT_FILE));
		fw.write(commaSeparated);
		fw.close();
		
		System.out.println("Entries:" + ent);
	}

}
