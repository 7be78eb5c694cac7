/*
 * Runs the taxonomy extractor's main on a small RDF/XML vocabulary and checks the JSONP file it
 * writes. The input has two root classes, one subclass under each, and one instance under each.
 * The test checks three things: the callback wrapper, the count of items, and container and node
 * types with child references. It also checks the label and description fallbacks for resources
 * that have no label or comment.
 */
package Galbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.obvedex.Utils;

public class KorboTaxonomyExtractorTest {

	private static final String NS = "http://ex.org/vocab/";

	@Test
	public void writesJsonpWithContainersNodesAndLabelFallbacks() throws Exception {
		File dir = Files.createTempDirectory("korbo").toFile();
		File in = new File(dir, "vocab.rdf");
		// Input resources: A has a label and a comment. Sub (under A) has neither. B is bare. C is
		// under B. Civil_society/ is an instance of Sub with a trailing slash and no label. Party
		// is an instance of B with both a label and a comment.
		Files.write(in.toPath(), ("<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">"
				+ "<rdfs:Class rdf:about=\"" + NS + "A\"><rdfs:label>Class A</rdfs:label><rdfs:comment>About A</rdfs:comment></rdfs:Class>"
				+ "<rdfs:Class rdf:about=\"" + NS + "Sub\"><rdfs:subClassOf rdf:resource=\"" + NS + "A\"/></rdfs:Class>"
				+ "<rdfs:Class rdf:about=\"" + NS + "B\"/>"
				+ "<rdfs:Class rdf:about=\"" + NS + "C\"><rdfs:subClassOf rdf:resource=\"" + NS + "B\"/></rdfs:Class>"
				+ "<rdf:Description rdf:about=\"http://ex.org/item/Civil_society/\"><rdf:type rdf:resource=\"" + NS + "Sub\"/></rdf:Description>"
				+ "<rdf:Description rdf:about=\"http://ex.org/item/Party\"><rdf:type rdf:resource=\"" + NS + "B\"/><rdfs:label>The party</rdfs:label><rdfs:comment>Prince</rdfs:comment></rdf:Description>"
				+ "</rdf:RDF>").getBytes("UTF-8"));
		File out = new File(dir, "out.js");

		// Arguments in order: input file, output file, callback name, vocabulary label, "v1", and
		// the root classes joined by a comma.
		KorboTaxonomyExtractor.main(new String[] { in.getPath(), out.getPath(), "cb", "Vocab", "v1", NS + "A," + NS + "B" });

		String jsonp = Utils.readFile(out.getPath());
		assertTrue(jsonp.startsWith("cb(") && jsonp.endsWith(")"));
		// The substring from 3 to length minus 1 strips the three characters "cb(" and the closing
		// ")" to leave the bare JSON.
		JSONObject result = JSONObject.fromObject(jsonp.substring(3, jsonp.length() - 1)).getJSONObject("result");
		assertEquals("Vocab", result.getString("vocab_label"));
		JSONArray items = result.getJSONArray("items");
		// Six items: the four classes A, Sub, B and C plus the two instances.
		assertEquals(6, items.size());

		JSONObject a = find(items, NS + "A");
		assertEquals("container", a.getString("nodetype"));
		assertEquals("Class A", a.getString("label"));
		assertEquals(NS + "Sub", a.getJSONArray("children").getJSONObject(0).getString("_reference"));
		JSONObject sub = find(items, NS + "Sub");
		assertEquals("Sub", sub.getString("label"));
		// Sub has no rdfs:label, so its label falls back to the last URI segment. It has no
		// rdfs:comment, so its description becomes "Missing description".
		assertEquals("Missing description", sub.getString("description"));
		JSONObject civil = find(items, "http://ex.org/item/Civil_society/");
		assertEquals("node", civil.getString("nodetype"));
		// With no label, the label comes from the URI. "Civil_society/" loses its trailing slash
		// and turns its underscore into a space, giving "Civil society".
		assertEquals("Civil society", civil.getString("label"));
		JSONObject party = find(items, "http://ex.org/item/Party");
		assertEquals("The party", party.getString("label"));
		assertEquals("Prince", party.getString("description"));
		// the references to B's instances and to its subclass
		JSONArray children = find(items, NS + "B").getJSONArray("children");
		assertEquals(2, children.size());
		// The order matters: B's instance comes before its subclass in the children list.
		assertEquals("http://ex.org/item/Party", children.getJSONObject(0).getString("_reference"));
		assertEquals(NS + "C", children.getJSONObject(1).getString("_reference"));
	}

	/**
	 * Linear search on each item's "value" field. Failing with an AssertionError makes a missing
	 * item fail the test rather than return null.
	 */
	private static JSONObject find(JSONArray items, String value) {
		for (int i = 0; i < items.size(); i++)
			if (items.getJSONObject(i).getString("value").equals(value))
				return items.getJSONObject(i);
		throw new AssertionError("no item " + value);
	}
}
