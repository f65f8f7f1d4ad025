/*
 * Tests the equations a Group builds from CellInfo lists and the .ecu file JcspWriter writes from
 * them. The cell helper sets peso equal to valor, and h gives the hash text used in the expected
 * lines.
 */
package es.selbezo.sete.secret;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Ecuaciones de un grupo (Group) y el fichero .ecu que escribe JcspWriter.
 */
public class JcspWriterTest {

	static CellInfo cell(String medida, double valor, int primario, String formula) {
		CellInfo ci = new CellInfo();
		ci.signature = "[Measures].[" + medida + "]";
		ci.bigHashCode = Util.bigHashCode(ci.signature);
		ci.medida = medida;
		ci.valor = valor;
		ci.peso = valor;
		ci.primario = primario;
		ci.formula = formula;
		return ci;
	}

	static String h(String medida) {
		return Util.bigHashCode("[Measures].[" + medida + "]").toString();
	}

	@Test
	public void calculateEquationExpandsDivisionsAndCoefficients() {
		// Each measure of the formula becomes a term, and 1/4 is written as +0.25. The total T is
		// written first with coefficient 1.
		CellInfo t = cell("T", 10, 0, "[A]+1/4[B]");
		assertEquals("0 3 : " + h("T") + " (1) " + h("A") + " (1) " + h("B") + " (+0.25) ",
				new Group(1).getCalculateEquation(t));
		// cocientes sin redondear ni separador de miles; 1/2 no se sustituye dentro de 11/2
		assertEquals("0 3 : " + h("T") + " (1) " + h("A") + " (-0.3333333333333333) " + h("B") + " (+2500) ",
				new Group(1).getCalculateEquation(cell("T", 10, 0, "-1/3[A]+5000/2[B]")));
		assertEquals("0 3 : " + h("T") + " (1) " + h("A") + " (+0.5) " + h("B") + " (+5.5) ",
				new Group(1).getCalculateEquation(cell("T", 10, 0, "+1/2[A]+11/2[B]")));
	}

	@Test
	public void minTotalesCountsATrailingTrue() {
		for (String totales : new String[] { "true", "false,true" }) {
			CellInfo ci = cell("A", 1, 0, null);
			ci.totales = totales;
			Group gr = new Group(1);
			gr.add(0, Arrays.asList(ci, cell("B", 1, 0, null)));
			// Both a single true and a list ending in true count as one total.
			assertEquals(totales, 1, gr.getMinTotales());
		}
	}

	@Test
	public void validEquationsCountTheirFormula() {
		Group gr = new Group(1);
		assertEquals(true, gr.add(0, Arrays.asList(cell("T", 10, 0, "[A]+[B]"), cell("A", 4, 1, null), cell("B", 6, 0, null))));
		assertEquals(true, gr.add(1, Arrays.asList(cell("X", 5, 0, null), cell("Y", 2, 0, null))));
		// An equation with a single cell is refused, so Z does not count.
		assertEquals(false, gr.add(0, Arrays.asList(cell("Z", 1, 0, null))));
		// la primera vale y tiene formula (2); la segunda no suma cero
		assertEquals(2, gr.getValidEcuationsCount());
		// Five cells: T, A and B, then X and Y.
		assertEquals(5, gr.getCellsCount());
	}

	@Test
	public void writesCellLinesAndOneLinePerCountedEquation() throws Exception {
		Group gr = new Group(1);
		gr.add(0, Arrays.asList(cell("T", 10, 0, "[A]+[B]"), cell("A", 4, 1, null), cell("B", 6, 0, null)));
		gr.add(1, Arrays.asList(cell("X", 5, 0, null), cell("Y", 5, 0, null), cell("Z", 0, 0, null)));
		File f = File.createTempFile("csp", ".ecu");
		new JcspWriter(null, gr, f, 6, false).write();
		List<String> lines = Files.readAllLines(f.toPath());
		f.delete();

		assertEquals("0", lines.get(0));
		assertEquals("6", lines.get(1));
		int nEq = Integer.parseInt(lines.get(8));
		assertEquals(3, nEq);
		assertEquals(9 + nEq, lines.size());
		// The sum equation puts the total on the other side with -1. A formula cell then adds its
		// own calculated equation on the next line.
		assertEquals("0 3 : " + h("T") + " (-1) " + h("A") + " (1) " + h("B") + " (1) ", lines.get(9));
		assertEquals(new Group(1).getCalculateEquation(cell("T", 10, 0, "[A]+[B]")), lines.get(10));
		for (String line : lines.subList(2, 8)) {
			String[] p = line.trim().split("\\s+");
			if (p[0].equals(h("A"))) {
				// The primary cell A gets the status u, while B, which is not primary, gets s.
				assertArrayEquals(new String[] { h("A"), "4", "4", "u", "0", "100", "3", "3", "0.0" }, p);
			} else if (p[0].equals(h("B"))) {
				assertArrayEquals(new String[] { h("B"), "6", "6", "s", "0", "100", "0", "0", "0.0" }, p);
			} else if (p[0].equals(h("Z"))) {
				// Z has the value 0 and gets the status z.
				assertEquals("z", p[3]);
			}
		}
	}
}
