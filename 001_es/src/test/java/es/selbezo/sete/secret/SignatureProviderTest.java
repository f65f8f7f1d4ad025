/*
 * Builds one MDX result on the sample schema through HostExample and checks the signatures
 * SignatureProvider gives its cells. A signature starts with the measure, then lists the context
 * members in the cube's dimension order. A calculated measure is replaced by its tuple or turned
 * into a linear formula. Other tests cover the excluded-measure path, a model with no result, the
 * signed SHA-1 from Util.bigHashCode, and the Util helpers that build the statistics name and the
 * cache keys.
 */
package es.selbezo.sete.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teldemex.jpivot.example.HostExample;
import com.teldemex.jpivot.mondrian.MondrianModel;
import com.teldemex.jpivot.olap.model.Cell;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Signatures of cells of the sample schema (database irpf), and the hash and key building they
 * rest on.
 */
public class SignatureProviderTest {

	/**
	 * Territorio then Tramo sits between the measure and Sexo in every expected signature. The
	 * query's rows run Sexo, Tramo, Territorio, so this shows the signature follows the cube's
	 * order and not the axis order.
	 */
	private static final String CONTEXT = "[Territorio].[Alava].[Llodio][Tramo].[Medio]";

	/** One row (Hombre, Medio, Llodio: axis order unlike the cube's); columns Rendimientos, Base, Mujeres. */
	private static List<Cell> cells(MondrianModel[] model) throws Exception {
		// The one-slot array works as an out parameter, because callers need both the model, to
		// build a SignatureProvider, and its cells.
		model[0] = HostExample.model(new File("../stubs/jpivot/example/webroot"),
				"SELECT {[Measures].[Rendimientos], [Measures].[Base], [Measures].[Mujeres]} ON COLUMNS, "
				+ "CrossJoin({[Sexo].[Hombre]}, CrossJoin({[Tramo].[Medio]}, {[Territorio].[Alava].[Llodio]})) ON ROWS FROM [Renta]");
		// With a single row, indexes 0, 1 and 2 are the three measure columns in SELECT order.
		return model[0].getResult().getCells();
	}

	@Test
	public void firmasEnElOrdenDelCuboConTuplasYFormulas() throws Exception {
		MondrianModel[] model = new MondrianModel[1];
		List<Cell> cells = cells(model);
		SignatureProvider sp = new SignatureProvider(model[0]);

		// A null exclusion set means no measure is excluded.
		SecretInfo rendimientos = sp.getSecretInfo("Irpf", "Renta", cells.get(0), null);
		assertEquals("[Measures].[Rendimientos]" + CONTEXT + "[Sexo].[Hombre]", rendimientos.getSignature());
		// There is one flag per signature part (measure, Territorio, Tramo, Sexo), and none of
		// these members has children.
		assertEquals("[false][false][false][false]", rendimientos.getHasChildren());
		assertEquals("", rendimientos.getFormula());

		SecretInfo base = sp.getSecretInfo("Irpf", "Renta", cells.get(1), null);
		assertEquals("[Measures].[Base]" + CONTEXT + "[Sexo].[Hombre]", base.getSignature());
		// Base is a linear calculated measure: its terms use bare measure names, the coefficient
		// stays a fraction, and getMeasures lists the measures in the order they appear.
		assertEquals("[Rendimientos]-1/2[Deducciones]", base.getFormula());
		assertEquals(Arrays.asList("[Rendimientos]", "[Deducciones]"), base.getMeasures());

		// the tuple (Declarantes, [Sexo].[Mujer]) replaces the measure and the Sexo member
		SecretInfo mujeres = sp.getSecretInfo("Irpf", "Renta", cells.get(2), null);
		// The cell's row says Hombre, but after the tuple replaces it the measure is Declarantes
		// and the Sexo part is Mujer.
		assertEquals("Declarantes", mujeres.getMeasure());
		assertEquals("[Measures].[Declarantes]" + CONTEXT + "[Sexo].[Mujer]", mujeres.getSignature());
		// For a measure that is not excluded, getSignature and getSecretInfo yield the same
		// signature.
		assertEquals(mujeres.getSignature(), sp.getSignature("Irpf", "Renta", cells.get(2), null).getSignature());
	}

