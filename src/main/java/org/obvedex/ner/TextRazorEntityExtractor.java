/*
 * Sends page text to the TextRazor service with only the entity extractor enabled, and turns each
 * returned entity into an NERMatch. Entities with relevance below 0.3 are dropped. The rest get
 * the page URI, the matched text, scores and offsets, a list of DBpedia type URIs, one linked-data
 * URI and, when present, a Wikipedia link. getDBpediaUrlFromLocalName builds every DBpedia URI,
 * both for types and for entities that carry a Freebase id. A null return means the call failed or
 * found no entities, while an empty list means every entity fell below the threshold.
 */
package org.obvedex.ner;

import com.textrazor.TextRazor;
import com.textrazor.annotations.AnalyzedText;
import com.textrazor.annotations.Entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.obvedex.Addresses;

public class TextRazorEntityExtractor extends AbstractNERService{
	
	
	@Override
	public List<NERMatch> processPage(String pageURI, String textToProcess, String apiKey, String appID){
		// Create a new instance of the TextRazor class.
		// Pass your API key to the constructor
		TextRazor client = new TextRazor(getAPIKey());

		// Enable the extractors you wish to apply to your text input
		client.addExtractor("entities");
		client.setSecureTextrazorEndpoint(Addresses.TEXTRAZOR_ENDPOINT);
		

		
		// Make an API call to analyze your content
		AnalyzedText response = null;
		// Any exception from the call is reported and turned into a null result, so callers must
		// check for null.
		try {
			response = client.analyze(textToProcess);
		}
		catch(Exception e){
			System.err.println("Unable to get a response from TextRazor.");
			return null;
		}
		

		if(response == null){
			System.err.println("Response from TextRazor is null");
			return null;
		}
		
		List<NERMatch> nMatches = new ArrayList<NERMatch>();
		
		
		
		List<Entity> extractedEntities = response.getResponse().getEntities();
		// An empty or missing entity list also yields null, not an empty list.
		if(extractedEntities == null || !(extractedEntities.size() > 0)) return null;

			for (Entity entity : extractedEntities) {
				// Skip entities with a relevance score below 0.3
				if (Double.compare(entity.getRelevanceScore(), 0.3) < 0)
					continue;

				NERMatch nMatch = new NERMatch();

				// Removes every ".html" in the URI, so "doc/page.html" becomes "doc/page"; the
				// value is the same for each entity.
				String cPageURI = pageURI.replace(".html", "");

				nMatch.setPageURL(cPageURI);
				nMatch.setLabel(entity.getMatchedText());
				nMatch.setConfidence(entity.getConfidenceScore());
				nMatch.setRelevance(entity.getRelevanceScore());
				nMatch.setStart(entity.getStartingPos());
				nMatch.setEnd(entity.getEndingPos());
				List<String> types = new ArrayList<String>();
				// A type that fails to encode is only left out of the list; the entity itself is
				// still kept.
				if (entity.getDBPediaTypes() != null)
					for (String type : entity.getDBPediaTypes())
						try {
							types.add(getDBpediaUrlFromLocalName(type));
						} catch (Exception e) {
							System.err.println("Unable to the DBPedia URL From local Name");
						}
				nMatch.setTypesURI(types);
				String dbpediaId = null, entityUrl = null;
				String freebaseId = entity.getFreebaseId();
				// With a Freebase id, the entity id becomes a DBpedia resource URI; without one,
				// it is URL-encoded under the project's own entity vocabulary. A failure in either
				// encoding skips the whole entity.
				if(freebaseId != null) {
					dbpediaId = entity.getEntityId();
					try {
						entityUrl = getDBpediaUrlFromLocalName(dbpediaId);
					}
					catch(Exception e) {
						System.err.println("Unable to the DBPedia URL From local Name");
						continue;
					}					
				}
				else {
					dbpediaId = entity.getEntityId();
					
					try {
						entityUrl = "http://purl.org/gramsciproject/vocab/ner/entity/" + URLEncoder.encode(dbpediaId, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						continue;
					}
				}
				if(entityUrl != null)
					nMatch.setLodDBPediaURI(entityUrl);

				String wikipediaUrl = entity.getWikiLink();
					
				nMatch.setSpot(entity.getMatchedText());

				ArrayList<String> altUrls = new ArrayList<String>();
				if (wikipediaUrl != null && !wikipediaUrl.equals("")){
					altUrls.add(wikipediaUrl);
					nMatch.setWikipediaURI(wikipediaUrl);
				}				
				nMatch.setAltUrls(altUrls);
				
				nMatches.add(nMatch);
			}
		return nMatches;
			
	}
	
	 /**
	  * Replaces spaces with underscores before URL-encoding as UTF-8, so "Roma capitale" becomes
	  * the resource name "Roma_capitale"; other reserved characters are percent-encoded.
	  */
	 private String getDBpediaUrlFromLocalName(String name) throws UnsupportedEncodingException{
		  String dbpediaPrefix = "http://it.dbpedia.org/resource/";
		  return dbpediaPrefix + URLEncoder.encode(name.replaceAll(" ", "_"), "UTF-8");
	 }

	
}
