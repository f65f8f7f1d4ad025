/*
 * Walks the text in sb one line at a time, logging the source when a line contains a configured
 * server error string and collecting local href and src targets. A local target is written to the
 * PrintWriter and remembered in getUrls only if it resolves to an existing file under the output
 * folder, is new, and is not a PNG, GIF or PDF. Targets with no file are reported once per
 * absolute path through contexto's link-error list.
 */
package es.selbezo.sete.jgenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class Tester extends Parser {

	
	/**
	 * Receives one resolved file URL per line for each new page to check.
	 */
	private PrintWriter writer;
	
	
	public Tester() {
	}
	
	public Tester(PrintWriter writer, StringBuilder sb, Contexto contexto, URL debug) {
		super(sb, contexto, debug);
		this.writer =  writer;
	}

	
	@Override
	public void run() {
		test();
	}

	@Override
	protected String getPrefixMsg() {
		return "Chequeados ";
	}

	@Override
	protected boolean isChk(){
		return true;
	}

	public void test() {
		// Sources whose name ends in metadata.js are skipped entirely.
		if (src != null) {
			if (src.toString().endsWith("metadata.js"))
				return;
		}
		getIniTime();
		StringReader sr = new StringReader(sb.toString());
		BufferedReader br = new BufferedReader(sr);
		try {
			String line;
			while ((line = br.readLine()) != null) {
				// Both checks run on every line: the error scan and the link extraction do not
				// depend on each other.
				chkerrorOnServer(line);
				getUrl(line);
			}
		} catch (IOException e) {
			Log.print(e);
		}
		printInfo(false);
	}

	private void chkerrorOnServer(String line) {
		for (String msgErr : Setting.getInstance().getErrors()) {
			if (line.indexOf(msgErr) > -1) {
				String msg = "\nError en:" + src;
				Log.println(msg);
			}
		}
	}

	private String getUrl(String line) throws UnsupportedEncodingException {
		// Searches href first, then src; the line comes back unchanged, so both passes see the
		// same text.
		line = getUrl(line, "href", 0);
		return getUrl(line, "src", 0);
	}
	
	private String getUrl(String line, String target, int primero) {
		// After handling a match, it searches again from the start offset of the quoted value just
		// found, and stops when parser reports no match.
		if (parser(line, target, primero)) {
			String url = line.substring(urlInfo.startComillas, urlInfo.endComillas);
			if (isJRubikURL(url)) {
				url = addUrl(url);
			}
			return getUrl(line, target, urlInfo.startComillas);
		}
		return line;
	}

	protected String addUrl(String url) {
		if (url == null || url.trim().length() == 0) {
			if (url.trim().length() == 0) {
				String msg = "href=\"" + url + "\" vacio en:\n\t" + (src != null ? src : "Desconocido");
				Log.printGenerationError(msg);				
			}
			return url;
		}
		try {
			// Resolves the link against the output folder, so "img/a.html" maps to a file URL
			// under that folder.
			URL u = new File(setting.getFolderOut(), url).toURI().toURL();
			// Existing images and PDFs are never added to getUrls, so they are looked up again
			// each time they are referenced.
			if (! getUrls().contains(u)) {
				File f = new File(setting.getFolderOut(), url);
				if (f.exists()) {
					if (isParseable(u.toString())) {
						writer.println(u.toString());
						getUrls().add(u);
					}
				} else {
					// Keyed by absolute path, so a missing file referenced from many pages is
					// reported only once.
					if (! contexto.getLinksError().contains(f.getAbsolutePath())) {
						String msg = "No existe el fichero:\t" + url +"\n\tReferenciado en:\t" + src;
						Log.printGenerationError(msg);
						contexto.getLinksError().add(f.getAbsolutePath());
					}
				}
			}
		} catch (MalformedURLException e) {
			Log.print(e);
		}
		return url;
	}
	
	private boolean isParseable(String url) {
		// The comparison ignores case, so "LOGO.PNG" is not parseable.
		return (!url.toLowerCase().endsWith(".png") && !url.toLowerCase().endsWith(".gif") &&
				!url.toLowerCase().endsWith(".pdf"));
	}
	
	@Override
	protected boolean isJRubikURL(String line) {
		// A link counts as local unless it starts with "http:", "https:", "mailto:" or
		// "javascript:" (in any case) or with "#".
		return (!line.toLowerCase().startsWith("http:") && !line.toLowerCase().startsWith("javascript:") &&
				!line.toLowerCase().startsWith("https:") && !line.toLowerCase().startsWith("mailto:") &&
				!line.startsWith("#"));
	}

}
