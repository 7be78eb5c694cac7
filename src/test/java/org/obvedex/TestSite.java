package org.obvedex;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import org.openrdf.model.Model;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

/**
 * Test data on the hosts of stubs/start.sh: pages in the folder that the stand-in site serves,
 * statements in a repository of the Sesame server, and the files the programs write.
 */
public class TestSite {

	public static final String SITE_URL = Addresses.GramsciDLURL;
	private static final File SITE = new File("target/site");

	public static void page(String path, String content) throws IOException {
		File file = new File(SITE, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	public static void load(String repository, String graph, String turtle) throws Exception {
		RepositoryConnection conn = SesameRepositoryFactory.initRemoteRepository(Addresses.SESAME_SERVER, repository).getConnection();
		conn.add(new StringReader(turtle), "", RDFFormat.TURTLE, new URIImpl(graph));
		conn.close();
	}

	public static Model read(String path, RDFFormat format) throws Exception {
		return Rio.parse(new StringReader(Utils.readFile(path)), "", format);
	}

	public static File outputFolder(String name) {
		File folder = new File(Addresses.OUTPUT_PATH, name);
		folder.mkdirs();
		return folder;
	}
}
