package org.obvedex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;

/**
 * Text, path, URL and log helpers shared by the harvester, the NER extractors and the dictionary
 * RDFizer.
 */
public class Utils {

	private static final String LOG_FILE_NAME = "obvedex.log";

	/**
	 * The folder of the log file. Until setBaseLogDir is called, the log lives in LOG_PATH.
	 */
	private static String baseLogDir = Addresses.LOG_PATH;

	public static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	public static String pathJoin(String folder, String name) {
		return new File(folder, name).getPath();
	}

	public static String stripHTMLTags(String html) {
		return html.replaceAll("<[^>]*>", "");
	}

	/**
	 * Each accented letter becomes its plain letter, so "à" gives "a" and the length of the text
	 * stays the same.
	 */
	public static String replaceAccentedChars(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	public static String escapeHTML(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Form encoding: a space becomes "+".
	 */
	public static String encodeURL(String text) throws UnsupportedEncodingException {
		return URLEncoder.encode(text, "UTF-8");
	}

	public static String decodeURL(String text) throws UnsupportedEncodingException {
		return URLDecoder.decode(text, "UTF-8");
	}

	public static void setBaseLogDir(String folder) {
		baseLogDir = folder;
	}

	public static void writeToLog(String message) throws IOException {
		FileWriter fw = new FileWriter(new File(baseLogDir, LOG_FILE_NAME), true);
		fw.write(message + "\n");
		fw.close();
	}

	public static void clearLog() throws IOException {
		new FileWriter(new File(baseLogDir, LOG_FILE_NAME), false).close();
	}

}
