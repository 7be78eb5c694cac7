/*
 * Sends a page's text, or its URL, to the DataTXT annotation service and turns the returned
 * annotations into NERMatch objects. processPage logs the input, then posts the options and
 * credentials as form parameters over an HttpClient that is kept in a field and reused by later
 * calls. It reads the response body, parses it as JSON and builds one match per usable entry of
 * the "annotations" array. Any network, body or JSON failure is logged and gives null instead of a
 * list, as does a response whose "annotations" value is not an array.
 */
package org.obvedex.ner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.obvedex.Addresses;
import org.obvedex.Utils;

/**
 * DataTXT entity extractor class
 */
public class DataTXTEntityExtractor extends AbstractNERService{

	/** HttClient Object */
	private HttpClient client;

	/**
	 * The result is null on failure and a possibly empty list on success, so callers must tell the
	 * two apart. An empty list means the service answered but found nothing usable.
	 */
	@Override
	public List<NERMatch> processPage(String pageURI, String textToProcess,
			String apiKey, String appID) {
		try{
			Utils.writeToLog("Sending " + pageURI + " Text to dataTXT:\n" + textToProcess);
		}catch (IOException ioe){
			ioe.printStackTrace();
		}
		// The client is created on the first call only and kept in the field, so later calls reuse
		// it.
		if(client == null){
			client = new HttpClient();
		}
		PostMethod post = new PostMethod(Addresses.DATATXT_URL);
		post.addParameter("min_confidence",this.confidence);
		post.addParameter("include_abstract", "True"); // Ritorna nel JSON il campo abstract per ciascuno asset ritturnato da DataTXT.
		// When text is given, accented characters are replaced and the text is posted as
		// html_fragment. When the text is null, only the page URI is sent and the service fetches
		// the page itself.
		if(textToProcess != null){
			post.addParameter("html_fragment", Utils.replaceAccentedChars(textToProcess)); //Inviamo il testo da processare via POST
		}
		else{
			post.addParameter("url", pageURI); //Utilizziamo questa modalit√† in modo che DataTXT recuperi direttamente la pagina web.
		}
		post.addParameter("include_types", "True");
		post.addParameter("include_lod", "True");
		post.addParameter("include_categories", "True");
		post.addParameter("include_image", "True");
		post.addParameter("$app_id", appID);
		post.addParameter("$app_key", apiKey);
		String response;
		try {

			client.executeMethod(post);
		} catch (Exception e1) {
			try{
				Utils.writeToLog("Unable to get response from DataTXT.\n" + e1.toString());
			}catch (Exception ioe){
				System.err.println(ioe.toString());
			}
			// The finally block below guards only the body read, so this branch must release the
			// connection itself before returning.
			post.releaseConnection();
			return null;
		}

		try {
			response = post.getResponseBodyAsString();
		} catch (IOException e) {
			try{
				Utils.writeToLog("Unable to get the response body.\n" + e.toString());
			}catch (Exception ioe){
				System.err.println(ioe.toString());
			}
			return null;
		} finally {
			// Runs on success and on failure of the body read alike, so the connection is always
			// released before the JSON is parsed.
			post.releaseConnection();
		}

		//Obtain the JSON Object
		JSONArray annotations;
		JSONObject jobj;
		Object annotationsObj = null;
		try{
			jobj = JSONObject.fromObject(response);
			annotationsObj = jobj.get("annotations");
		}catch (Exception ioe){
			try{
				Utils.writeToLog("Unable to process JSON from dataTXT response.\n" + ioe.toString());
			}catch (Exception ee){
				System.err.println(ee.toString());
			}
			return null;
		}
		// A missing or non-array "annotations" value, such as in an error response, falls through
		// to return null. An empty array gives an empty list.
		if (annotationsObj instanceof JSONArray) {
			annotations = (JSONArray)annotationsObj;

			List<NERMatch> nMatches = new ArrayList<NERMatch>();

			for(int i = 0 ; i <  annotations.size() ; i++ ){
				NERMatch nMatch = new NERMatch();
				JSONObject t = (JSONObject) annotations.get(i);
				// Every occurrence of ".html" is removed, so "site/page.html" is stored as
				// "site/page".
				String cPageURI = pageURI.replace(".html","");
				nMatch.setPageURL(cPageURI);
				nMatch.setWikipediaURI(t.getString("uri"));
				nMatch.setLabel(t.getString("label"));
				nMatch.setSpot(t.getString("spot"));
				nMatch.setDescription(t.getString("abstract"));
				// An entry whose start, end or confidence cannot be read as a number is skipped
				// entirely with continue. The fields already set on it are discarded.
				try{
					nMatch.setStart(Integer.parseInt(t.getString("start")));
					nMatch.setEnd(Integer.parseInt(t.getString("end")));
					nMatch.setConfidence(Double.parseDouble(t.getString("confidence")));
				}catch (Exception nfe){
					continue;
				}
				// Categories are optional. Without the key, setCategoriesURI is never called for
				// this match.
				if (t.containsKey("categories")){
					JSONArray ca = t.getJSONArray("categories");
					List<String> categories = new ArrayList<String>();
					if (ca.size()> 0){
						for (int t2 = 0 ; t2 < ca.size() ; t2++){
							String cCat = ca.getString(t2);
							categories.add(cCat);
						}
					}
					nMatch.setCategoriesURI(categories);
				}
				// Unlike categories, "types" and "lod" are read without first checking for the
				// key.
				JSONArray types = t.getJSONArray("types");
				List<String> lTypes = new ArrayList<String>();
				for (int t3= 0 ; t3 < types.size() ; t3++){
					String cType = types.getString(t3);
					lTypes.add(cType);
				}
				nMatch.setTypesURI(lTypes);
				JSONObject lod = t.getJSONObject("lod");
				nMatch.setLodDBPediaURI((String) lod.get("dbpedia"));
				nMatch.setLodWikipediaURI((String) lod.get("wikipedia"));
				
				// The alternative URLs list holds just the Wikipedia link taken from the lod
				// object.
				ArrayList<String> altUrls = new ArrayList<String>();
				altUrls.add(nMatch.getLodWikipediaURI());
				nMatch.setAltUrls(altUrls);

				nMatches.add(nMatch);
			}

			return nMatches;
		}
		return null;
	}

}
