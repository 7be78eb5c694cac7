/*
 * Only constants, all public static final. GramsciNote builds its URLs by appending ids to
 * GramsciDataNamespace and GramsciDLURL. The values read from system properties are fixed when the
 * class is first loaded, so those properties must be set before Addresses is used.
 */
package org.obvedex;

/**
 * Holds the namespaces, named-graph URIs, repository endpoint and local paths shared by the
 * package. The folders and the hosts read Java system properties (obvedex.output, obvedex.sesame,
 * obvedex.dl, obvedex.datatxt, obvedex.textrazor, obvedex.dbpedia), with these values as defaults.
 */
public class Addresses {

	/* CONSTANTS, PATHS AND NAMEDGRAPH URIS REGARDING MAIN DATA SOURCES */
	public static final String GramsciOntNS = "http://purl.notes-archive.example/vocab/";
	/**
	 * Has no trailing slash, unlike the named-graph URIs, so callers that append an id get exactly
	 * namespace plus id, and any separator must come from the id.
	 */
	public static final String GramsciDataNamespace = "http://data.notes-archive.example";
	public static final String GramsciDLURL = System.getProperty("obvedex.dl", "http://dl.notes-archive.example");
	public static final String NotesTextsNamedGraph = "http://data.notes-archive.example/quaderni/texts/";
	public static final String NotesMetadataNamedGraph = "http://data.notes-archive.example/quaderni/meta/";
	public static final String DictionaryExtractionNamedGraph = "http://data.notes-archive.example/dizionario/relazioni/";
	public static final String DictionaryEntriesNamedGraph = "http://source.notes-archive.example/dictionary/entries/";
	public static final String LinkedDataDictionaryNamepace = "http://source.notes-archive.example/dictionary/";
	public static final String LinkedDataGerratanaIndexNamepace = "http://source.notes-archive.example/indice-gerratana/";
	public static final String HTMLDictionaryNamepace = "http://source.notes-archive.example/dictionary/web/";
	public static final String LinkedDataAuthorsNamepace = "http://source.notes-archive.example/dictionary/author/";
	public static final String LinkedDataQuotationsNamepace = "http://source.notes-archive.example/dictionary/quotation/";
	public static final String EDMNamepace = "http://www.europeana.eu/schemas/edm/";
	public static final String SESAME_SERVER = System.getProperty("obvedex.sesame", "http://notes-archive.example:8080/openrdf-sesame/");
	/**
	 * The repository name cannot be changed by a system property, unlike the server address.
	 */
	public static final String SESAME_REPOSITORY_NAME = "gramsci-native";
	public static final String CitoNamepsace = "http://purl.org/spar/cito/";
	/**
	 * Two separate annotation namespaces are kept; the W3C one ends in "#", this one in "/".
	 */
	public static final String OpenAnnotationNamepsace = "http://www.openannotation.org/ns/";
	public static final String OpenaAnnotationNamepsace = "http://www.w3.org/ns/oa#";
	public static final String Resource_GramsciDictionary = "http://data.notes-archive.example/dizionario/Gramsci%20Dictionary";

	/**
	 * RDF_PATH and LOG_PATH are appended directly, so the value needs a trailing slash:
	 * "/tmp/out/" gives "/tmp/out/data/rdf/".
	 */
	public static final String OUTPUT_PATH = System.getProperty("obvedex.output", "/Users/exampleuser/Documents/projects/FIRBGramsci/");
	public static final String RDF_PATH = OUTPUT_PATH + "data/rdf/";
	public static final String LOG_PATH = OUTPUT_PATH + "data/log/";

	/* OUTSIDE SERVICES */
	public static final String DATATXT_URL = System.getProperty("obvedex.datatxt", "https://api.dandelion.eu/datatxt/nex/v1/");
	public static final String TEXTRAZOR_ENDPOINT = System.getProperty("obvedex.textrazor", "https://api.textrazor.com/");
	public static final String DBPEDIA_SPARQL_ENDPOINT = System.getProperty("obvedex.dbpedia", "http://it.dbpedia.org/sparql");

}
