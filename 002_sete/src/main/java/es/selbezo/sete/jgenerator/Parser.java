/*
 * Abstract base for per-page workers that scan HTML lines for href attributes and report progress.
 * parser finds the quoted value after a target word, skipping text inside HTML comments, and
 * stores the target index and the value's start and end in urlInfo for the subclass to read;
 * isJRubikURL decides which lines qualify. The comment flag persists between calls, so lines must
 * be fed in order. counter and t0 are static, shared by every instance, and drive the progress and
 * time estimate in printInfo.
 */
package es.selbezo.sete.jgenerator;

import es.selbezo.sete.util.TimeFormatter;

import java.net.URL;
import java.text.NumberFormat;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Recorre un String con codigo html en busca de enlaces
 *
 */
public abstract class Parser implements Runnable{
	
	/**
	 * States of the scan from the target word to the opening quote: before '=', after '=' awaiting
	 * a quote, and quote found; ULTIMA_COMILLA is set only just before returning true.
	 */
	private enum ESTADO {PRE_IGUAL,BUSCANDO_COMILLAS, PRIMERA_COMILLA,ULTIMA_COMILLA}

	// Comprueba si es un enlace
	public static final String HTML_A_TAG_PATTERN = "(?i)<a([^>]+)>(.+?)</a>";
	public static final Pattern patternATag = Pattern.compile(HTML_A_TAG_PATTERN);

	// Comprueba si es href
	public static final String HTML_A_HREF_TAG_PATTERN = "\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))";
	public static final Pattern patternLink = Pattern.compile(HTML_A_HREF_TAG_PATTERN);

	//Informacion de una Url
	protected UrlInfo urlInfo = new UrlInfo();
	
	protected StringBuilder sb;

	/**
	 * Shared formatter with grouping separators, used for the counts in progress lines.
	 */
	private static final NumberFormat NF = NumberFormat.getInstance();
	static {
		NF.setParseIntegerOnly(true);
		NF.setGroupingUsed(true);
	}

	protected Contexto contexto;
	protected static int counter;
	protected static long t0;
	protected Setting setting = Setting.getInstance();
	protected Encoder encoder = new Encoder();
	protected URL src;
	/**
	 * True while a comment opened on an earlier line, or earlier in this line, is still unclosed;
	 * kept across calls.
	 */
	private boolean isComment;

	public Parser(){
		this(null,null,null);
	}

	public Parser(StringBuilder sb,Contexto contexto,URL url){
		this.sb = sb;
		this.contexto = contexto;
		this.src =url;
	}
	
	protected List<URL> getUrls(){
		return contexto.getUrls();
	}

