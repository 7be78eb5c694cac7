package org.obvedex.ner;

import java.io.FileOutputStream;
import java.io.IOException;

import org.obvedex.Addresses;
import org.obvedex.SesameRepositoryFactory;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.rdfxml.util.RDFXMLPrettyWriter;

/**
 * Questa classe ha lo scopo di rilevare i collegamenti tra i diversi concetti di DBPedia, in riferimento a Gramsci.
 *
 */
public class EntitisRelationMeasure {
	
	/** Directory base per salvare il file RDF contentente le misure di rilevanza per i concetti rispetto a Gramsci. */
	private static final String OUTPUT_PATH = Addresses.OUTPUT_PATH + "NER/";
	private static final String FILE_NAME = "relevance.rdf";
	
	/**
	 * Counts how each DBpedia topic cited by quotations in the ner graph links to one fixed
	 * resource on the Italian DBpedia endpoint, stores the counts in the local repository, then
	 * exports that repository as RDF/XML.
	 */
	public static void main(String[] args) throws RepositoryException, RDFParseException, IOException, MalformedQueryException, QueryEvaluationException, RDFHandlerException {

		Repository gramsciSourceRep = new HTTPRepository(Addresses.SESAME_SERVER + "repositories/gramscisource");
		RepositoryConnection gramsciSourceConnection = gramsciSourceRep.getConnection(); 
		
		Repository dbPediaRep = new HTTPRepository(Addresses.DBPEDIA_SPARQL_ENDPOINT);
		RepositoryConnection dbPediaConnection = dbPediaRep.getConnection();
		
		Repository localRep = SesameRepositoryFactory.initLocalRepository();
		RepositoryConnection localConn = localRep.getConnection();
		ValueFactory vf = localConn.getValueFactory();
		
		// createLiteral(int) stores the counts as typed integer literals under these two
		// properties.
		URI directLinksProp = vf.createURI("http://purl.org/gramsciproject/vocab/", "directLinks");
		URI twoStepLinksProp = vf.createURI("http://purl.org/gramsciproject/vocab/", "twoStepLinks");
		
		//Step 1: Effettua una query sulla repository RDF, per ottenere tutti i concetti di DBPedia.
		String queryGramsci1 = "PREFIX dcterms:<http://purl.org/dc/terms/>" +
				"select distinct ?topic where {" +
				"graph <http://purl.org/gramscisource/ner> {?quot dcterms:isPartOf ?nota." +
				"?quot <http://purl.org/spar/cito/discusses> ?topic.}" +
				"filter (regex(str(?topic),'dbpedia.org','i'))}";
				
		// The filter keeps only topics whose IRI contains dbpedia.org, compared
		// case-insensitively.
		TupleQuery tq = gramsciSourceConnection.prepareTupleQuery(QueryLanguage.SPARQL, queryGramsci1);
		TupleQueryResult res = tq.evaluate();
		//Step 2: Ciclare su ogni URI di DBPedia ottenuto al passo precedente, e per ciascuno trovare le sue relazioni dirette con Antonio Gramsci sulla repository di DBPedia livello 1.												
		while (res.hasNext()){
			BindingSet bs = res.next();
			// The topic string is spliced between angle brackets in both queries below, so it must
			// be a plain IRI with no '>' or spaces, or the query will not parse.
			String topic = bs.getBinding("topic").getValue().toString();
			Resource topicRes = vf.createURI(topic);
			String queryDBpedia1 = 	"select distinct ?x where{ " +
					"{ ?x <http://dbpedia.org/ontology/wikiPageWikiLink> <"+topic+">. " +
					"filter (?x = <http://it.dbpedia.org/resource/Antonio_Gramsci>) } " +
					"UNION " +
					"{ <"+topic+"> <http://dbpedia.org/ontology/wikiPageWikiLink> ?x. " +
					"filter (?x = <http://it.dbpedia.org/resource/Antonio_Gramsci>)}" +
					"}";
			//Step 3: Ciclare su ogni URI di DBPedia ottenuto al passo precedente, e per ciascuno trovare le sue relazioni dirette (WikiPageWikiLink in the DBPedia ontology) con altri concetti DBPedia che siano relazionati anche con Antonio Gramsci
			//I possibili pattern di relazioni interemdie sono i quattro seguenti (x : Risorsa DBPedia intermedia).
			//		Patter 1:	x -> Topic Entity
			//					x -> Antonio Gramsci
			//		Patter 2:	Antonio Gramsci -> x
			//					x -> Topic Entity
			//		Patter 3:	Topic Entity -> x
			//					Antonio Gramsci -> x
			//		Patter 4:	Topic Entity -> x
			//					x -> Antonio Gramsci
			String queryDBpedia2 = "select distinct ?x where{{ ?x <http://dbpedia.org/ontology/wikiPageWikiLink> <"+topic+">. " +
					"?x <http://dbpedia.org/ontology/wikiPageWikiLink> <http://it.dbpedia.org/resource/Antonio_Gramsci> }" +
					"UNION" +
					"{ ?x <http://dbpedia.org/ontology/wikiPageWikiLink> <"+topic+">. " +
					"<http://it.dbpedia.org/resource/Antonio_Gramsci>" +
					"<http://dbpedia.org/ontology/wikiPageWikiLink> ?x. }" +
					"UNION" +
					"{ <"+topic+"> <http://dbpedia.org/ontology/wikiPageWikiLink> ?x. " +
					"<http://it.dbpedia.org/resource/Antonio_Gramsci>" +
					"<http://dbpedia.org/ontology/wikiPageWikiLink> ?x. }" +
					"UNION" +
					"{ <"+topic+"> <http://dbpedia.org/ontology/wikiPageWikiLink> ?x. " +
					"?x <http://dbpedia.org/ontology/wikiPageWikiLink> <http://it.dbpedia.org/resource/Antonio_Gramsci>.}" +
					"}";
			
			// The first query can count at most 1 per topic: its filter fixes ?x to a single
			// resource and select distinct merges the two union branches.
			int cont = 0;
			
			//Utilizzo della prima query per trovare la rilevanza sulla tipologia 1.
			TupleQuery tq1 = dbPediaConnection.prepareTupleQuery(QueryLanguage.SPARQL, queryDBpedia1);
			TupleQueryResult res1 = tq1.evaluate();
			while(res1.hasNext()){
				BindingSet bs1 = res1.next();
				System.out.println(bs1.getBinding("x").getValue().toString());
				cont++;
			}
			// Closing hands the HTTP connection back, or the queries of later topics wait for one.
			res1.close();
			// A topic with no links gets no triple at all rather than a zero literal, so readers
			// of the output must treat absence as zero.
			if (cont>0){
				localConn.add(vf.createStatement(topicRes, directLinksProp, vf.createLiteral(cont)));
			}
			
			// The second query counts distinct intermediates across all four patterns, so a
			// resource matching two patterns adds 1, not 2.
			cont = 0;
			TupleQuery tq2 = dbPediaConnection.prepareTupleQuery(QueryLanguage.SPARQL, queryDBpedia2);
			TupleQueryResult res2 = tq2.evaluate();
			while(res2.hasNext()){
				BindingSet bs2 = res2.next();
				System.out.println(bs2.getBinding("x").getValue().toString());
				cont++;
			}
			res2.close();
			if (cont>0){
				localConn.add(vf.createStatement(topicRes, twoStepLinksProp, vf.createLiteral(cont)));
			}
			
		}
		// The file is written only after every topic has been queried, so an exception inside the
		// loop leaves no output file.
		FileOutputStream out = new FileOutputStream(OUTPUT_PATH + FILE_NAME);
		RDFHandler rdfxmlWriter = new RDFXMLPrettyWriter(out);
		localConn.export(rdfxmlWriter);
		out.close();
		dbPediaConnection.close();
		gramsciSourceConnection.close();
	}

}