	@Test
	public void medidaExcluidaSinInfoYFirmadaSinAnalizar() throws Exception {
		MondrianModel[] model = new MondrianModel[1];
		List<Cell> cells = cells(model);
		// Excluding Mujeres makes getSecretInfo return null, while getSignature still signs the
		// cell unanalysed: the measure stays Mujeres and Sexo keeps the row's Hombre.
		assertNull(new SignatureProvider(model[0]).getSecretInfo("Irpf", "Renta", cells.get(2), Collections.singleton("Mujeres")));
		Signature sig = new SignatureProvider(model[0]).getSignature("Irpf", "Renta", cells.get(2), Collections.singleton("Mujeres"));
		assertEquals("[Measures].[Mujeres]" + CONTEXT + "[Sexo].[Hombre]", sig.getSignature());
	}

	@Test
	public void hijosDeLosMiembrosDeLaTuplaYModeloSinIniciar() throws Exception {
		// Sexo is not on an axis: the tuple member [Sexo].[Mujer] replaces [Sexo].[Total]
		MondrianModel model = HostExample.model(new File("../stubs/jpivot/example/webroot"),
				"SELECT {[Measures].[Mujeres]} ON COLUMNS, {[Territorio].[Alava].[Llodio]} ON ROWS FROM [Renta]");
		Cell cell = model.getResult().getCells().get(0);
		SecretInfo mujeres = new SignatureProvider(model).getSecretInfo("Irpf", "Renta", cell, null);
		// Tramo is on no axis, so its default Total fills that part, and the tuple's
		// [Sexo].[Mujer] replaces the Sexo default.
		assertEquals("[Measures].[Declarantes][Territorio].[Alava].[Llodio][Tramo].[Total][Sexo].[Mujer]", mujeres.getSignature());
		// The only true flag is Tramo's Total, the one member here with children.
		assertEquals("[false][false][true][false]", mujeres.getHasChildren());
		// a model whose result cannot be had signs nothing
		SignatureProvider sp = new SignatureProvider(new MondrianModel());
		// Both methods return null instead of throwing when the model yields no result.
		assertNull(sp.getSignature("Irpf", "Renta", cell, null));
		assertNull(sp.getSecretInfo("Irpf", "Renta", cell, null));
	}

	@Test
	public void bigHashCodeEsElSha1ConSigno() {
		BigInteger sha1 = new BigInteger("a9993e364706816aba3e25717850c26c9cd0d89d", 16);
		// The first digest byte is above 0x7f, so reading the 20 bytes as two's complement gives
		// the unsigned digest minus 2^160.
		assertEquals(sha1.subtract(BigInteger.ONE.shiftLeft(160)), Util.bigHashCode("abc"));
		assertEquals(Util.bigHashCode("abc"), Util.bigHashCode("abc"));
	}

	@Test
	public void nombreDeEstadisticaYClaves() {
		Map<String, Object> session = new HashMap<String, Object>();
		// Leading and trailing separators, slash or backslash, are dropped and an inner one
		// becomes '_'. A lone "/" gives "_", not an empty name.
		String[][] cases = { { "/irpf/2012/", "irpf_2012" }, { "\\irpf\\2012\\", "irpf_2012" }, { "/", "_" } };
		for (String[] c : cases) {
			session.put("estad", c[0]);
			assertEquals(c[1], Util.getStadName(HostExample.context(null, session, session)));
		}
		// A value that is not a String gives a null name.
		session.put("estad", 2012);
		assertNull(Util.getStadName(HostExample.context(null, session, session)));
		// The key joins "secreto", the statistics name, the schema, the cube and "keys" with
		// double underscores.
		assertEquals("secreto__irpf_2012__Irpf__Renta__keys", Util.getKeyForKeysPattern("irpf_2012", "Irpf", "Renta"));
		// The quoted items come back unquoted, in the order given.
		assertEquals(Arrays.asList("B", "A"), Arrays.asList(Util.getKeysPattern("\"B\",\"A\"").toArray()));
		// Each "k"-"v" pair becomes a map entry, with "*" turned into the regex (.+), and the
		// unpaired "C" adds nothing.
		assertEquals("{(.+)=X, A=B}", Util.getMapPairPattern("\"*\"-\"X\",\"A\"-\"B\",\"C\"").toString());
	}
}