	/**
	 * Busca posicion inicial y final de la Url en una linea
	 */
	protected boolean parser(final String line,String target, int primero) {
		// Returns true only when both an opening and a closing quote were found. Then
		// urlInfo.startComillas is the first character of the value and endComillas the closing
		// quote, so substring(start, end) is the URL.
		ESTADO estado = ESTADO.PRE_IGUAL;
		// Inside a comment, scanning resumes after the next -->; when there is none, the whole
		// line is given up.
		if (isComment) {
			int endComment = line.indexOf("-->", primero) + 3;
			if (endComment < 3) {
				return false;
			}
			primero = endComment;
			isComment = false;
		}
		if (!isComment) {
			int initComment = line.indexOf("<!--", primero);
			if (initComment > -1) {
				isComment = true;
				// Recursion restarts after <!--, where the branch above looks for its closing -->.
				// In <!-- x --> <a href="u">, for example, the href search starts right after the
				// -->.
				return parser(line, target, initComment + 4);
			}
		}

		urlInfo.indxHref = indexOf(line, target, primero);
		
		if (urlInfo.indxHref > -1 && isJRubikURL(line)&&!isComment) {
			int len = line.length();
			// pos is the last character of the target word.
			int pos = urlInfo.indxHref + (target.length() - 1);
			char charComillas = ' ';
			// si el siguiente caracter es letra o digito no es un href
			int nextChar = pos + 1;
			if (nextChar < len) {
				char c = line.charAt(pos + 1);
				if (Character.isLetterOrDigit(c)) {
					return parser(line, target, pos);
				}
			}
			// Walks forward until the opening quote, and pos ends one past it. In ' <a
			// href="x.html">' with target href, pos stops at 10 and the closing quote is found at
			// 16, spanning x.html.
			do {
				char c = line.charAt(pos);
				switch (c) {
				case '\"':
					if (estado.equals(ESTADO.BUSCANDO_COMILLAS)) {
						estado = ESTADO.PRIMERA_COMILLA;
						charComillas = '\"';
					}
					break;
				case '\'':
					if (estado.equals(ESTADO.BUSCANDO_COMILLAS)) {
						estado = ESTADO.PRIMERA_COMILLA;
						charComillas = '\'';
					}
					break;
				case '=':
					if (estado.equals(ESTADO.PRE_IGUAL)) {
						estado = ESTADO.BUSCANDO_COMILLAS;
					}
					break;
				default:
					break;
				}
				pos++;
			} while (!estado.equals(ESTADO.PRIMERA_COMILLA) && pos < len);

			urlInfo.startComillas = pos;
			if (estado.equals(ESTADO.PRIMERA_COMILLA)) {
				urlInfo.endComillas = line.indexOf(charComillas,
						urlInfo.startComillas);
				if (urlInfo.endComillas > -1) {
					estado = ESTADO.ULTIMA_COMILLA;
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Busca cadenas de la forma href= la simple naturaleza del indexOf
	 * hace que se confunda con las cadenas a.href= 
	 */
	protected int indexOf(String txt, String target, int fromIndex) {
		
		// Only the text is lowercased, so target must be lowercase to match case-insensitively. A
		// match at position 0 is returned without the checks below.
		int index = txt.toLowerCase().indexOf(target, fromIndex);
		if (index > -1 && index>0) {
			
			//Comprueba si hay un espacio en blanco antes de la coincidencia
			if(!isValid(txt.charAt(index-1))){
				return indexOf(txt, target, index + 1);
			}
			// comprueba si despues del indexOf hay espacios primero y un '='
			int size = txt.length();
			char c = ' ';
			int offset = target.length() - 1;
			// Skips spaces after the target; the first other character must be '=', otherwise the
			// search continues from the next position. If only spaces follow, the index is
			// returned.
			while (index + offset + 1 < size) {
				offset++;
				c = txt.charAt(index + offset);
				if (c != ' ') {
					if (c == '=') {
						return index;
					}
					return indexOf(txt, target, index + 1);
				}
			}
		}
		return index;
	}
	
	protected boolean isValid(char c){
		return c== ' '||c=='\t';
	}


	protected abstract boolean isJRubikURL(String string);

	class UrlInfo {
		int startComillas;
		int endComillas;
		int indxHref;
	}

	/**
	 * Starts the clock lazily on first use if reset was never called.
	 */
	protected synchronized long getIniTime() {
		if (t0 == 0) {
			reset();
		}
		return t0;
	}

	/**
	 * Clears the shared counter and restarts the shared clock for every instance.
	 */
	public synchronized static void reset() {
		counter = 0;
		t0 = System.currentTimeMillis();
	}

	protected abstract String getPrefixMsg();

	protected abstract boolean isChk();

	public synchronized void printInfo(boolean force) {
		long time = System.currentTimeMillis() - getIniTime();

		// Each non-forced call counts one item, printing a dot on every second one and a progress
		// line on every hundredth. A forced call prints the final summary without counting.
		if (!force && ((++counter) % 100 != 0)) {
			if (counter % 2 == 0) {
				Log.print('.');
			}
		} else {
			if (force) {
				Log.println("\n" + getPrefixMsg() + NF.format(getUrls().size())
						+ " ficheros en " + TimeFormatter.format(time) + " "
						+ (isChk() ? "Errores" : "Errores de descarga:") + " "
						+ Contexto.getGenerationErrorsCount()
						+ " de accesibilidad: "
						+ Contexto.getAccessibilityErrorsCount());
			} else {
				int hechos = counter - 1;
				// Remaining time is extrapolated from the average so far: after 50,000 ms with
				// counter 100 (hechos 99) of 1,000 URLs, 50000 * 901 / 99 gives about 455,050 ms.
				long pendiente = (time * (getUrls().size() - hechos)) / hechos;
				Log.println(" " + NF.format(counter) + " de "
						+ NF.format(getUrls().size()) + " en "
						+ TimeFormatter.format(time) + " faltan "
						+ TimeFormatter.format(pendiente)
						+ " Errores de descarga: "
						+ Contexto.getGenerationErrorsCount()
						+ " de accesibilidad: "
						+ Contexto.getAccessibilityErrorsCount());
			}
		}
	}

}
