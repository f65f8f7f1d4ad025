/*
 * Checks Contexto's retry mode: a failed URL is recorded once, retry mode narrows getUrls to the
 * failed URLs while keeping the initial list, and leaving it puts back the initial list.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

public class ContextoTest {

	@Test
	public void reintentaSoloLasUrlsConError() throws Exception {
		URL a = new URL("http://h/a.jsp"), b = new URL("http://h/b.jsp"), c = new URL("http://h/c.jsp");
		URL d = new URL("http://h/d.jsp");
		Contexto contexto = new Contexto();
		contexto.getUrls().addAll(Arrays.asList(a, b, c));
		contexto.addUrlError(b);
		// Adding b twice still leaves one entry in getUrlError.
		contexto.addUrlError(b);
		assertEquals(Arrays.asList(b), contexto.getUrlError());

		contexto.setRecuperandoErrores(true);
		assertEquals(Arrays.asList(b), contexto.getUrls());
		assertEquals(Arrays.asList(a, b, c), contexto.getUrlsIniciales());
		contexto.getUrls().add(d);

		contexto.setRecuperandoErrores(false);
		// d, added during the retry, now follows a, b and c in the restored list.
		assertEquals(Arrays.asList(a, b, c, d), contexto.getUrls());
	}
}
