/*
 * Parses once a query with three calculated measures plus the cube measures Mujeres and Media,
 * then runs over a measure's expression the visitor MdxVisitorFactory picks for it. The tests
 * check what the visitor collects: the measure a reference or tuple stands for, the tuple members,
 * and for a linear expression a flattened formula with its measure list. The query is static and
 * built in @BeforeClass, so every test shares it and only reads it.
 */
package es.selbezo.sete.secret.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teldemex.jpivot.example.HostExample;

import java.io.File;
import java.util.Arrays;

import mondrian.olap.Formula;
import mondrian.olap.Member;
import mondrian.olap.Query;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MdxVisitorBase sobre expresiones que Mondrian analiza en el esquema de ejemplo (base de datos irpf).
 */
public class MdxVisitorBaseTest {

	private static Query query;

	@BeforeClass
	public static void parse() throws Exception {
		query = HostExample.model(new File("../stubs/jpivot/example/webroot"),
				"WITH MEMBER [Measures].[Ref] AS '[Measures].[Declarantes]'"
				+ " MEMBER [Measures].[Lineal] AS '2 * [Measures].[Base] - [Measures].[Declarantes] / 4 + (3/2) * [Measures].[Ref]'"
				+ " MEMBER [Measures].[Constante] AS '[Measures].[Declarantes] + 1'"
				+ " SELECT {[Measures].[Ref], [Measures].[Lineal], [Measures].[Constante], [Measures].[Mujeres], [Measures].[Media]} ON COLUMNS FROM [Renta]")
				.getQueryAdapter().getMonQuery();
	}

	/**
	 * Searches cube measures first, then the WITH formulas, and the last match wins; the name must
	 * exist, since a null measure is dereferenced below.
	 */
	private static MdxVisitorBase visit(String name) {
		Member measure = null;
		for (Member m : query.getMeasuresMembers()) {
			if (m.getName().equals(name)) {
				measure = m;
			}
		}
		for (Formula f : query.getFormulas()) {
			if (f.getMdxMember().getName().equals(name)) {
				measure = f.getMdxMember();
			}
		}
		// The visitor collects nothing until the expression accepts it.
		MdxVisitorBase visitor = MdxVisitorFactory.getVisitor(measure);
		measure.getExpression().accept(visitor);
		return visitor;
	}

	@Test
	public void referenciaDaLaMedidaEmbebida() {
		// Formula 0 is Ref, and a visitor that has visited nothing reports not OK, no embedded
		// measure and an empty tuple.
		MdxVisitorBase unused = MdxVisitorFactory.getVisitor(query.getFormulas()[0].getMdxMember());
		assertFalse(unused.isOK());
		assertNull(unused.getEmbebed());
		assertTrue(unused.getTuple().isEmpty());

		MdxVisitorBase v = visit("Ref");
		assertTrue(v.isOK());
		assertEquals("Declarantes", v.getEmbebed().getName());
		assertTrue(v.getTuple().isEmpty());
		// A plain reference yields no formula.
		assertFalse(v.containsFormula());
	}

	@Test
	public void tuplaDaLaMedidaYLosMiembros() {
		MdxVisitorBase v = visit("Mujeres");
		assertTrue(v.isOK());
		assertEquals("Declarantes", v.getEmbebed().getName());
		assertEquals(1, v.getTuple().size());
		// Mujeres is a cube measure defined by a tuple, so the visitor gives Declarantes plus the
		// member [Sexo].[Mujer].
		assertEquals("[Sexo].[Mujer]", v.getTuple().get(0).getUniqueName());
		assertFalse(v.containsFormula());
	}

	@Test
	public void formulaLinealSiguiendoLasCalculadas() {
		MdxVisitorBase v = visit("Lineal");
		assertTrue(v.isOK());
		// For a formula, the embedded member is the measure itself.
		assertEquals("Lineal", v.getEmbebed().getName());
		assertTrue(v.containsFormula());
		// Base = [Rendimientos] - [Deducciones] / 2, Ref = [Declarantes]
		assertEquals("2[Rendimientos]-2/2[Deducciones]-1/4[Declarantes]+3/2[Declarantes]", v.getFormula());
		// Each measure appears once, quoted, in order of first appearance.
		assertEquals(Arrays.asList("\"[Rendimientos]\"", "\"[Deducciones]\"", "\"[Declarantes]\""),
				v.getMeasuresInFormula());
	}

	@Test
	public void noLinealYVisitanteDummyNoSonOK() {
		assertFalse(visit("Media").isOK());
		// Constante has a constant term, and the visitor rejects it.
		assertFalse(visit("Constante").isOK());
		MdxVisitorBase dummy = MdxVisitorFactory.getVisitorDummy();
		// Even after visiting Ref, the dummy visitor is not OK.
		query.getFormulas()[0].getMdxMember().getExpression().accept(dummy);
		assertFalse(dummy.isOK());
		assertNull(dummy.getEmbebed());
	}
}
