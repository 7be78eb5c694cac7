/*
 * Checks that GramsciNote derives everything from its id alone. For the note
 * /quaderno/10-II/nota/41%20II, the parent is /quaderno/10-II and the parent's RDF and library
 * URLs prefix it with the data namespace and the library address. The HTML URL appends ".html".
 * With no previous id, the previous note URL is null.
 */
package org.obvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;

import org.junit.Test;

public class GramsciNoteTest {

	@Test
	public void derivesParentAndUrlsFromTheId() {
		GramsciNote note = new GramsciNote("/quaderno/10-II/nota/41%20II", "t", "x", null, null, new HashSet<Integer>(), null);
		assertEquals("/quaderno/10-II", note.getParentId());
		assertEquals(Addresses.GramsciDataNamespace + "/quaderno/10-II", note.getParentRdfUrl());
		assertEquals(Addresses.GramsciDLURL + "/quaderno/10-II", note.getParentDlUrl());
		assertEquals(Addresses.GramsciDLURL + "/quaderno/10-II/nota/41%20II.html", note.getHtmlUrl());
		assertNull(note.getPreviousNoteUrl());

		// A notebook id has no parent, so all three parent values are null.
		GramsciNote notebook = new GramsciNote("/quaderno/3", "t", "x", null, null, new HashSet<Integer>(), null);
		assertNull(notebook.getParentId());
		assertNull(notebook.getParentRdfUrl());
		assertNull(notebook.getParentDlUrl());
	}
}
