// Stand-in for the external solver that reads the equation files (.ecu) and writes the solutions (.sol).
package es.selbezo.sete.solver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lee cada fichero *.ecu de ecuaciones/&lt;usuario&gt; y escribe soluciones/&lt;usuario&gt;/&lt;nombre&gt;.sol
 * con una linea id=1 por celda suprimida e id=0 por las demas.
 * <p>
 * Se suprimen las celdas primarias (estado u); despues, hasta que nada cambia, en cada ecuacion con
 * una sola celda suprimida se suprime la celda no suprimida de menor peso.
 */
public class Solver {

	/** Termino de una ecuacion: id (coeficiente). */
	private static final Pattern TERM = Pattern.compile("(-?\\d+)\\s*\\(([^)]*)\\)");

	public static void main(String[] args) throws Exception {
		String user = System.getProperty("user.name");
		File in = new File("ecuaciones/" + user);
		File out = new File("soluciones/" + user);
		File[] files = in.listFiles();
		if (files == null) {
			System.out.println("No existe la carpeta '" + in + "'.");
			System.exit(1);
		}
		out.mkdirs();
		for (File f : files) {
			if (f.getName().endsWith(".ecu")) {
				String name = f.getName().substring(0, f.getName().length() - ".ecu".length()) + ".sol";
				int n = solve(f, new File(out, name));
				System.out.println(f.getName() + " -> " + name + ": " + n + " celdas suprimidas.");
			}
		}
	}

	/**
	 * Resuelve un fichero de ecuaciones.
	 * @return numero de celdas suprimidas.
	 */
	static int solve(File ecu, File sol) throws Exception {
		Map<String, BigDecimal> pesos = new LinkedHashMap<String, BigDecimal>();
		Set<String> suprimidas = new LinkedHashSet<String>();
		List<List<String>> ecuaciones = new ArrayList<List<String>>();

		BufferedReader reader = new BufferedReader(new FileReader(ecu));
		try {
			reader.readLine(); // nivel de jerarquia
			int celdas = Integer.parseInt(reader.readLine().trim());
			for (int i = 0; i < celdas; i++) {
				// id valor peso estado lb ub lpl upl spl
				String[] p = reader.readLine().trim().split("\\s+");
				pesos.put(p[0], new BigDecimal(p[2]));
				if ("u".equals(p[3])) {
					suprimidas.add(p[0]);
				}
			}
			reader.readLine(); // numero de ecuaciones
			String line;
			while ((line = reader.readLine()) != null) {
				int pos = line.indexOf(':');
				if (pos < 0) {
					continue;
				}
				List<String> ids = new ArrayList<String>();
				Matcher m = TERM.matcher(line.substring(pos + 1));
				while (m.find()) {
					ids.add(m.group(1));
				}
				ecuaciones.add(ids);
			}
		} finally {
			reader.close();
		}

		boolean cambio = true;
		while (cambio) {
			cambio = false;
			for (List<String> ids : ecuaciones) {
				int n = 0;
				String menor = null;
				for (String id : ids) {
					if (suprimidas.contains(id)) {
						n++;
					} else if (pesos.containsKey(id)
							&& (menor == null || pesos.get(id).compareTo(pesos.get(menor)) < 0)) {
						menor = id;
					}
				}
				if (n == 1 && menor != null) {
					suprimidas.add(menor);
					cambio = true;
				}
			}
		}

		PrintWriter writer = new PrintWriter(sol);
		try {
			for (String id : pesos.keySet()) {
				writer.println(id + "=" + (suprimidas.contains(id) ? 1 : 0));
			}
		} finally {
			writer.close();
		}
		return suprimidas.size();
	}
}
