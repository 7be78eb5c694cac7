/*
 * STAND-IN, not the real services. One small HTTP server (JDK only) that replaces, on this
 * machine, the outside services the project calls:
 *   GET  any path                                         the digital-library site: files of a folder
 *   POST /datatxt/nex/v1/                                 the DataTXT NEX entity extraction
 *   POST /textrazor/                                      the TextRazor analysis (entities)
 *   POST /DOMAnnotationService/api/annotator/v1/gramsci-names   the annotation service
 * Every extraction looks for the names listed in a names file (one a line, optionally followed by
 * a tab and a DBpedia type) in the text it gets, and computes offsets, URIs and scores from what
 * it found.
 *
 * Run: java stubs/ServiceStandIns.java <served folder> <names file> [port, default 8080]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceStandIns {

	/** A name found in a text. */
	static class Found {
		String name, type, spot;
		int start, end;
	}

	private static Path folder;
	private static Path namesFile;

	public static void main(String[] args) throws IOException {
		folder = Paths.get(args[0]).toAbsolutePath();
		namesFile = Paths.get(args[1]).toAbsolutePath();
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ServiceStandIns::handle);
		// several threads, since the annotation service fetches pages from this same server
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("stand-ins listening on " + port + ", serving " + folder);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (ex.getRequestMethod().equals("GET")) {
				serveFile(ex, URLDecoder.decode(path, "UTF-8"));
				return;
			}
			Map<String, String> form = readForm(ex);
			if (path.startsWith("/datatxt/nex/v1"))
				dataTXT(ex, form);
			else if (path.startsWith("/textrazor"))
				textRazor(ex, form);
			else if (path.startsWith("/DOMAnnotationService/api/annotator/v1/gramsci-names"))
				annotator(ex, form);
			else
				send(ex, 404, "text/plain", "no such service: " + path);
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private static void serveFile(HttpExchange ex, String path) throws IOException {
		Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			send(ex, 404, "text/plain", "not found: " + path);
			return;
		}
		String name = file.getFileName().toString();
		String type = name.endsWith(".rdf") ? "application/rdf+xml"
				: name.endsWith(".json") ? "application/json"
				: name.endsWith(".txt") ? "text/plain" : "text/html";
		send(ex, 200, type + "; charset=UTF-8", Files.readAllBytes(file));
	}

	/** POST /datatxt/nex/v1/: html_fragment, text or url, $app_id, $app_key, min_confidence. */
	private static void dataTXT(HttpExchange ex, Map<String, String> form) throws IOException {
		if (isEmpty(form.get("$app_id")) || isEmpty(form.get("$app_key"))) {
			send(ex, 401, "application/json", "{\"error\":true,\"code\":\"error.authenticationError\",\"message\":\"missing $app_id or $app_key\"}");
			return;
		}
		String text = form.containsKey("html_fragment") ? stripTags(form.get("html_fragment"))
				: form.containsKey("text") ? form.get("text") : stripTags(fetch(form.get("url")));
		double minConfidence = isEmpty(form.get("min_confidence")) ? 0.6 : Double.parseDouble(form.get("min_confidence"));
		// In this stub lang is always "it", whereas DataTXT reports the language it detected or
		// was given.
		StringBuilder json = new StringBuilder("{\"lang\":\"it\",\"annotations\":[");
		String sep = "";
		for (Found f : find(text)) {
			double confidence = confidence(f);
			if (confidence < minConfidence)
				continue;
			String wikipedia = wikipedia(f.name);
			// This stub always adds abstract, types, categories and lod, and the abstract is a
			// generated mention count; DataTXT adds these only when the include parameter asks for
			// them.
			json.append(sep).append("{\"start\":").append(f.start).append(",\"end\":").append(f.end)
					.append(",\"spot\":").append(quote(f.spot)).append(",\"label\":").append(quote(f.name))
					.append(",\"uri\":").append(quote(wikipedia))
					.append(",\"abstract\":").append(quote(f.name + ", found " + count(text, f.name) + " times in the text."))
					.append(",\"confidence\":").append(confidence)
					.append(",\"types\":[").append(f.type == null ? "" : quote("http://dbpedia.org/ontology/" + f.type)).append("]")
					.append(",\"categories\":[").append(f.type == null ? "" : quote(f.type)).append("]")
					.append(",\"lod\":{\"dbpedia\":").append(quote(dbpedia(f.name))).append(",\"wikipedia\":").append(quote(wikipedia)).append("}}");
			sep = ",";
		}
		send(ex, 200, "application/json; charset=UTF-8", json.append("]}").toString());
	}

	/** POST /textrazor/: form field text, header X-TextRazor-Key. */
	private static void textRazor(HttpExchange ex, Map<String, String> form) throws IOException {
		if (isEmpty(ex.getRequestHeaders().getFirst("X-TextRazor-Key"))) {
			send(ex, 401, "application/json", "{\"ok\":false,\"error\":\"missing X-TextRazor-Key\"}");
			return;
		}
		// Only the text field is read: this stub ignores TextRazor's extractors and url parameters
		// and always answers with entities.
		String text = form.get("text");
		List<Found> found = find(text);
		// In this stub time is fixed at 0.0 and language at "ita"; TextRazor reports the real
		// processing time and the detected language.
		StringBuilder json = new StringBuilder("{\"time\":0.0,\"ok\":true,\"response\":{\"language\":\"ita\",\"entities\":[");
		for (int i = 0; i < found.size(); i++) {
			Found f = found.get(i);
			// relevance: the share of all the mentions found that are mentions of this name
			double relevance = (double) count(text, f.name) / found.size();
			// The freebaseId added below for typed names is a hex hash of the name, not a Freebase
			// identifier as TextRazor returns.
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(i)
					.append(",\"entityId\":").append(quote(f.name)).append(",\"entityEnglishId\":").append(quote(f.name))
					.append(",\"matchedText\":").append(quote(f.spot))
					.append(",\"startingPos\":").append(f.start).append(",\"endingPos\":").append(f.end)
					.append(",\"relevanceScore\":").append(relevance).append(",\"confidenceScore\":").append(confidence(f))
					.append(",\"wikiLink\":").append(quote(wikipedia(f.name)));
			// only names with a known type are treated as linked to Freebase
			if (f.type != null)
				json.append(",\"freebaseId\":").append(quote("/m/" + Integer.toHexString(f.name.hashCode())))
						.append(",\"type\":[").append(quote(f.type)).append("]");
			json.append("}");
		}
		send(ex, 200, "application/json; charset=UTF-8", json.append("]}}").toString());
	}

	/** POST .../gramsci-names: url, doc_id, format. Fetches the page and annotates its text. */
	private static void annotator(HttpExchange ex, Map<String, String> form) throws IOException {
		String text = stripTags(fetch(form.get("url")));
		StringBuilder json = new StringBuilder("[");
		String sep = "";
		for (Found f : find(text)) {
			json.append(sep).append("{\"doc_id\":").append(quote(form.get("doc_id")))
					.append(",\"format\":").append(quote(form.get("format")))
					.append(",\"start\":").append(f.start).append(",\"end\":").append(f.end)
					.append(",\"text\":").append(quote(f.spot)).append(",\"uri\":").append(quote(dbpedia(f.name))).append("}");
			sep = ", ";
		}
		send(ex, 200, "application/json; charset=UTF-8", json.append("]").toString());
	}

	/** Every mention of a listed name, longest names first, with no two mentions overlapping. */
	private static List<Found> find(String text) throws IOException {
		List<String[]> names = new ArrayList<String[]>();
		for (String line : Files.readAllLines(namesFile, StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				names.add(line.split("\t"));
		names.sort((a, b) -> b[0].trim().length() - a[0].trim().length());
		List<Found> found = new ArrayList<Found>();
		boolean[] taken = new boolean[text.length()];
		for (String[] n : names) {
			Matcher m = Pattern.compile("(?iu)\\b" + Pattern.quote(n[0].trim()) + "\\b").matcher(text);
			while (m.find()) {
				boolean free = true;
				for (int i = m.start(); i < m.end(); i++)
					free &= !taken[i];
				if (!free)
					continue;
				for (int i = m.start(); i < m.end(); i++)
					taken[i] = true;
				Found f = new Found();
				f.name = n[0].trim();
				f.type = n.length > 1 ? n[1].trim() : null;
				f.spot = m.group();
				f.start = m.start();
				f.end = m.end();
				found.add(f);
			}
		}
		found.sort((a, b) -> a.start - b.start);
		return found;
	}

	/** Longer names are surer: 0.7 for one word, 0.1 more for each further word, at most 1. */
	private static double confidence(Found f) {
		// DataTXT and TextRazor score a mention from its context; this stub's score depends only
		// on the word count of the name, so a two-word name gives min(10, 6 + 2) / 10 = 0.8.
		return Math.min(10, 6 + f.name.split("\\s+").length) / 10.0;
	}

	private static int count(String text, String name) {
		Matcher m = Pattern.compile("(?iu)\\b" + Pattern.quote(name) + "\\b").matcher(text);
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	private static String dbpedia(String name) {
		return "http://it.dbpedia.org/resource/" + name.replace(' ', '_');
	}

	private static String wikipedia(String name) {
		return "http://it.wikipedia.org/wiki/" + name.replace(' ', '_');
	}

	private static String stripTags(String html) {
		String body = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ");
		return body.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
	}

	private static String fetch(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (c.getResponseCode() != 200)
			throw new IOException("cannot fetch " + url + ": " + c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The form body, read as UTF-8 unless it is not valid UTF-8 (ISO-8859-1 then). */
	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String raw = new String(body, StandardCharsets.US_ASCII);
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			raw = query + "&" + raw;
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			form.put(key, value);
		}
		return form;
	}

	private static String decode(String s) {
		byte[] bytes = URLDecoder.decode(s, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	private static String quote(String s) {
		if (s == null)
			return "null";
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.append('"').toString();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
