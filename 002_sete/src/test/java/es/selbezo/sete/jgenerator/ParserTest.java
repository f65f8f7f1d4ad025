/*
 * Checks that Tester.parser finds a named attribute's quoted value and stores its bounds in
 * urlInfo; the href helper cuts the value out of the line with those bounds.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParserTest {

	private final Tester parser = new Tester();

	/**
	 * startComillas and endComillas give the value's start and end, so substring returns it
	 * without the quotes.
	 */
	private String href(String line) {
		assertTrue(line, parser.parser(line, "href", 0));
		return line.substring(parser.urlInfo.startComillas, parser.urlInfo.endComillas);
	}

	@Test
	public void encuentraElHref() {
		assertEquals("a.html", href("<a href=\"a.html\">"));
		assertEquals("b.html", href("<a class=x href = 'b.html'>"));
		// An attribute inside an HTML comment is skipped, and the next one is found.
		assertEquals("d.html", href("<!-- <a href=\"x.html\"> --><a href=\"d.html\">"));
		// The name must stand alone as an attribute: a dotted prefix or a longer name does not
		// match.
		assertFalse(parser.parser("x.href=\"e.html\"", "href", 0));
		assertFalse(parser.parser("<a hrefs=\"e.html\">", "href", 0));
		// la linea acaba tras el nombre del atributo, o con solo espacios
		assertFalse(parser.parser("<a href", "href", 0));
		assertFalse(parser.parser("<a href  ", "href", 0));
	}
}
