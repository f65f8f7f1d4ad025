package es.selbezo.sete.accessibility;

import es.selbezo.sete.jgenerator.Log;
import es.selbezo.sete.util.DomUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Rewrites every table found in an HTML text so that each th gets an id ("c" + n for column
 * headers, "f" + n for row headers) and each body td gets a headers attribute listing them. The
 * rest of the text is copied as is. Per-call state lives in fields, so one instance handles one
 * text at a time.
 */
public class AccessibilityTransformer {
	
	/**
	 * States of the attribute value scan in parser.
	 */
	protected enum ESTADO {PRE_IGUAL, BUSCANDO_COMILLAS, PRIMERA_COMILLA, ULTIMA_COMILLA};
	
	static final Pattern patternBr = Pattern.compile("</br>", Pattern.LITERAL + Pattern.CASE_INSENSITIVE);
	static final Pattern patternBr2 = Pattern.compile("<br >", Pattern.LITERAL + Pattern.CASE_INSENSITIVE);
	static final Pattern patternBrOK = Pattern.compile("<br/>", Pattern.LITERAL + Pattern.CASE_INSENSITIVE);
	static final Pattern patternBrOK1 = Pattern.compile("<br />", Pattern.LITERAL + Pattern.CASE_INSENSITIVE);
	static final Pattern patternAmpersan = Pattern.compile("&", Pattern.LITERAL);
	static final Pattern patternSpaceHtml = Pattern.compile("&nbsp;", Pattern.LITERAL);
	
	static final String LESS = "&lt;";
	static final String GREATER = "&gt;";
	static final String LESS_REMPLACEMENT = "_lt;";
	static final String GREATER_REMPLACEMENT = "_gt;";
	
	static final Pattern patternLess = Pattern.compile(LESS, Pattern.LITERAL);
	static final Pattern patternGreater = Pattern.compile(GREATER, Pattern.LITERAL);
	
	static final Pattern patternLessRevert = Pattern.compile(LESS_REMPLACEMENT, Pattern.LITERAL);
	static final Pattern patternGreaterRevert = Pattern.compile(GREATER_REMPLACEMENT, Pattern.LITERAL);

	
	static final String TABLE_START = "<table";
	static final String TABLE_END = "</table>";
	
	public static boolean MODE_CREATE_TEST_HTML = true;
	public static boolean MODE_CHANGE_HTML = false;
	public static boolean MODE_TEST = false;
	
	protected boolean buildingDocBook = false;
	private File fTest = new File("testFiles/TableR9.xml");
	
	private static AccessibilityTransformer instance = null;
	
	protected Document docTabla = null;
	protected Element table = null;
	
	protected Map<Integer, String> hrefs = new HashMap<Integer, String>();
	
	protected UrlInfo urlInfo = new UrlInfo();
	
