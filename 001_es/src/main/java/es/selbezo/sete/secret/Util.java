/*
 * Static helpers for a cell-suppression workflow over Mondrian OLAP cubes: building key names,
 * running MDX through a MondrianModel, parsing quoted comma-separated settings into sets, pattern
 * maps and member-pair maps, hashing strings to SHA-1 BigIntegers, and gzip-serialising strings.
 * The parsing helpers split on "," between quotes, then strip the remaining outer quotes with
 * getValue. writerEquation and isValid share one signed sum: the first cell's value minus each
 * later cell's value, tested with isCero's tolerance. One static digest is created lazily by
 * getMessageDigest and reused by every bigHashCode call.
 */
package es.selbezo.sete.secret;

import com.teldemex.jpivot.mondrian.MondrianModel;
import com.teldemex.jpivot.mondrian.MondrianQueryAdapter;
import com.teldemex.jpivot.olap.model.Result;
import com.teldemex.jpivot.tags.MondrianModelFactory;
import com.teldemex.wcf.controller.RequestContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import joptsimple.OptionSet;

import mondrian.olap.Cube;
import mondrian.olap.Member;
import mondrian.rolap.RolapCube;
import mondrian.rolap.RolapVirtualCubeMeasure;

import org.apache.log4j.Logger;

public class Util {

	private static final Logger LOGGER = Logger.getLogger(Util.class);

	/**
	 * Matches the "][" between bracketed signature parts; writerEquation turns it into "]\t[" in
	 * debug output.
	 */
	private static final Pattern pattern = Pattern.compile("\\]\\[");

	/**
	 * Splitting "\"a\",\"b\"" on this yields "\"a" and "b\"", whose leftover outer quotes getValue
	 * then removes.
	 */
	private static final Pattern patternCommaSeparator = Pattern.compile("\",\"");

	private static final Pattern patternHyphenSeparator = Pattern.compile("\"-\"");

	private static final Pattern patternSimpleHyphenSeparator = Pattern.compile("-");

	private static MessageDigest md = null;

	public static String getAllCellsTableName(
			String estad) {

		return estad + "__" + "Celdas";
	}

	/**
	 * Each key name is "secreto__" plus estad, scheme, cube and a suffix joined by "__"; estad
	 * "E1", scheme "S", cube "C" gives "secreto__E1__S__C__keys", and the sibling methods differ
	 * only in the suffix.
	 */
	public static String getKeyForKeysPattern(String estad,
			String scheme, String cube) {
		return "secreto__" + estad + "__" + scheme + "__" + cube + "__" + "keys";
	}

	public static String getKeyForPairsPattern(String estad,
			String scheme, String cube) {
		return "secreto__" + estad + "__" + scheme + "__" + cube + "__" + "pairs";
	}

	public static String getKeyForExclusion (String estad,
			String scheme, String cube) {
		return "secreto__" + estad + "__" + scheme + "__" + cube + "__" + "exclusion";
	}

	public static String getKeyForLimit(String estad,
			String scheme, String cube) {
		return "secreto__" + estad + "__" + scheme + "__" + cube + "__" + "limit";
	}

	public static String getKeyForMemberPair(String estad,
			String scheme, String cube) {
		return "secreto__" + estad + "__" + scheme + "__" + cube + "__" + "members";
	}

	/**
	 * Creates a model when none is given, then calls getResult at once, so connection or MDX
	 * errors surface here as exceptions and the returned model already holds its result.
	 */
	public static MondrianModel runQuery(MondrianModel monModel, String dbName, String schemeContent,
			String mdx) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("Provider=mondrian; ");
		sb.append("JdbcDrivers=\"" + PropertiesProvider.getOlapDriverClass());
		sb.append("\"; Jdbc=\"");
		sb.append(PropertiesProvider.getOlapUrlPrefix());
		sb.append(dbName);
		sb.append("\" ");
		sb.append("; JdbcUser=\"" + PropertiesProvider.getOlapUserValue() + "\"");
		sb.append("; JdbcPassword=\"" + PropertiesProvider.getOlapPasswordValue() + "\"");
		// The schema is inlined inside a quoted value, so embedded quotes are doubled: a="x"
		// becomes a=""x"".
		sb.append("; CatalogContent=\"" + schemeContent.replaceAll("\"", "\"\"") + "\"");

