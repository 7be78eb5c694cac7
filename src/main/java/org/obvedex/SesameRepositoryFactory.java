/*
 * Creates Sesame repositories, either in memory or backed by an HTTP server, and can preload an
 * RDF/XML file into a named graph through addStartingData. Each overload without a file delegates
 * with nulls, which skips the loading step. The local store is initialized before any data is
 * added, and every repository is returned open for the caller to use and shut down.
 */
package org.obvedex;

import java.io.File;
import java.io.IOException;

import org.openrdf.model.Resource;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.sail.memory.MemoryStore;

public class SesameRepositoryFactory {

	public static Repository initLocalRepository (String rdfStartingDataFile, String startingDataNamedGraph) throws RepositoryException, RDFParseException, IOException {

		Repository rep = new SailRepository(new MemoryStore());
		rep.initialize();
		
		// Without a file the store starts empty.
		if (rdfStartingDataFile!=null)
			addStartingData(rep, rdfStartingDataFile, startingDataNamedGraph);
		
		return rep;

	}
	
	public static Repository initLocalRepository () throws RepositoryException, RDFParseException, IOException {
		
		return initLocalRepository(null, null);
		
	}

	public static Repository initRemoteRepository(String sesameServer, String sesameRepositoryName, String rdfStartingDataFile, String startingDataNamedGraph)
			throws RDFParseException, RepositoryException, IOException {

		// When a file is given, loading writes it into the server's repository rather than into
		// local memory.
		Repository rep = new HTTPRepository(sesameServer, sesameRepositoryName);
		
		if (rdfStartingDataFile != null)
			addStartingData(rep, rdfStartingDataFile, startingDataNamedGraph);

		return rep;

	}
	
	public static Repository initRemoteRepository (String sesameServer, String sesameRepositoryName) throws RDFParseException, RepositoryException, IOException {
	
		return initRemoteRepository(sesameServer, sesameRepositoryName, null, null);
		
	}

	/**
	 * Adds the RDF/XML file to the named graph, and closes the connection also when that fails.
	 */
	private static void addStartingData(Repository rep, String rdfStartingDataFile, String startingDataNamedGraph)
			throws RDFParseException, RepositoryException, IOException {
		RepositoryConnection conn = rep.getConnection();
		try {
			// Every statement from the file goes into the one named-graph context, with an empty
			// base URI.
			conn.add(new File(rdfStartingDataFile), "", RDFFormat.RDFXML,
					new Resource[] { new URIImpl(startingDataNamedGraph) });
		} finally {
			conn.close();
		}
	}

}