	private static AccessibilityTransformer getInstance() {
		if (null == instance) {
			instance = new AccessibilityTransformer();
		}
		return instance;
	}
	
	
	public static void main(String[] args) {
		AccessibilityTransformer transformer = AccessibilityTransformer.getInstance();
		MODE_CHANGE_HTML = true;
		try {
			transformer.createTestFiles(transformer.fTest, MODE_CREATE_TEST_HTML);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void createTestFiles(File f, boolean modeCreateTestHtml ) throws 
			IOException, ParserConfigurationException, SAXException, TransformerException, AccessibilityException{
		String strDoc = FileUtils.readFileToString(f);
		String result = process(strDoc);
		
		// Drops a four-character extension: TableR9.xml becomes TableR9_out.html, or
		// TableR9_out.xml when the mode is false.
		String name = f.getName().substring(0, f.getName().length() - 4);
		if (modeCreateTestHtml) {
			name += "_out.html";
		} else {
			name += "_out.xml";
		}
		File fResul = new File(f.getParent(), name);
		FileUtils.writeStringToFile(fResul, result);
	}
	
	
	public String process(File file) throws IOException, ParserConfigurationException, SAXException, TransformerException, AccessibilityException {
		
		BufferedReader br = new BufferedReader(new FileReader(file));
		
		String line;
		StringBuilder sb = new StringBuilder();

		while ((line = br.readLine()) != null) {
			// Lines are joined again with "\n" whatever line ending the file used.
			sb.append(line + "\n");
		}
		return process(sb.toString());
	}
	
	
	public static String transform(String strDoc) throws ParserConfigurationException, 
				SAXException, IOException, TransformerException, AccessibilityException {
		try {
			return getInstance().process(strDoc);
		} catch (ParserConfigurationException e) {
			throw e;
		} catch (SAXException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (TransformerException e) {
			throw e;
		} finally {
			// The instance is shared, so its last DOM is dropped after every call, whether it
			// returned or threw.
			if (null != instance) {
				instance.docTabla = null;
				instance.table = null;
			}
		}
	}

	
	public String process(String content) throws ParserConfigurationException, 
				SAXException, IOException, TransformerException, AccessibilityException {
		buildingDocBook = false;
		String text = content.replace("<TABLE", TABLE_START);
		text = text.replace("</TABLE>", TABLE_END);
		
		StringBuilder result = new StringBuilder(text.length() + 1024);
		// Only the exact upper-case forms are normalized above; mixed-case tags such as "<Table"
		// are not found.
		int start = text.indexOf(TABLE_START), end = -1;
		int done = 0;
		while (start > -1) {
			result.append(text.substring(done, start));
			end = getEndTagTable(text, start);
			if (end > -1) {
				done = end + TABLE_END.length();
			} else {
				throw new AccessibilityException("No se encuentra el cierre de la tabla.");
			}
			
			
			String table = text.substring(start, done);
			hrefs.clear();
			// Href values are swapped for their index in hrefs before the entity passes, so URLs
			// pass through unescaping and parsing untouched. restoreHrefs puts them back after
			// serializing. hrefs is cleared for each table because keys restart at 0.
			table = saveHrefs(table, 0);
			table = patternBr.matcher(table).replaceAll("<br/>");
			table = patternBr2.matcher(table).replaceAll("<br/>");
			
			// Non-breaking space entities are dropped rather than unescaped.
			table = patternSpaceHtml.matcher(table).replaceAll("");
			
			// Escaped angle brackets are parked as "_lt;" and "_gt;" so unescapeHtml leaves them
			// escaped; otherwise text such as "a &lt; b" would become markup that the XML parser
			// cannot read. A literal "_lt;" or "_gt;" already in the table also comes back as
			// "&lt;" or "&gt;".
			table = patternLess.matcher(table).replaceAll(LESS_REMPLACEMENT);
			table = patternGreater.matcher(table).replaceAll(GREATER_REMPLACEMENT);
			
			table = StringEscapeUtils.unescapeHtml(table);
			
			// After unescapeHtml every remaining "&" is a plain character, so it is escaped again
			// for the XML parser. Example: "x &lt; y &amp; z" becomes "x _lt; y & z", then "x _lt;
			// y &amp; z", then "x &lt; y &amp; z" after the revert below.
			table = patternAmpersan.matcher(table).replaceAll("&amp;");
			
			table = patternLessRevert.matcher(table).replaceAll("&lt;");
			table = patternGreaterRevert.matcher(table).replaceAll("&gt;");
			
			docTabla = createDocument(table);
			markup();
			table = getStrDocument("html");
			table = restoreHrefs(table, 0);
			hrefs.clear();
			result.append(table);
			// Reposiciona el índice desde donde buscar la siguiente etiqueta table.
			start = text.indexOf(TABLE_START, end + TABLE_END.length());
		}
		
		result.append(text.substring(done));
		
		return result.toString();
	}
	
	/**
	 * Devuelve la posición de la etiqueta de cierre </table> que corresponde a la tabla que empieza en pos.
	 * 
	 * @param str
	 * @param pos: posición desde donde buscar
	 * @return
	 * 		posición de la etiqueta de cierre </table> considerada. Si no se encuentra nada
	 * 		devuelve -1
	 */
	protected int getEndTagTable(String str, int pos) {
		// Matching works by counting tags: each "<table" found between a start and the next
		// "</table>" raises the opening count, and the search stops when both counts meet.
		// Example: "<table><table></table></table>" counts 2 openings against the first close, so
		// the second close, at index 22, is returned. Returns -1 when closing tags run out.
		int result = -1;
		int startCounter = 0, endCounter = 0;
		int start, end;
		do {
			start = str.indexOf(TABLE_START, pos);
			end = str.indexOf(TABLE_END, pos);
			// A "<table" after the next "</table>" belongs to a later table: that close counts first.
			if (start > -1 && start < end) {
				startCounter++;
				end = str.indexOf(TABLE_END, start);
				if (end > -1) {
					endCounter++;
					startCounter += tagCounter(str, TABLE_START, start + 1, end);
					pos = end + TABLE_END.length();
				}
			} else {
				end = str.indexOf(TABLE_END, pos);
				if (end > -1) {
					endCounter++;
					pos = end + TABLE_END.length();
				} else {
					return result;
				}
			} 
			// El número de etiquetas de inicio coincide con el de fin: se ha encontrado el cierre.
			if (startCounter == endCounter) {
				result = end;
			} 
		} while (startCounter != endCounter && end > -1);
		
		return result;
	}
	
	/**
	 * Cuenta el nº de ocurrencias de la etiqueta tag entre ini y end.
	 * 
	 * @param str
	 * @param tag
	 * @param ini
	 * @param end
	 * @return
	 * 		el nº de ocurrencias de la etiqueta tag
	 */
	
	private int tagCounter(String str, String tag, int ini, int end) {
		int result = 0;
		int index = -1;
		do	{
			if (ini < end) {
				index = str.indexOf(tag, ini);
				if (index > -1 && index < end) {
					result++;
					ini = index + tag.length();
				}
			}
		} while (index > -1 && index < end);
		
		return result;
	}
	
	/**
	 * Sustituye índices por urls.
	 * @param table
	 * @param primero
	 * @return
	 */
	protected String restoreHrefs(String table, int primero) {
		// Only numeric values present in hrefs are replaced; anything else is logged or printed
		// and left as it is.
		if (parser(table, "href", primero)) {
			String url = table.substring(urlInfo.startComillas, urlInfo.endComillas);
			try {
				int key = Integer.parseInt(url);
				String urlDef = hrefs.get(key);
				if (null != urlDef) {
					table = table.substring(0, urlInfo.startComillas) + urlDef + 
							table.substring(urlInfo.endComillas, table.length());
				} else {
					Log.println("url erroena: " + url);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return restoreHrefs(table, urlInfo.indxHref + "href".length());
		}
		
		return table;
	}
	
	/**
	 * Sustituye urls por índices.
	 * @param table
	 * @param primero
	 * @return
	 */
	protected String saveHrefs(String table, int primero) {
		if (parser(table, "href", primero)) {
			String url = table.substring(urlInfo.startComillas, urlInfo.endComillas);
			// Keys follow insertion order, 0, 1, 2..., so restoreHrefs can map each number back;
			// the next search starts just past this "href".
			int key = hrefs.size();
			hrefs.put(key, url);
			String urlDef = Integer.toString(key);
			if (null != urlDef) {
				table = table.substring(0, urlInfo.startComillas) + urlDef + 
						table.substring(urlInfo.endComillas, table.length());
			} else {
				Log.println("url erroena: " + url);
			}
			return saveHrefs(table, urlInfo.indxHref + "href".length());
		}
		
		return table;
	}
	
	/**
	 * Parser.
	 * 
	 * Tiene en cuenta la presencia de comentarios.
	 */
	
	private boolean isComment = false;
	/**
	 * Busca la parte de código que contiene atributos del tipo <br>
	 * <a href="#A-target" id="A-source">Why is this conference free?</a>
	 * <br>
	 * para ello se tiene que encontrar:
	 * <li>El atributo</li> 
	 * <li>Un "=" alineado con los atributos.</li>
	 * <li>CualquieralgoComillas"algo"</li>
	 * <br>
	 * @param line
	 * @param target
	 * @param primero
	 * @return
	 */
	protected boolean parser(String line, String target, int primero) {
		
		ESTADO estado = ESTADO.PRE_IGUAL;
		// Salta hasta el final del comentario abierto.
		if (isComment) {
			int endComment = line.indexOf("-->", primero) + 3;
			if (endComment < 3) {
				return false;
			}
			primero = endComment;
			isComment = false;
		}
		// El texto no es parte de un comentario.
		if (!isComment) {
			// Entering a comment recurses from just inside it, so the branch above skips to its
			// end before the target is searched.
			int initComment = line.indexOf("<!--", primero);
			if (initComment > -1 && initComment < line.indexOf(target, primero)) {
				// Se cierra al encontrar la otra etiqueta que cierre el comentario.
				isComment = true;
				return parser(line, target, initComment + "<!--".length());
			}
		}
		
		// Si estamos aqui seguro que no estamos en un comentario.
		
		// Busca el tag de url.
		
		urlInfo.indxHref = indexOf(line, target, primero);
		
		if (urlInfo.indxHref > -1 && !isComment) {
			
			int len = line.length();
			// Si tras el atributo sigue una letra o dígito no es el atributo buscado y se sigue buscando.
			int pos = urlInfo.indxHref + (target.length() - 1);
			char charComillas = ' ';

			int nextChar = pos + 1;
			// Example: "hrefx=" is not the href attribute; the search resumes from the last
			// character of the match.
			if (nextChar < len && Character.isLetterOrDigit(line.charAt(nextChar))) {
				return parser(line, target, pos);
			}
			
			// Scans forward for '=' and then for the first quote after it. startComillas ends up
			// just after that quote and endComillas at the next quote of the same kind, so
			// together they bound the value without its quotes.
			do {
				char c = line.charAt(pos);
				switch (c) {
					case '=':
						if (estado.equals(ESTADO.PRE_IGUAL)) {
							estado = ESTADO.BUSCANDO_COMILLAS;
						}
						break;
					case '"':
						if (estado.equals(ESTADO.BUSCANDO_COMILLAS)) {
							estado = ESTADO.PRIMERA_COMILLA;
							charComillas = '"';
						}
						break;
					case '\'':
						if (estado.equals(ESTADO.BUSCANDO_COMILLAS)) {
							estado = ESTADO.PRIMERA_COMILLA;
							charComillas = '\'';
						}
						break;
					default: break;
				}
				pos++;
			} while (!estado.equals(ESTADO.PRIMERA_COMILLA)  && pos < len);
			
			urlInfo.startComillas = pos;
			
			if (estado.equals(ESTADO.PRIMERA_COMILLA)) {
				urlInfo.endComillas = line.indexOf(charComillas, urlInfo.startComillas);
				if (urlInfo.endComillas > -1) {
					estado = ESTADO.ULTIMA_COMILLA;
					return true;
				}
			}
		}
		return false;	
	
	}
	
    /**
     * La cadena debe caber entera y ir precedida por espacio en blanco.
     *
     *                href="rln4.htm"
     *      
     * @param txt
     * @param target
     * @param fromIndex
     * @return
     */
    
    private int indexOf(String txt, String target, int fromIndex) {
    	
    	int index = txt.indexOf(target, fromIndex);
    	
    	// Only the first occurrence from fromIndex is examined: it must follow a space or tab and
    	// be followed, after optional spaces, by '=', or -1 is returned. A match at index 0 skips
    	// these checks.
    	if (index > -1 && index > 0) {
    		if (!isValid(txt.charAt(index - 1))) {
        		return -1;
        	}
        	
        	// A ver si el siguiente carácter es '='.
        	// Se permiten espacios de momento.
        	int size = txt.length();
        	char c = ' ';
        	int offset = target.length() - 1;
        	while ((index + offset) < size) {
        		offset++;
        		c = txt.charAt(index + offset);
        		if (c != ' ') {
        			if (c == '=') {
        				return index;
        			} else {
        				return -1;
        			}
        		}
        	}
    	}
    	
    	return index;
    }
    
    private boolean isValid(char c) {
    	// 9 is the tab character.
    	return c == ' ' || c == 9;
    }
    
    /**
     * Muestra la tabla actual y la escribe en Result.xml.
     */
	private void printTable() {
		// W3C DOM to String
		try {
			String strDoc = getStrDocument("html");
			System.out.println(strDoc);
			
			File fResul = new File("Result.xml");
			FileUtils.writeStringToFile(fResul, strDoc);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void printTable(String strDoc) {
		try {
			System.out.println(strDoc);
			
			File fResul = new File("Result.xml");
			FileUtils.writeStringToFile(fResul, strDoc);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public String getStrDocument(String outMetho) throws TransformerException, IOException {
		DOMSource src = new DOMSource(docTabla);
		
		StringWriter writer = new StringWriter();
		BufferedWriter bwriter = new BufferedWriter(writer);
		StreamResult result = new StreamResult(bwriter);
		
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT,"true");
		// Output is ISO-8859-1 with no XML declaration, so the fragment can be spliced straight
		// back into the surrounding text.
		transformer.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, outMetho);
		transformer.setURIResolver(null);
		
		transformer.transform(src, result);
		
		bwriter.flush();
		bwriter.close();

		return writer.toString();
	}
	
	public Document createDocument(String strDoc) throws ParserConfigurationException, SAXException, IOException {
		StringReader reader = new StringReader(strDoc);
		BufferedReader br = new BufferedReader(reader);

		InputSource in = new InputSource(br);

		DocumentBuilderFactory factory  = getFactory();
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		return builder.parse(in);
	}
	
	
	public Document createDocument(File file) throws IOException, ParserConfigurationException, SAXException {
		URL fileURL = file.toURI().toURL();
		InputStream in = fileURL.openStream();

		DocumentBuilderFactory factory  = getFactory();
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		return builder.parse(in);
	}
	
	
	private DocumentBuilderFactory getFactory() throws ParserConfigurationException {
		// Para que no intente recuperar las dtd.
		// DocBook necesita la dtd.
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// process sets buildingDocBook to false, so table parsing does not load external DTDs or
		// entities. setFeature throws ParserConfigurationException when the parser does not know
		// these features.
		if (!buildingDocBook) {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		factory.setValidating(false);
		return factory;
	}
	
	
	protected void markup() throws AccessibilityException {
		
		numRowsInternas = 0;
		numColsInternas = 0;
		numRowsCabeceraHorizontal = 0;
		numColsCabeceraVertical = 0;
		
		table = null;
		NodeList tables = docTabla.getElementsByTagName("table");
		if (tables.getLength() > 0) {
			table = (Element)tables.item(0);
		} else {
			System.out.println("No contiene tablas.");
		}
		
		if (!MODE_TEST) {
			clearAttributes(table);
		}
		// Rows with at least one td are body rows; rows without td count as horizontal header
		// rows. Body rows are later read as trs.get(i + numRowsCabeceraHorizontal), so all header
		// rows must come before the body. In the Year table this gives 1 header row, 3 body rows,
		// 2 body columns and 1 vertical header column.
		List<Element> trs = getChildNodesByTagName(table, "tr");
		
		for (int i = 0; i < trs.size(); i++) {
			Element tr = trs.get(i);
			List<Element> tds = getChildNodesByTagName(tr, "td");
			if (tds.size() > 0) {
				// Only the first body row fixes the widths: its td count and the colspan sum of
				// its th.
				if (numColsInternas == 0) {
					numColsInternas = tds.size();
					// Las columnas de la cabecera vertical se toman de los th de la primera fila con celdas.
					List<Element> ths = getChildNodesByTagName(tr, "th");
					for (int j = 0; j < ths.size(); j++) {
						Element th = ths.get(j);
						int colspan = 1;
						if (th.getAttribute("colspan").length() > 0) {
							// A non-numeric colspan throws NumberFormatException here.
							colspan = Integer.parseInt(th.getAttribute("colspan"));
						}
						numColsCabeceraVertical += colspan;
					}
				}
				numRowsInternas++;
			} else {
				numRowsCabeceraHorizontal++;
			}
		}
		
		
		int[][] cabeceraHorizontal = new int[numRowsCabeceraHorizontal][numColsInternas];
		int[][] cabeceraVertical = new int[numRowsInternas][numColsCabeceraVertical];
		
		// Si no hay cuerpo tomamos la primera.
		
		if (0 == numRowsInternas) {
			numColsCabeceraVertical = 1;
			numRowsCabeceraHorizontal = 1;
			cabeceraHorizontal = new int[numRowsCabeceraHorizontal][1];
		}
		
		getHeaderMatrix(numRowsInternas, numColsInternas, numRowsCabeceraHorizontal, trs, cabeceraHorizontal, true);
		getHeaderMatrix(numRowsInternas, numColsInternas, numRowsCabeceraHorizontal, trs, cabeceraVertical, false);

		Set<Integer> ids = new HashSet<Integer>();
		
		for (int i = 0; i < numRowsInternas; i++) {
			Element tr = trs.get(i + numRowsCabeceraHorizontal);
			List<Element> tds = getChildNodesByTagName(tr, "td");
			
			// isLayout ends up true only if every td of a row contains a map element. It is
			// recomputed for each body row, so the value left is that of the last one.
			isLayout = !tds.isEmpty();
			
			for (int j = 0; j < tds.size(); j++) {
				NodeList litMap = tds.get(j).getElementsByTagName("map");
				if (litMap.getLength() == 0) {
					isLayout = false;
				}
				String idString = "";
				// Cabecera Horizontal.
				ids.clear();
				for (int k = 0; k < numRowsCabeceraHorizontal; k++) {
					if (!ids.contains(cabeceraHorizontal[k][j])) {
						ids.add(cabeceraHorizontal[k][j]);
						idString += "c" + cabeceraHorizontal[k][j] + " ";
					}
				}
				// Cabecera Vertical.
				ids.clear();
				for (int k = 0; k < numColsCabeceraVertical; k++) {
					if (!ids.contains(cabeceraVertical[i][k])) {
						ids.add(cabeceraVertical[i][k]);
						idString += "f"+  cabeceraVertical[i][k] + " ";
					}
				}
				if (idString.length() > 0) {
					Element td = tds.get(j);
					td.setAttribute("headers", idString);
					updateText(td);
				}
			}
		}
		
		table.setAttribute("numRowsCabeceraHorizontal", Integer.toString(numRowsCabeceraHorizontal));
		table.setAttribute("numColsCabeceraVertical", Integer.toString(numColsCabeceraVertical));
		
		checkea();
		
	}
	
	private void checkea() throws AccessibilityException {
		
	}
	
	protected void clearAttributes(Element t) {
		clearTableAttributesNowrap(t);
		
		// DocBook no trabaja con align.
		// Traslada el atributo a un estilo específico.
		normalizeAttributeAlign(t);
		// Idem border 0 a un estilo específico.
		normalizeAttributeBorderCero(t);
		
	}
	
	/**
	 * Traslada los atributos nowrap y height de las cabeceras a estilos.
	 * 
	 * @param e
	 */
	private void clearTableAttributesNowrap(Element e) {
		List<Element> trs = getChildNodesByTagName(e, "tr");
		for (int i = 0; i < trs.size(); i++) {
			Element tr = trs.get(i);
			List<Element> ths = getChildNodesByTagName(tr, "th");
			for (int j = 0; j < ths.size(); j++) {
				Element th = ths.get(j);
				normalizeAttributeNowrap(th);
				normalizeAttributeHeight(th);
			}
			
			List<Element> tds = getChildNodesByTagName(tr, "td");
			if (tds.size() > 0) {
				ths = getChildNodesByTagName(tr, "th");
				for (int j = 0; j < ths.size(); j++) {
					Element th = ths.get(j);
					normalizeAttributeNowrap(th);
					normalizeAttributeHeight(th);
				}
			}
		}
	}
	
	/**
	 * Traslada el atributo align a un estilo específico si no hay ya un estilo.
	 * 
	 * @param th
	 */
	private void normalizeAttributeAlign(Element th) {
		String name = "align";
		String value = th.getAttribute(name);
		// align="center" becomes style "text-align: center;". When a style already exists, the
		// align attribute is kept unchanged.
		if (value.length() > 0 && th.getAttribute("style").length() == 0) {
			String newValue = "text-align: " + value + ";";
			
			th.removeAttribute(name);
			th.setAttribute("style", newValue);
			
		}
	}
	
	private void normalizeAttributeNowrap(Element th) {
		String name = "nowrap";
		String value = "white-space: " + name + ";";
		// Only the XHTML form nowrap="nowrap" is converted, and only when the cell has no style.
		if (name.equals(th.getAttribute(name)) && th.getAttribute("style").length() == 0) {
			th.removeAttribute(name);
			th.setAttribute("style", value);
		}
	}
	
	private void normalizeAttributeBorderCero(Element th) {
		String name = "border";
		String value = name + ": none;";
		// Only border="0" is converted, to "border: none;".
		if ("0".equals(th.getAttribute(name)) && th.getAttribute("style").length() == 0) {
			th.removeAttribute(name);
			th.setAttribute("style", value);
		}
	}
	
	private void normalizeAttributeHeight(Element th) {
		String name = "height";
		if (th.getAttribute(name).length() > 0 && th.getAttribute("style").length() == 0) {
			try {
				int aValue = Integer.parseInt(th.getAttribute(name));
				String aNewvalue = "height: " + Integer.toString(aValue) + "px;";
				
				th.removeAttribute(name);
				th.setAttribute("style", aNewvalue);
			} catch (NumberFormatException e) {
				
			}
		}
	}

	/**
	 * Calcula la matriz del tipo matrizCabecera[nFilas][nCols].
	 * 
	 * Para ello creamos una estructura de recubrimiento(Cover). El valor 0 de una celda indica que no está
	 * cubierta; cualquier otro valor es el identificador de la celda de cabecera que la cubre.
	 * 
	 * @param numRowsInternas
	 * @param numColseInternas
	 * @param numRowsCabecera
	 * @param trs
	 * @param cabecera
	 * @param horizontal
	 * 
	 * @throws AccessibilityException
	 */
	
	private void getHeaderMatrix(int numRowsInternas, int numColseInternas,int numRowsCabecera, 
			List<Element> trs, int[][] cabecera, boolean horizontal) throws AccessibilityException {
		
		int numRows = 0, offsetRow = 0;
		
		if (horizontal) {
			numRows = numRowsCabecera;
		} else {
			numRows = numRowsInternas;
			offsetRow = numRowsCabecera;
		}

		
		int id = 0;
		for (int row = 0; row < numRows; row++) {
			int currentCol = 0;
			
			// Evita que las filas con columnas desplazadas a la derecha, consideren columnas que ignoran.
			int colInHeaderColm = 0;
			
			Element tr = trs.get(row + offsetRow);
			List<Element> ths = getChildNodesByTagName(tr, "th");
			int col = 0;
			while ( col < ths.size()) {
				int rowspan = 1;
				int colspan = 1;
				Element th = ths.get(col);
				
				// Only true for a table without body rows: markup then sizes this matrix to one
				// column while numColsInternas stays 0, and the first th of the first row is
				// skipped as a row-header column.
				if (horizontal && (cabecera[0].length > numColseInternas) && row == 0 && col == 0) {
					colInHeaderColm++;
				} else if (esCabeceraDeColumnas(tr, cabecera, col, horizontal, numRowsInternas, colInHeaderColm)) {
					colInHeaderColm++;
				} else {
					rowspan = getRowSpan(th, rowspan);
					colspan = getColSpan(th, colspan);
					// Recorrido iterando por los colspan.
					int iCol = currentCol;
					// currentCol is never advanced and the step equals colspan, so this body runs
					// exactly once, with iCol = 0. The column actually used comes from getOffset,
					// which skips cells already covered in this row, including those filled by
					// rowspans from rows above.
					for (; iCol < currentCol + colspan; iCol += (colspan - 1), iCol++  ) {
						// Sumamos el offset a la columna del índice que tenemos por las celdas que se extiende verticalmente, ya cubiertas.
						int iRow = row;
						
						int offset = 0;
						
						// Example: for a row already holding [1, 1, 0], offset is 2 and the header
						// goes into column 2; a full row gives -1 and the cell cannot be placed.
						offset = getOffset(cabecera, iRow, iCol);
						
						if (offset < 0) {
							String msg = getMessage(th, iRow, iCol, horizontal);
							throw new AccessibilityException(msg);
						}
						
						int cIndex = iCol + offset;
						
						// Each header cell gets the next id, starting at 1, and stamps it on every
						// matrix cell its colspan and rowspan cover; 0 is kept for "uncovered".
						// chkCell throws when two headers would cover the same cell.
						if (cabecera[iRow][cIndex] == 0) {
							// Zona virgen, se marcan todas las celdas que extienda.
							chkCell(cabecera, iRow, cIndex, horizontal, th);
							cabecera[iRow][cIndex] = ++id;
							for (int i = cIndex; i < cIndex + colspan; i++) {
								if (i > cIndex) {
									// Esta celda no debe estar cubierta por celdas anteriores.
									chkCell(cabecera, iRow, i, horizontal, th);
								}
								cabecera[iRow][i] = id;
								for (int j = iRow + 1; j < iRow + rowspan; j++) {
									chkCell(cabecera, j, i, horizontal, th);
									cabecera[j][i] = id;
								}
							}

							String pre = horizontal? "c" : "f";
							th.setAttribute("id", pre + id);
							updateText(th);	
						}				
					}
				}
				col++;
			}
		}

		checkea(cabecera, numRowsInternas, horizontal);
	}
	
	/**
	 * Retorna todos los hijos de Element que son nodos con nombre = tagName.
	 * 
	 * @param e
	 * @param tagName
	 * @return
	 */
	
	protected List<Element> getChildNodesByTagName(Element e, String tagName) {
		return DomUtil.getChildNodesByTagName(e, tagName);
	}
	
/**
 * Comprueba que no se cubra partes de una celda ya cubierta por otra.
 * 
 * @param cabecera
 * @param row
 * @param col
 * @param horizontal
 * @throws AccessibilityException
 */
	
	private void chkCell(int[][] cabecera, int row, int col, boolean horizontal, Element th) throws AccessibilityException {
		if (cabecera[row][col] != 0) {
			String msg = getMessage(th, row, col, horizontal);
			throw new AccessibilityException(msg);
		}
	}
	
	private String getMessage(Element th, int iRow, int cIndex, boolean horizontal) {
		return "Error en cabecera " +  (horizontal ? "horizontal" : "vertical") + " Row: " + iRow + " Col: " + cIndex + th.getTextContent();
	}
	
	/**
	 * Comprobación de que todas las celdas de la cabecera están cubiertas.
	 * 
	 * @param cabecera
	 * @throws AccessibilityException
	 */
	
	private void checkea(int[][] cabecera, int numRowsInternas, boolean horizontal) throws AccessibilityException {
		
		// A table without body rows is not checked horizontally. Otherwise every matrix cell must
		// belong to some header, or the table is rejected.
		if (horizontal && numRowsInternas == 0) {
			return;	
		}
		
		int nRows = cabecera.length;
		if (nRows > 0) {
			int nCols = cabecera[0].length;
			for (int i = 0; i < nRows; i++) {
				for (int j = 0; j < nCols; j++) {
					if (cabecera[i][j] == 0) {
						String msg = "Celda sin identificar en la cabecera " + (horizontal ? "horizontal" : "vertical") + " Fila: " + i + " Columna: " + j; 
						throw new AccessibilityException(msg);
					}
				}
			}
		}
	}
	
	/**
	 * Determina si la columna col es cabecera de columnas. <br>
	 * 
	 * Ej.: cuando en la tabla exite una columna de cabecera que contiene títulos de filas: en el ejemplo los años. <br>
	 * <table border="1">
	 * <tr> <th>Year</th>	<th>American car</th> <th>Foreign car</th> </tr> <br>
  	 * <tr> <th>1999</th>	<td>10</td> 		  <td>39</td> </tr> <br>
  	 * <tr> <th>2000</th> 	<td>12</td> 		  <td>36</td> </tr> <br>
  	 * <tr> <th>2001</th> 	<td>15</td> 		  <td>21</td> </tr> <br>
  	 * </table>
  	 * 
  	 * La primera fila tiene más th que columnas tiene el cuerpo; los th sobrantes de la izquierda
  	 * pertenecen a la cabecera de columnas.
  	 * 
  	 * @param tr <Element>: Fila que se analiza.
  	 * @param cabecera: apuntando a lo calculado anteriormente (filas anteriores).
  	 * @param col: columna en la que está el elemento que se analiza.
  	 * @param horizontal
  	 * @return
	 */
	private boolean esCabeceraDeColumnas(Element tr, int[][] cabecera, int col, boolean horizontal, int numRowsInternas, int colInHeaderColm) {
		int offset = 0;
		if (horizontal && numRowsInternas != 0 && col <= colInHeaderColm ) {
			/*
			 * Si el número de columnas (ignorando ésta, es decir con offset = 1)
			 * alcanza el numero de columnas del resto de filas.
			 */
			int nColTable = cabecera[0].length;
			int colsInRow = getColumCount(tr);
			if (colsInRow > nColTable) {
				offset++;
				// Example with the table above: the first row has 3 th and the body has 2 columns.
				// For col 0 the th from index 1 on give 2 columns, and counting back from the end
				// reaches 2 at index 1, so col 0 (Year) is a column of row headers and gets no c
				// id. For col 1 the remaining th give only 1 column, so it is treated as a header.
				if (getColumCount(tr, colInHeaderColm + offset) >= nColTable) {
					// La fila contiene mayor # de columnas y es candidata a contener la cabecera de columnas.
					int nCols = 0;
					// Sumamos las columnas desde el final hasta cubrir el ancho del cuerpo.

					List<Element> ths = getChildNodesByTagName(tr, "th");
					for (int i = ths.size()-1; i > -1; i--) {
						Element th = ths.get(i);
						nCols += getColSpan(th, 1);
						if (nCols == nColTable) {
							// Las celdas anteriores pertenecen a la cabecera de columnas,
							// siempre que col esté en una de ellas.
							if (col <= i) {
								return true;
							}
						}  
					}
				}
			}
		}	
		return false;
	}
	
	/**
	 * Sums the colspans of the direct child th from index ingoredTh on.
	 */
	private int getColumCount(Element tr, int ingoredTh) {
		int nCols = 0;
		List<Element> ths = getChildNodesByTagName(tr, "th");
		for (int i = 0; i < ths.size(); i++) {
			if (i >= ingoredTh) {
				Element th = ths.get(i);
				nCols += getColSpan(th, 1);
			}
		}
		return nCols;
	}
	
	protected int getColumCount(Element tr) {
		int nCols = 0;
		// Unlike the overload above, this counts th at any depth, including those of nested
		// tables.
		NodeList ths = tr.getElementsByTagName("th");
		for (int i = 0; i < ths.getLength(); i++) {
			Element th = (Element)ths.item(i);
			nCols += getColSpan(th, 1);
		}
		return nCols;
	}
	
	protected int getColSpan(Element e, int defaultValue) {
		return DomUtil.getColSpan(e, defaultValue);
	}
	
	protected int getRowSpan(Element e, int defaultValue) {
		return DomUtil.getRowSpan(e, defaultValue);
	}
	
	protected int getSpan(Element e, String attributename, int defaultValue) {
		return DomUtil.getSpan(e, attributename, defaultValue);
	}

	
	/**
	 * 
	 * @param header
	 * @param row: en la que buscar el iCol
	 * @param iCol: índice al que le aplicamos el offset
	 * @return
	 * 		offset para la matriz de cobertura, o -1 si no queda hueco libre.
	 */
	
	private int getOffset(int[][] header, int row, int iCol) {
		// Returns how far to the right of iCol the first free cell is, or -1 when everything from
		// iCol to the end of the row is covered.
		int offset = 0;
		while (iCol + offset < header[row].length && header[row][iCol + offset] != 0) {
			offset++;
			if (iCol + offset == header[row].length) {
				return -1;
			}
		}
		return offset;
	}
	
	protected int numRowsInternas = 0;
	protected int numColsInternas = 0;
	
	protected int numRowsCabeceraHorizontal = 0;
	protected int numColsCabeceraVertical = 0;
	
	/**
	 * Escribe en el texto del elemento sus identificadores; además actualiza el estilo css.
	 * @param e
	 */
	private void updateText(Element e) {
		
		// Only with both flags on (MODE_CHANGE_HTML is off by default and main switches it on) the
		// cell text is replaced by its id and headers labels, e.g. " id(c1)" or " h(c1 f1 )", and th
		// cells get a black border so the markup shows in test output.
		if (MODE_CREATE_TEST_HTML && MODE_CHANGE_HTML) {
			String textConten = "";
			String text = textConten;
			if (e.getAttribute("id").length() > 0) {
				text += " id(" + e.getAttribute("id") + ")";
			}
			if (e.getAttribute("headers").length() > 0) {
				text += " h(" + e.getAttribute("headers") + ")";
			}
			
			if (!text.equals(textConten)) {
				e.setTextContent(text);
			}
			
			if ("tr".equals(e.getTagName()) || "th".equals(e.getTagName())) {
				e.setAttribute("style", "border:solid #000000;");
			}
		}
	}
	 public boolean isLayout() {
		return isLayout;
	}
	public void setLayout(boolean isLayout) {
		this.isLayout = isLayout;
	}

	protected boolean isLayout = false;
	
	/**
	 * Result of the last parser call that returned true: the bounds of the value and the position
	 * of the attribute name.
	 */
	class UrlInfo {
		int startComillas, endComillas;
		int indxHref;
	}
	
	/**
	 * Inner class, so each instance needs an enclosing AccessibilityTransformer.
	 */
	public class AccessibilityException extends Exception {

		private static final long serialVersionUID = 1L;
		AccessibilityException(String mssg) {
			super(mssg);
		}
	}
}
