/*
 * Tests how Encoder turns a page URL into a static file name and percent-escapes characters in a
 * URL. Before each test, setUp sets an estadistica and a temporary output folder on the Setting
 * singleton and then builds a new Encoder.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncoderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Encoder encoder;

	@Before
	public void setUp() {
		Setting.getInstance().setEstadistica("irpf/2012");
		Setting.getInstance().setFolderOut(tmp.getRoot());
		encoder = new Encoder();
	}

	@Test
	public void mismoNombreParaLaMismaUrl() throws Exception {
		String url = "http://localhost:8080/app/jrubik.jsp?estad=irpf/2012&idactual=1";
		String name = encoder.encode(url, null);
		// For jrubik.jsp the name is jrubik, then 16 hex digits, then .html.
		assertTrue(name, name.matches("jrubik[0-9a-f]{16}\\.html"));
		assertEquals(name, encoder.encode(url, new URL(url)));
		// An href written with &amp; gets the same name as one with a plain &, and the second URL
		// argument does not change the name.
		assertEquals(name, encoder.encode(url.replace("&", "&amp;"), new URL("http://localhost:8080/app/mapa.jsp?a=1")));
		// Adding one character to the URL gives a different name, so the digits depend on the
		// whole URL.
		assertTrue(!name.equals(encoder.encode(url + "0", null)));
	}

	@Test
	public void paginaDesconocidaOMalFormada() {
		// A page other than jrubik.jsp, a jrubik.jsp that only appears inside a query value, and a
		// relative URL all give null.
		assertNull(encoder.encode("http://localhost:8080/app/otra.jsp?a=1", null));
		assertNull(encoder.encode("http://localhost:8080/app/DisplayChart?filename=jrubik.jsp.png", null));
		assertNull(encoder.encode("jrubik.jsp?a=1", null));
	}

	@Test
	public void codificaLosCaracteresNoValidos() {
		String url = "http://h/app/jrubik.jsp?m=[Á b]|\"x\"&p=%41&q=100%";
		String encoded = encoder.getEncodedUrl(url, null);
		// Brackets, the accented letter, the space, the bar and the quotes become escapes; the
		// existing %41 is kept, and the trailing % becomes %25.
		assertEquals("http://h/app/jrubik.jsp?m=%5B%C1%20b%5D%7C%22x%22&p=%41&q=100%25", encoded);
		// Encoding the result again changes nothing, and URI.create must accept it.
		assertEquals(encoded, encoder.encodeURLChars(encoded));
		URI.create(encoded);
	}
}