		if (monModel == null) {
			monModel = MondrianModelFactory.instance();
		}
		monModel.setMdxQuery(mdx);
		monModel.setConnectString(sb.toString());
		monModel.setConnectProperties(mondrian.olap.Util.parseConnectString(sb.toString()));
		monModel.initialize();
		monModel.getResult();
		return monModel;
	}

	/**
	 * Reuses an already connected model; only the MDX changes, and initialize must run before
	 * getResult.
	 */
	static Result runQuery(MondrianModel monModel, String mdx) throws Exception {
		monModel.setMdxQuery(mdx);
		monModel.initialize();
		return monModel.getResult();
	}

	/**
	 * FileReader uses the platform default charset; "\n" follows every line, so non-empty output
	 * always ends with a newline.
	 */
	public static String read(File f) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(f));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}

		return sb.toString();
	}

	/**
	 * Backslashes are escaped first so the backslash added before each quote is not doubled again;
	 * a'b\ becomes a\'b\\.
	 */
	public static String escape(String s) {
		s = s.replace("\\", "\\\\");
		return s.replace("'", "\\'");
	}

	/**
	 * Null input gives null rather than an empty set; duplicates collapse and order is lost.
	 */
	public static Set<String> getKeys(String allkeys) {
		Set<String> result = null;
		if (allkeys != null) {
			result = new HashSet<String>();
			String[] sKeys = patternCommaSeparator.split(allkeys);
			for (int i = 0; i < sKeys.length; i++) {
				result.add(getValue(sKeys[i]));
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Same parsing as getKeys, but the LinkedHashSet keeps first-seen order.
	 */
	public static Set<String> getKeysPattern(String allkeys) {
		Set<String> result = null;
		if (allkeys != null) {
			result = new LinkedHashSet<String>();
			String[] sKeys = patternCommaSeparator.split(allkeys);
			for (int i = 0; i < sKeys.length; i++) {
				result.add(getValue(sKeys[i]));
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * "\"a\"-\"b\",\"*\"-\"c\"" splits into "a\"-\"b" and "*\"-\"c" after getValue, giving {a=b,
	 * (.+)=c}; entries not splitting into exactly two parts are skipped and a repeated source
	 * overwrites the earlier target.
	 */
	public static Map<String, String> getMapPairPattern(String allPairsPattern) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (allPairsPattern != null) {
			String[] sPair = patternCommaSeparator.split(allPairsPattern);
			for (int i = 0; i < sPair.length; i++) {
				String[] s = patternHyphenSeparator.split(getValue(
						sPair[i]));
				if (s != null && s.length == 2) {
					if ("*".equals(s[0])) {
						map.put("(.+)", s[1]);
					} else {
						map.put(s[0], s[1]);
					}
				}
			}
		}
		return map;
	}

	/**
	 * Each comma entry becomes its own map of ";"-separated key-value items split on a bare "-";
	 * "\"d1-m1;d2;d1-m9\"" gives {d1=m1, d2=null}, as the first value for a key wins and items
	 * with two or more hyphens are dropped.
	 */
	public static List<Map<String, String>> getMapMemberPair(String allMemberPairs) {
		List<Map<String, String>> listaMap = new ArrayList<Map<String, String>>();
		if (allMemberPairs != null) {
			String[] sPair = patternCommaSeparator.split(allMemberPairs);
			for (int i = 0; i < sPair.length; i++) {
				Map<String, String> map = new HashMap<String, String>();
				String[] s = getValue(sPair[i]).split(";");
				if (s != null) {
					for (int j = 0; j < s.length; j++) {
						String[] pares = patternSimpleHyphenSeparator.split(s[j]);
						if (pares.length == 2) {
							if (!map.containsKey(pares[0])) {
								map.put(pares[0], pares[1]);
							}
						} else if (pares.length == 1) {
							if (!map.containsKey(pares[0])) {
								map.put(pares[0], null);
							}
						}
					}
				}
				listaMap.add(map);
			}
		}
		return listaMap;
	}

	/**
	 * Prints one dot per 10 counts and a newline every 800, so 80 dots per line.
	 */
	public static void visualizaTrabajo(int counter) {
		if (counter % 10 == 0) {
			System.out.print(".");
			if (counter % 800 == 0) {
				System.out.println();
			}
		}
	}

	/**
	 * Removes at most one leading and one trailing double quote; null gives "" and a lone "\""
	 * also gives "".
	 */
	public static String getValue(String s) {
		String result = "";
		if (s != null) {
			result = s;
			int length = result.length();
			if (length > 0 && result.charAt(0) == '"') {
				result = result.substring(1, length);
				length--;
			}
			if (length > 0) {
				length--;
				if (result.charAt(length) == '"') {
					result = result.substring(0, length);
				}
			}
		}
		return result;
	}

	/**
	 * A missing option or argument prints the help text and ends the JVM with status 1; the final
	 * return is never reached.
	 */
	public static String getStringValue(OptionSet options, String key,
			String msgHelp) {
		if (options.has(key) && options.hasArgument(key)) {
			return (String) options.valueOf(key);
		} else {
			System.out.println(msgHelp);
			System.exit(1);
		}
		return null;
	}

	/**
	 * Trims one leading and one trailing slash or backslash, but only while longer than one
	 * character, then replaces the remaining separators with "_": "/a/b/" becomes "a_b". Null if
	 * the context, session or String attribute is missing.
	 */
	public static String getStadName(RequestContext context) {
		String estad = null;
		if (context != null && context.getSession() != null) {
			Object value = context.getSession().getAttribute("estad");
			if (value != null && value instanceof String) {
				estad = (String) value;
				if (estad.length() > 1 && estad.endsWith("\\")) {
					estad = estad.substring(0, estad.length() - 1);
				}
				if (estad.length() > 1 && estad.startsWith("\\")) {
					estad = estad.substring(1);
				}
				if (estad.length() > 1 && estad.endsWith("/")) {
					estad = estad.substring(0, estad.length() - 1);
				}
				if (estad.length() > 1 && estad.startsWith("/")) {
					estad = estad.substring(1);
				}
				while (estad.indexOf('/') > -1) {
					estad = estad.replace('/', '_');
				}
				while (estad.indexOf('\\') > -1) {
					estad = estad.replace('\\', '_');
				}
			}
		}
		return estad;
	}

	/**
	 * Context and session must be non-null; a missing attribute yields "".
	 */
	public static String getContextNoNullAttribute(RequestContext context,
			String key) {
		Object value = context.getSession().getAttribute(key);
		if (value == null) {
			value = "";
		}
		return value.toString();
	}

	/**
	 * Compiled patterns are cached by source text; an invalid regex is logged once and cached as
	 * null, so later lookups return null without recompiling.
	 */
	public static Pattern getPattern(Map<String, Pattern> map, String strPattern) {
		Pattern pattern = null;
		if (!map.containsKey(strPattern)) {
			try {
				pattern = Pattern.compile(strPattern);
				map.put(strPattern, pattern);
			} catch (Exception e) {
				map.put(strPattern, null);
				LOGGER.error("Bad Pattern: " + strPattern, e);
			}
		}
		if (pattern == null) {
			pattern = map.get(strPattern);
		}
		return pattern;
	}

	public static MessageDigest getMessageDigest() {
		if (md == null) {
			try {
				md = MessageDigest.getInstance("SHA1");
			} catch (NoSuchAlgorithmException e) {
				// no pasa nunca
			}
		}
		return md;
	}

	/**
	 * digest() resets the shared instance for the next call; BigInteger reads the 20 bytes as
	 * two's complement, so the result can be negative.
	 */
	public static BigInteger bigHashCode(String str) {
		MessageDigest md = getMessageDigest();
		try {
			md.update(str.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			// no pasa nunca
		}
		return new BigInteger(md.digest());
	}

	/**
	 * @param equation
	 * @return true si no hay rellenadas solo una celda
	 */
	static boolean isValid(List<CellInfo> equation) {
		// writerEquation devuelve un distinto de cero, si hay alguna celda
		// implicada que no es suprimida
		// si la celda es suprimida, entonces sera 0
		// y al hacer el sumagorio de las celdas implicadas, entonces tendremos
		// un cero
		// si hay alguna que no es cero, entonces tenemos una ecuacion, y que le
		// hace falta al menos un termino;
		// es decir, que sumas todas menos una, tendremos el valor de la que te
		// haya faltado
		return isCero(writerEquation(null, equation));
	}

	/**
	 * Computes the first cell's value minus each later cell's value, so 10 with parts 4 and 6
	 * gives 0. A non-null sb also receives each cell's hash, followed by " (-1) " for the first
	 * and " (1) " for the rest, plus signature and value in debug mode; isValid passes null to get
	 * only the sum.
	 */
	static double writerEquation(StringBuilder sb, List<CellInfo> equation) {
		CellInfo first = null;
		double totalVal = 0;
		for (CellInfo ci : equation) {
			if (sb != null) {
				sb.append(ci.bigHashCode());
				if (PropertiesProvider.isDebugJCsp()) {
					String sigNature = pattern.matcher(ci.getSignature()).replaceAll(
							"]\t[");
					sb.append(sigNature);
					sb.append(" valor= ");
					sb.append(ci.valor);
				}
			}
			if (first == null) {
				totalVal = ci.valor;
				if (sb != null) {
					sb.append(" (-1) ");
				}
				first = ci;
			} else {
				totalVal -= ci.valor;
				if (sb != null) {
					sb.append(" (1) ");
				}
			}
		}
		return totalVal;
	}

	/**
	 * Lists the query's cube first; for a virtual RolapCube it adds each distinct base cube behind
	 * the query's measures in discovery order.
	 */
	public static List<String> getCubes(MondrianModel momModel) {
		List<String> cubes = new ArrayList<String>();
		Cube monCube = ((MondrianQueryAdapter) momModel.getQueryAdapter()).getMonQuery().getCube();
		cubes.add(monCube.getName());
		if (monCube instanceof RolapCube) {
			RolapCube rolapCube = (RolapCube) monCube;
			if (rolapCube.isVirtual()) {
				Set<Member> medidas = ((MondrianQueryAdapter) momModel.getQueryAdapter()).getMonQuery()
						.getMeasuresMembers();
				for (Member m : medidas) {
					if (m instanceof RolapVirtualCubeMeasure) {
						RolapVirtualCubeMeasure vM = (RolapVirtualCubeMeasure) m;
						if (!cubes.contains(vM.getCube().getName())) {
							cubes.add(vM.getCube().getName());
						}
					}
				}
			}
		}
		return cubes;
	}

	/**
	 * False for a null model or a cube that is not a RolapCube.
	 */
	public static boolean isVirtualCubeActive(MondrianModel momModel) {
		boolean result = false;
		if (momModel != null) {
			Cube monCube = ((MondrianQueryAdapter) momModel.getQueryAdapter()).getMonQuery().getCube();
			if (monCube instanceof RolapCube) {
				result = ((RolapCube) monCube).isVirtual();
			}
		}
		return result;
	}

	/**
	 * Strict bounds: 0.000005 counts as zero, 0.00001 does not.
	 */
	public static final boolean isCero(double value) {
		return (value > -0.000009 && value < 0.000009);
	}

	/**
	 * Null or empty text gives a zero-length array, not a gzip stream. Closing the object stream
	 * writes the gzip trailer before toByteArray reads the buffer.
	 */
	public static final byte[] compress(String text) {
		if (text == null || text.length() == 0) {
			return new byte[0];
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				GZIPOutputStream gz = new GZIPOutputStream(bos);
				ObjectOutputStream oos = new ObjectOutputStream(gz);
				oos.writeObject(text);
				oos.flush();
				oos.close();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bos.toByteArray();
		}
	}

	/**
	 * Reverses compress; null gives null. Bytes that are not gzip-serialised raise IOException and
	 * are decoded with the default charset, so the empty array from compress returns "".
	 */
	public static final String uncompress(byte[] bytes) {
		String result = null;
		if (bytes != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			try {
				GZIPInputStream gs = new GZIPInputStream(bis);
				ObjectInputStream ois = new ObjectInputStream(gs);
				result = (String) ois.readObject();
				ois.close();
				bis.close();
			} catch (IOException e) {
				// Puede ser que lo haya grabado sin compresion, lo devolvemos sin comprimir
				result = new String(bytes);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
