package es.selbezo.sete.jgenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Da a cada url de JRubik el nombre de su fichero local: el nombre de la jsp seguido de un hash
 * de ancho fijo de la url. Guarda en la carpeta de logs el listado de nombres y urls.
 */
public class Encoder {

	private static final String HEX = "0123456789ABCDEF";
	// Caracteres ASCII que HttpGet y URL no aceptan sin codificar
	private static final String NO_VALIDOS = " \"'<>[]{}|\\^`";

	// Un solo listado para todos los Encoder de la descarga
	private static PrintWriter printWriter;
	private static Set<String> nombres = new HashSet<String>();

	private Setting setting = Setting.getInstance();
	// Las paginas conocidas son las que Escritor sigue
	private Escritor escritor;

	/**
	 * Nombre del fichero local de la url, o null si la url no es de una pagina conocida o esta mal
	 * formada. El nombre no depende de src.
	 */
	public String encode(String url, URL src) {
		String strUrl = getEncodedUrl(url, src);
		URL u;
		try {
			u = new URL(strUrl);
		} catch (MalformedURLException e) {
			return null;
		}
		String page = u.getPath();
		page = page.substring(page.lastIndexOf('/') + 1);
		if (escritor == null) {
			escritor = new Escritor();
		}
		if (!page.endsWith(".jsp") || !escritor.isJRubikURL(page)) {
			return null;
		}
		String name = page.substring(0, page.length() - 4) + getHashCode(u.getFile())
				+ (setting.isXML() ? ".xml" : ".html");
		lista(name, strUrl);
		return name;
	}

	private static synchronized void lista(String name, String url) {
		if (nombres.add(name)) {
			if (printWriter == null) {
				File f = new File(Setting.getInstance().getFolderLogOut(), "listadoNombres.txt");
				try {
					printWriter = new PrintWriter(new FileWriter(f));
				} catch (IOException e) {
					Log.print(e);
					return;
				}
			}
			printWriter.println(name + '\t' + url);
		}
	}

	public void closePrintWriter() {
		cierra();
	}

	private static synchronized void cierra() {
		if (printWriter != null) {
			printWriter.close();
			printWriter = null;
		}
		nombres.clear();
	}

	/**
	 * La url con los '&amp;amp;' como '&amp;' y los caracteres no validos codificados.
	 */
	public String getEncodedUrl(String url, URL src) {
		return encodeURLChars(url.replace("&amp;", "&"));
	}

	/**
	 * Codifica con %XX (ISO-8859-1) los caracteres no validos en una url. Los %XX ya existentes
	 * se dejan, asi que aplicarlo dos veces no cambia nada.
	 */
	public String encodeURLChars(String url) {
		StringBuilder sb = new StringBuilder(url.length() + 20);
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '%' && (i + 2 >= url.length() || !isHex(url.charAt(i + 1)) || !isHex(url.charAt(i + 2)))) {
				append(sb, (byte) c);
			} else if (c <= ' ' || c >= 127 || NO_VALIDOS.indexOf(c) > -1) {
				try {
					for (byte b : String.valueOf(c).getBytes(Setting.CHARACTER)) {
						append(sb, b);
					}
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return HEX.indexOf(Character.toUpperCase(c)) > -1;
	}

	private static void append(StringBuilder sb, byte b) {
		sb.append('%').append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
	}

	/**
	 * Hash de 16 caracteres hexadecimales del texto.
	 */
	public String getHashCode(String txt) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(txt.getBytes(Setting.CHARACTER));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				sb.append(String.format("%02x", digest[i]));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
