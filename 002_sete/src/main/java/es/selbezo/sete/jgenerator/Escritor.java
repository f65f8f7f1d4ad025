/*
 * Writes one fetched page, held in a StringBuilder, to a local file line by line while rewriting
 * it for offline use. run can first make tables accessible across the whole buffer; escribe then
 * sends each non-blank line through error detection, NaN/Infinity warnings, href rewriting
 * (replaceHash, which also queues new pages through addUrl and canAdd), chart and map image
 * relocation and metadata extraction, and finally normalizes it for HTML or XML output. Metadata,
 * charts, maps and error URLs go into the shared Contexto. The per-instance counters and
 * liveMenu2Paths carry state from one line to later ones. After writing, selected files are handed
 * to a translator thread.
 */
package es.selbezo.sete.jgenerator;

import es.selbezo.sete.accessibility.AccessibilityTransformer;
import es.selbezo.sete.statichtmltranslator.StringNormalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class Escritor extends Parser {

	/**
	 * The three line-break spellings are matched literally; normalizeHtml rewrites only this first
	 * one to "<br/>", while normalizePdf deletes all three.
	 */
	private static final Pattern patternBr = Pattern
			.compile("<br />", Pattern.LITERAL);

	private static final Pattern patternBr1 = Pattern
			.compile("<br/>", Pattern.LITERAL);

	private static final Pattern patternBr2 = Pattern
			.compile("<BR />", Pattern.LITERAL);

	/**
	 * Leading run of spaces and tabs; patternSpaceTAB below is the trailing run, and normalizePdf
	 * strips both from each line.
	 */
	private static final Pattern patternTAB = Pattern.compile("^[ \\t]+");

	private static final Pattern patternSpaceTAB = Pattern
			.compile("[ \\t]+$");

	// Comentarios HTML con contenido (no elimina <!---->)
	private static final Pattern patternComents = Pattern
			.compile("<!\\-\\-[^$^].+\\-\\-\\>");

	private static final Pattern patternSpaceHtml = Pattern
			.compile("&nbsp;", Pattern.LITERAL);

	private static final Pattern patternImg = Pattern.compile("<img ",
			Pattern.LITERAL);

	private static final Pattern patternImgSrc = Pattern.compile(" src=\"",
			Pattern.LITERAL);
	
	/**
	 * getMetadata cuts the fixed opening and closing parts of these marker comments by character
	 * position, so its substring offsets must match these literals.
	 */
	private static final Pattern patternIDHoja = Pattern.compile("<!--idHoja.+idHoja-->");
	private static final Pattern patternHierarchies = Pattern.compile("<!--hierarchies.+_\\$_hierarchies-->");
	
	private static final Pattern patternMembersHier = Pattern.compile("<!--membersHier.+_\\$_membersHier-->");

	private static final Pattern patternTitle = Pattern.compile( "<!--title.+title-->");
	
	/**
	 * One bracketed member such as "[North]", with no '[' or '^' inside the brackets.
	 */
	private static final Pattern patternMember = Pattern.compile("\\[[^\\[^]+\\]");
	
	private static final Pattern patternNaN = Pattern.compile(">NaN<", Pattern.LITERAL);
	
	private static final Pattern patternInfinity = Pattern.compile(">Infinity<", Pattern.LITERAL);

	/**
	 * Stays null only with the no-argument constructor; the writing, logging and metadata steps
	 * all dereference it.
	 */
	private File file = null;
	
	/**
	 * Copied once from the context at construction; in recovery mode showError logs errors and
	 * canAdd also skips URLs in the context's initial list.
	 */
	private boolean recuperandoErrores;

	/**
	 * Set when the liveMenu2 menu line is read and kept for the rest of the page, so every
	 * Metadata built on a later line gets these tree paths.
	 */
	private List<String> liveMenu2Paths;
	
	/**
	 * Incremented for each chart found (mapCounter for each map), giving every image of this page
	 * a distinct name prefix.
	 */
	private int chartCounter;
	
	private int mapCounter;
	

	/** TODO su uso solo es para el test */
	public Escritor() {
		super(null, new Contexto(), null);
	}

	public Escritor(File file, StringBuilder sb, Contexto contexto, URL src) {
		super(sb, contexto, src);
		this.file = file;
		if (contexto != null) {
			recuperandoErrores = contexto.isRecuperandoErrores();
		}
	}

	/**
	 * Los datos en el contenedor <code>sb</code>, se convierten a fichero.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Accessibility runs on the whole buffer before escribe, because tables span many lines;
		// escribe then reads the transformed text.
		if (setting.isAccesible()) {
			makeAccesible(sb);
		}
		escribe();
		// translate must come after escribe, because it passes the file that escribe has just
		// written and closed to the translator thread.
		translate();
	}

	private void translate() {
		// Only in extract mode, only when files are written, and only for names starting with
		// jrubik, home or mapa in any case; the thread is not joined, so run can return while it
		// is still working.
		if (file != null && Setting.TRANSLATE.EXTRACT == setting.getTranslate()
				&& setting.isWriteFiles() && isProcesable(file)) {
			File in = file;
			File out = new File(setting.getFolderEstad_Lang_Base(), in
					.getName());
			RunnableTranslator rTrans = new RunnableTranslator(in, out);
			new Thread(rTrans).start();
		}
	}

	private boolean isProcesable(File f) {
		String name = f.getName().toLowerCase();
		return name.startsWith("jrubik") || name.startsWith("home")
				|| name.startsWith("mapa");
	}

	/**
	 * Escribe en el fichero <tt>file</tt> el contenido de <tt>sb</tt>,
	 * procesado linea a linea.
	 */
	private void escribe() {

		getIniTime();

		// Each line is trimmed and tested on its own; lines left empty are skipped entirely and
		// never written.
		StringReader sr = new StringReader(sb.toString());
		BufferedReader br = new BufferedReader(sr);
		PrintWriter pw = null;

		try {

			// With writing off, pw stays null, yet every line still goes through the pipeline, so
			// URLs, charts, maps and metadata are still collected.
			if (setting.isWriteFiles()) {
				pw = new PrintWriter(new FileWriter(file));
			}

			String line;
			String msg;

			boolean error = false;

			while ((line = br.readLine()) != null) {

				line = line.trim();
				msg = patternTAB.matcher(line).replaceAll("");

				if (msg.length() > 0) {

					// The short-circuit stops checking once the first error line is found, so the
					// source URL is added to the context at most once per page; with stop-on-error
					// the whole JVM exits with status 1 part way through the file.
					if (!error && (error = checkError(line))) {
						contexto.addUrlError(src);
						showError();
						if (setting.isOnErrorStop()) {
							msg = "\n------- Termindado a causa del ERROR. ---------------------------------";
							Log.println(msg);
							System.exit(1);
						}
					}
					
					
					checkBadNumbers(line);
					
					// Order matters: hrefs are rewritten first, then image URLs, and metadata
					// markers are cut out before normalize so they never reach the output.
					line = replaceHash(line, 0);
					
					line = getImageURL(line);

					line = getMetadata(line);
					
					checkAccesiblity(line);

					if (setting.isWriteFiles()) {

						String normalLine = normalize(line);

						if (normalLine.length() > 0) {
							// With RemoveBreakLine set, the lines are written with no separator
							// between them.
							if (Setting.getInstance().isRemoveBreakLine()) {
								pw.print(normalLine);
							}
							else {
								pw.println(normalLine);
							}
						}
					}

				}
			}

		} catch (IOException e) {
			// The UnsupportedEncodingException from replaceHash is an IOException, so it also
			// lands here: it is logged, the remaining lines are skipped, and finally still closes
			// the file.
			Log.print(e);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
		printInfo(false);
	}
	
	/**
	 * Only logs warnings for NaN or Infinity written as a whole element text, such as ">NaN<"; the
	 * line itself is left unchanged.
	 */
	private void checkBadNumbers(String line) {
		String msg = " en: \n\tURL: " + src.toString() + "\n\tFichero: "
		+ file.getAbsolutePath();
		Matcher matcher = patternNaN.matcher(line);
		if (matcher.find()) {
			Log.printGenerationError("Warning: Encontado NaN" + msg);
		}
		matcher = patternInfinity.matcher(line);
		if (matcher.find()) {
			Log.printGenerationError("Warning: Encontado Infinity" + msg);
		}
	}

	/**
	 * Works only when metadata writing is on; otherwise the line is returned untouched.
	 */
	private String getMetadata(String line) {
		if (setting.isWriteMetadata()) {
			if (line.indexOf("<ul class=\"menu\" id=\"liveMenu2\">") > -1) {
				liveMenu2Paths = getSheetPath(line);
			}
			// A new Metadata is built for every line; if an id is found and the context already
			// holds that id, the registered object is used instead, so hierarchies and title from
			// later lines merge into it.
			Metadata metadata = new Metadata();
			if (liveMenu2Paths != null) {
				metadata.getTreePaths().addAll(liveMenu2Paths);
			}
			metadata.setHref(file.getName());

			Matcher matcher = patternIDHoja.matcher(line);
			if (matcher.find()) {
				String id = matcher.group();
				// "<!--idHoja" is 10 characters and "idHoja-->" is 9, so length > 19 means a
				// non-empty id; "<!--idHoja42idHoja-->" gives "42".
				if (id.length() > 19) {
					id = id.substring(10, id.length() - 9);
					metadata.setIdHoja(id);
					line = matcher.replaceAll("");
				}
			}
			
			if (metadata.getIdHoja() != null) {
				Metadata meta = contexto.getMetadataByIdHoja(metadata.getIdHoja());
				if (meta != null) {
					metadata = meta;
				}
			}
			
			matcher = patternHierarchies.matcher(line);
			if (matcher.find()) {
				String sHierarchies = matcher.group();
				// Cuts the 15-character opening and the 17-character "_$_hierarchies-->":
				// "<!--hierarchies_$_A_$_B_$_hierarchies-->" gives "_$_A_$_B", then "A_$_B", then
				// A and B, each added only if not already present.
				sHierarchies  = sHierarchies.substring(15, sHierarchies.length()-17);
				if (sHierarchies.startsWith("_$_")) {
					sHierarchies = sHierarchies.substring(3);
				}
				String[] hiers = sHierarchies.split("_\\$_");
				for (String hier : hiers) {
					if (!metadata.getHierarchies().contains(hier)) {
						metadata.getHierarchies().add(hier);
					}
				}
				line = matcher.replaceAll("");
			}
			
			// add Members for each hierarchy
			matcher = patternMembersHier.matcher(line);
			if (matcher.find()) {
				String sHierarchies = matcher.group();
				// Drops 18 leading characters, the 15-character opening plus a three-character
				// separator such as "_$_", and the 17-character closing;
				// "<!--membersHier_$_Area[North][South]_$_membersHier-->" yields hierarchy Area
				// with members North and South.
				sHierarchies = sHierarchies.substring(18, sHierarchies.length()-17);
				String[] hiers = sHierarchies.split("_\\$_");
				for (String menHier : hiers) {
					int start = menHier.indexOf('[');
					// start > 0 requires a non-empty hierarchy name before the first '['; entries
					// without a bracket are skipped.
					if (start > 0) {
						String hier = menHier.substring(0, start);
						Matcher memberMatcher = patternMember.matcher(menHier);
						while(memberMatcher.find()) {
							String rawValue = memberMatcher.group();
							String member = unBranche(rawValue);
							// addMember is static, so members gather under the hierarchy name
							// across all pages, not in this Metadata.
							Metadata.addMember(hier, member);
						}
					}
				}
				line = matcher.replaceAll("");
			}

			matcher = patternTitle.matcher(line);
			if (matcher.find()) {
				String title = matcher.group();
				if (title.length() > 17) {
					// "<!--title" is 9 characters and "title-->" is 8. Because the check is length
					// > 17, titles of one or more characters are taken and removed from the
					// line.
					title = title.substring(9, title.length() - 8);
					metadata.setTitle(title);
					line = matcher.replaceAll("");
				}
			}
			
			// A sheet is registered only once, and only when it has an id and at least one
			// hierarchy. The shared list is locked while looking up and adding.
			if ((metadata.getIdHoja()!= null)
					&&  (!metadata.getHierarchies().isEmpty())) {
				List<Metadata> metadatos = contexto.getMetadatos();
				synchronized (metadatos) {
					Metadata meta = contexto.getMetadataByIdHoja(metadata.getIdHoja());
					if (meta == null) {
						metadatos.add(metadata);
					}
				}
			}			
		}
		
		return line;
	}
	
	/**
	 * Quita el primer y el ultimo caracter (los corchetes).
	 */
	private String unBranche(String name) {
		// Expects a string of at least two characters, which patternMember guarantees.
		return name.substring(1, name.length()-1);
	}


	/**
	 * Textos de los enlaces con href "#" del menu.
	 */
	private List<String> getSheetPath(String line) {
		List<String> paths = new ArrayList<String>();
		Matcher matcherATag = patternATag.matcher(line);
		while(matcherATag.find()) {
			String href = matcherATag.group(1);
			String linkText = matcherATag.group(2);
			Matcher matcherLink = patternLink.matcher(href);
			while (matcherLink.find()) {
				String link = matcherLink.group(1);
				// The link is compared with its double quotes included, so only href="#" matches;
				// texts are collected in document order.
				if ("\"#\"".equals(link)) {
					paths.add(linkText);
				}
			}
		}
		return paths;
	}
	
	private void checkAccesiblity(String line) {
	}

	private String normalize(String line) {
		// XML output (PDF or POI) goes through normalizePdf, HTML output through normalizeHtml.
		if (setting.isXML()) {
			return normalizePdf(line);
		} else {
			return normalizeHtml(line);
		}

	}

	private String normalizePdf(String line) {
		line = patternComents.matcher(line).replaceAll("");
		line = patternTAB.matcher(line).replaceAll("");
		line = patternSpaceTAB.matcher(line).replaceAll("");
		line = patternSpaceHtml.matcher(line).replaceAll("");
		line = patternBr.matcher(line).replaceAll("");
		line = patternBr1.matcher(line).replaceAll("");
		line = patternBr2.matcher(line).replaceAll("");
		// Image tags are turned into imagedata elements whose src attribute becomes fileref.
		line = patternImg.matcher(line).replaceAll("<imagedata ");
		String remplacement = " fileref=\"";
		line = patternImgSrc.matcher(line).replaceAll(remplacement);
		String path = getNormalizePath(setting.getEstadistica());
		String oterImg = " fileref=\"img/" + path;
		// Each fileref starting with "img/" plus the statistic's path gets the output folder put
		// in front; with folder C:\out and estadistica est, fileref="img/est/a.png" becomes
		// fileref="C:/out/img/est/a.png".
		for (int pos = line.indexOf(oterImg); pos > -1; pos = line.indexOf(
				oterImg, pos + oterImg.length())) {
			int start = line.indexOf('"', pos) + 1;
			int end = line.indexOf('"', pos + oterImg.length());
			String posFix = line.substring(start, end);
			remplacement = setting.getFolderEstadOut().toString();
			remplacement = getNormalizePath(remplacement);
			remplacement = remplacement + "/" + posFix;
			line = line.substring(0, start) + remplacement
					+ line.substring(end);
		}
		// Unlike the HTML path, which uses named entities, XML output has its accented letters
		// removed by removeAcutes.
		line = StringNormalizer.removeAcutes(line);
		return line;
	}

	private String normalizeHtml(String line) {
		line = patternBr.matcher(line).replaceAll("<br/>");
		char c;
		int len = line.length();
		// The extra 100 characters of capacity absorb the growth of entities, each about eight
		// characters replacing one.
		StringBuilder sb = new StringBuilder(len + 100);
		for (int i = 0; i < len; i++) {
			c = line.charAt(i);
			// The listed Latin-1 letters become their named HTML entities; every other character
			// is copied unchanged.
			switch (c) {
			case 209: // Ñ
				sb.append("&Ntilde;");
				break;
			case 241: // ñ
				sb.append("&ntilde;");
				break;
			// **** Inicio Caracteres especiales vocales
			case 225: // á
				sb.append("&aacute;");
				break;
			case 233: // é
				sb.append("&eacute;");
				break;
			case 237: // í
				sb.append("&iacute;");
				break;
			case 243: // ó
				sb.append("&oacute;");
				break;
			case 250: // ú
				sb.append("&uacute;");
				break;
			case 193: // Á
				sb.append("&Aacute;");
				break;
			case 201: // É
				sb.append("&Eacute;");
				break;
			case 205: // Í
				sb.append("&Iacute;");
				break;
			case 211: // Ó
				sb.append("&Oacute;");
				break;
			case 218: // Ú
				sb.append("&Uacute;");
				break;
			// *** Fin Caracteres especiales vocales
			default:
				sb.append(c);
				break;
			}

		}
		return sb.toString();
	}

	private boolean checkError(String line) {
		// A line is an error when it contains any configured error text as a substring; an empty
		// error list never reports one.
		for (String msgErr : setting.getErrors()) {
			if (line.contains(msgErr)) {
				return true;
			}
		}
		return false;
	}

	private void showError() {
		// Outside recovery and stop modes nothing is logged here; the URL is still recorded in the
		// context by the caller.
		if (recuperandoErrores || setting.isOnErrorStop()) {
			String msg = "Error en el servidor:";
			msg += "\n\tURL: " + src.toString();
			msg += "\n\tFichero: " + file.getAbsolutePath();
			Log.printGenerationError(msg);
		}
	}

	/**
	 * @see es.selbezo.sete.jgenerator.Parser#getPrefixMsg()
	 */
	@Override
	protected String getPrefixMsg() {
		return "Escritos ";
	}

	/**
	 * @see es.selbezo.sete.jgenerator.Parser#isChk()
	 */
	@Override
	protected boolean isChk() {
		return false;
	}

	/**
	 * Sustituye las barras '\' por '/'.
	 */
	private String getNormalizePath(String path) {
		// Turns Windows separators into '/', so "C:\out\est" becomes "C:/out/est" for use inside
		// file references.
		StringBuilder sb = new StringBuilder();
		int size = path.length();
		char c;
		for (int i = 0; i < size; i++) {
			c = path.charAt(i);
			if (c == '\\') {
				sb.append('/');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		// Command-line driver that runs getImageURL over the lines of prueba.txt and prints each
		// before and after.
		Escritor escritor = new Escritor();
		
		try {
			List<String> lines =  FileUtils.readLines(new File("prueba.txt"));
			for (String line : lines) {
				String result = escritor.getImageURL(line);
				System.out.println("line: " + line);
				System.out.println("result: " + result);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sustituye las URL de graficos y mapas por rutas a ficheros locales.
	 */
	private String getImageURL(String line) {
		int indxHref = 0;
		do {
			// "/DisplayChart?filename=" is 23 characters, so the chart name runs from just after
			// it through ".png"; each pass renames one chart and searches again from the same
			// index.
			indxHref = line.indexOf("/DisplayChart?filename=", indxHref);
			if (indxHref > -1) {
				int indxFin = line.indexOf(".png", indxHref + 23);
				String chartName = line.substring(indxHref + 23, indxFin + 4);

				// For a first chart named "abc.png" this gives "chart0" plus the source's hash
				// plus ".png", mapped from the old name in the context.
				String chartPrefix = "chart" + String.valueOf(chartCounter++);
				String chartNameNew = getNormalizeImgName(chartPrefix, chartName);
				contexto.addChart(chartName, chartNameNew);
				line = line.replace(chartName, chartNameNew);

				// HTML output gets the relative folder img/graficos/, XML output the absolute
				// output folder; in XML mode the search index is advanced by the inserted path
				// length.
				if (!setting.isXML()) {
					line = line.replaceFirst("/" + setting.getAppname()
							+ "/DisplayChart\\?filename=", "img/graficos/");
				} else {

					String path = setting.getFolderEstadOut().toString();
					path = getNormalizePath(path);
					indxHref += path.length();
					line = line.replaceFirst("/" + setting.getAppname()
							+ "/DisplayChart\\?filename=", path + "/img/graficos/");
				}
			}
		} while (indxHref > -1);

		indxHref = 0;
		do {
			// Same steps for maps: "/DisplayMap?filename=" is 21 characters and images go to
			// img/mapas/.
			indxHref = line.indexOf("/DisplayMap?filename=", indxHref);
			if (indxHref > -1) {
				int indxFin = line.indexOf(".png", indxHref + 21);
				String mapName = line.substring(indxHref + 21, indxFin + 4);

				String mapPrefix = "map" + String.valueOf(mapCounter++);
				String mapNameNew = getNormalizeImgName(mapPrefix, mapName);
				contexto.addMap(mapName, mapNameNew);
				line = line.replace(mapName, mapNameNew);

				if (!setting.isXML()) {
					line = line.replaceFirst("/" + setting.getAppname()
							+ "/DisplayMap\\?filename=", "img/mapas/");
				} else {

					String path = setting.getFolderEstadOut().toString();
					path = getNormalizePath(path);
					indxHref += path.length();
					line = line.replaceFirst("/" + setting.getAppname()
							+ "/DisplayMap\\?filename=", path + "/img/mapas/");
				}
			}
		} while (indxHref > -1);
		
		return line;
	}

	/**
	 * 
	 * @param prefix
	 * @param name
	 * @return
	 */
	private String getNormalizeImgName(String prefix, String name) {
		// The counter in prefix keeps images within one page apart and the hash of the source URL
		// separates pages; the name argument does not affect the result.
		return prefix + encoder.getHashCode(String.valueOf(src)) + ".png";
	}

	/**
	 * Sustituye las referencias href a paginas JRubik por su URL codificada.
	 * 
	 * @param line
	 * @param primero
	 *            La posición del primer caracter válido.
	 * @throws UnsupportedEncodingException 
	 */
	private String replaceHash(String line, int primero) throws UnsupportedEncodingException {
		// parser fills urlInfo with the quote positions of the next href at or after primero.
		if (parser(line, "href", primero)) {

			String url = line.substring(urlInfo.startComillas,
					urlInfo.endComillas);

			int intQ = url.indexOf('?');

			// Only URLs with a query string whose '?' is not the first character, pointing at one
			// of the recognised pages, are rewritten.
			if ((intQ > 0) && isJRubikURL(url)) {
				url = addUrl(url);

				// encoder.encode gives the local name for the URL; on null the href is left as it
				// was and only logged.
				String urlDef = encoder.encode(url, src);

				if (urlDef != null) {
					line = line.substring(0, urlInfo.startComillas) + urlDef
							+ line.substring(urlInfo.endComillas,
									line.length());
				} else {
					Log.println("url erroena: " + url);
				}
			}

			// Resumes just past the four letters of "href" of the match just handled, so each href
			// on the line is visited once, with one recursion level per href.
			return replaceHash(line, urlInfo.indxHref + 4);
		}
		return line;
	}

	protected String addUrl(String url) {
		if (!url.toLowerCase().startsWith("http")) {
			url = "http://" + setting.getHost() + ":" + setting.getPort()
					+ "/" + setting.getAppname() + "/" + url;
		}

		url = encoder.getEncodedUrl(url, src);

		try {
			URL u = new URL(url);

			// The encoded string is returned even when it is not a valid URL; in that case it is
			// only logged and not queued.
			if (canAdd(u)) {
				getUrls().add(u);
			}

		} catch (MalformedURLException e) {
			Log.print(e);
		}
		return url;
	}

	private boolean canAdd(URL url) {
		// In split mode a URL carrying index_menu is queued only when its value equals the
		// configured deploy value, compared case-insensitively after encodeURLChars.
		if (setting.isSplit()) {
			String index_menu = "index_menu=";
			String value = encoder.encodeURLChars(setting.getValueDeploy());

			int ini = url.toString().indexOf(index_menu);

			if (ini > 0) {
				int end = url.toString().indexOf('&', ini);

				// With no '&' after the parameter, indexOf gives -1, so the value runs to the end;
				// "...?index_menu=A1&x=2" gives "A1".
				end = end < ini ? url.toString().length() : end;
				if (end > ini) {
					String urlDeploy = url.toString().substring(
							ini + index_menu.length(), end);

					if (!(value.equalsIgnoreCase(encoder.encodeURLChars(urlDeploy)))) {
						return false;
					}
				}
			}
		}

		// Otherwise a URL is queued only if not already listed, and in recovery mode also only if
		// it is not in the context's initial URLs.
		if (!recuperandoErrores) {
			return !getUrls().contains(url);
		}

		return (!(contexto.getUrlsIniciales().contains(url)) && (!(getUrls()
				.contains(url))));

	}

	@Override
	protected boolean isJRubikURL(String line) {
		// Which page names count as rewritable depends on the output mode: the _pdf or _poi
		// variants for XML, the plain pages for HTML.
		if (setting.isXML()) {
			if (setting.isPdf()) {
				return (line.contains("jrubik_pdf.jsp")
						|| line.contains("mapa_pdf.jsp") || line
						.contains("expand_deploy_pdf.jsp"));
			} else {
				return (line.contains("jrubik_poi.jsp")
						|| line.contains("mapa_poi.jsp") || line
						.contains("expand_deploy_poi.jsp"));
			}
		} else {
			return (line.contains("jrubik.jsp")
					|| line.contains("home_parcial.jsp")
					|| line.contains("doc-print.jsp")
					|| line.contains("doc.jsp") || line.contains("docs_mapa.jsp")
					|| line.contains("home.jsp") || line.contains("mapa.jsp"));
		}
	}

	public void writeListado(List<URL> urls) throws IOException {

		// Tracks encoded names so that two URLs mapping to the same name are logged; both lines
		// are still written.
		Set<String> hashs = new HashSet<String>();

		File folder = Setting.getInstance().getFolderLogOut();
		// Writes listadoURLs.txt into the log folder, one "encodedName<TAB>url" line per URL,
		// replacing any earlier file.
		Writer writer = new FileWriter(new File(folder, "listadoURLs.txt"));
		PrintWriter pw = new PrintWriter(writer);
		String strUrldef;
		for (URL url : urls) {
			strUrldef = encoder.encode(url.toString(), src);

			if (hashs.contains(strUrldef)) {
				Log.println("Error Hash '" + strUrldef + "' repetido para la url: "
						+ url.toString());
			} else {
				hashs.add(strUrldef);
			}

			if (strUrldef != null) {
				pw.println(strUrldef + "\t" + url.toString());
			} else {
				Log.println("Error prefijo no conocido: " + url.toString());
			}
		}
		pw.close();
	}

	protected void makeAccesible(StringBuilder sb) {

		if (setting.isAccesible() && !setting.isXML()) {

			// Only buffers containing a lowercase or uppercase table tag are transformed.
			if ((sb.indexOf("<table") > -1) || (sb.indexOf("<TABLE") > -1)) {
				try {
					// These are static flags, so setting them affects every
					// AccessibilityTransformer in the process.
					AccessibilityTransformer.MODE_CREATE_TEST_HTML = false;
					AccessibilityTransformer.MODE_TEST = false;

					AccessibilityTransformer at = new AccessibilityTransformer();
					String result = at.process(sb.toString());
					// The caller's buffer is replaced in place, and only after process returns, so
					// on an exception the original text is kept and written unchanged.
					sb.replace(0, sb.length(), result);

					if (at.isLayout()) {
						String url = (src == null) ? "Desconocido" : src
								.toString();
						String msg = "Fallo de accesiblilidad.  La tabla se usa para maquetar."
								+ "\n\t" + url;
						Log.printTableAccessibilty(msg);
					}
				} catch (Exception e) {
					// Failures are logged with the page URL and not rethrown, so writing still
					// goes ahead.
					String url = (src == null) ? "Desconocido" : src.toString();
					String msg = "Fallo haciendo accesible: \n\t"
							+ getRootMessage(e) + "\n\t" + url;
					Log.printTableAccessibilty(msg);
				}
			}
		}
	}

	/**
	 * Ultimo mensaje no nulo de la cadena de causas, sin contar la causa raiz.
	 */
	private String getRootMessage(Throwable e) {
		// For e("a") caused by c(null) caused by root("z"), the loop keeps "a", skips the null and
		// stops at the root without reading "z", returning "a".
		Throwable t = e;
		String msg = t.getLocalizedMessage();
		while (t.getCause() != null) {
			if (t.getLocalizedMessage() != null) {
				msg = t.getLocalizedMessage();
			}
			t = t.getCause();
		}

		return msg;
	}
}
