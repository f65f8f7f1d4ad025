/*
 * Checks a list of web pages for server error messages. main points the log at the working folder,
 * populateUrls reads URLs from listadoURLs.txt, and descargaTodoHTML fetches each one over HTTP
 * and scans its body line by line for the error strings held by Setting. Progress goes to the log
 * as a dot per page and a count line every hundredth page, timed from the first progress call
 * through the shared t0 and counter fields. A failure on one page is logged and the run goes on
 * with the next URL.
 */
package es.selbezo.sete.jgenerator;

import es.selbezo.sete.util.TimeFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Generador de pruebas.- Clase para comprobar los errores existentes
 * en las url, chequear errores y comprobar el funcionamiento del programa.
 */
public class TestGenerator {

		/**
		 * Formats counts with at least four digits and the default locale's grouping, so 7 prints
		 * as 0007.
		 */
		private static final NumberFormat NF = NumberFormat.getInstance();
		static {
			NF.setParseIntegerOnly(true);
			NF.setGroupingUsed(true);
			NF.setMinimumIntegerDigits(4);
		}
		

		public static void main(String[] args) {
			// Sin estadistica el log va a la carpeta de trabajo.
			Setting.getInstance().setFolderLogOut(new File("."));
			new TestGenerator().test();
		}
		
		private void test() {
			try {
				descargaTodoHTML(populateUrls());
			} catch (InterruptedException e) {
				Log.print(e);
			} catch (IOException e) {
				Log.print(e);
			} catch (HttpException e) {
				Log.print(e);
			}
			// Closes the log once, after the whole run, whether or not one of the checked
			// exceptions above was caught.
			Log.close();
		}
		
		private List<URL> populateUrls() {
			List<URL> urls = new ArrayList<URL>();
			// Relative path, so the list is read from the working directory; a missing file is
			// logged and yields an empty list.
			File f = new File("listadoURLs.txt");
			try (Reader reader = new FileReader(f);
					BufferedReader br = new BufferedReader(reader)) {
				String line;
				while ((line = br.readLine()) != null) {
					int pos = line.indexOf("http");
					if (pos > -1) {
						String url = line.substring(pos);
						urls.add(new URL(url));
					}
				}
			} catch (FileNotFoundException e) {
				Log.print(e);
			} catch (IOException e) {
				// A malformed URL is also an IOException, so it lands here, stops the reading, and
				// the URLs gathered so far are returned.
				Log.print(e);
			}
			return urls;
		}
		
		private void descargaTodoHTML(List<URL> urls) throws InterruptedException, IOException, HttpException {
			// One client and one context serve every request and are shut down in the finally
			// block below.
			HttpClient httpclient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			try {
				for (int i = 0;i < urls.size(); i++) {
					URL url = urls.get(i);
					try {
						HttpGet httpget = new HttpGet(url.toString());
						HttpResponse response = httpclient.execute(httpget, localContext);
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							InputStream instream = entity.getContent();
							try {
								// Decodes with the platform default charset; each line is matched
								// against every configured error string, so a line holding two of
								// them logs the URL twice.
								InputStreamReader inputStreamReader=new InputStreamReader(instream);
								BufferedReader bufferedReader=new BufferedReader(inputStreamReader);
								String line;								
								while ((line = bufferedReader.readLine()) != null) {
									for (String msgErr : Setting.getInstance().getErrors()) {
										if (line.indexOf(msgErr) > -1) {
											Log.println("\nError en:" + url);
										}
									}									
								}								
								// Runs only when the response had an entity, so only those pages
								// count toward progress.
								printInfo(false, urls);
				            } catch (IOException ex) {
				                throw ex;
				            } catch (RuntimeException ex) {
				                // Aborting releases the connection before the exception reaches
				                // the per-URL catch.
				                httpget.abort();
				                throw ex;
				            } finally {
				                // Closing the content stream frees the connection so the shared
				                // client can issue the next request.
				                try { instream.close(); } catch (Exception ignore) {}
				            }							
						}
					} catch (Exception e) {
						// Logs and moves on to the next URL, so one bad page never ends the loop.
						Log.print(e);
					}
				}
			} finally {
				// Prints the total using the full list size, even if the loop ended early.
				printInfo(true, urls);
				Log.println("Cerrando conexion");
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		private void printInfo(boolean force, List<URL> urls) {
			long time = System.currentTimeMillis() - getIniTime();
			// The first call also starts the clock through getIniTime, which zeroes counter. A
			// non-forced call increments counter and prints a dot, except on every hundredth: e.g.
			// counter 200 of 450 prints " 0200 de 0450 en" plus the elapsed time. A forced call
			// leaves counter alone and prints the summary.
			if (! force && (++counter % 100 != 0)) {
				Log.print('.');
			} else if (force) { 
				Log.println("\nTest" + NF.format(urls.size()) + " ficheros en "+ TimeFormatter.format(time));
			} else {
				Log.println(" " + NF.format(counter) + " de " + NF.format(urls.size()) + 
						" en " + TimeFormatter.format(time));
			}
		}
		/**
		 * Start time in milliseconds; zero means timing has not started yet.
		 */
		private long t0;
		private int counter;
		
		/**
		 * Starts timing on first use, so elapsed time is measured from the first progress report
		 * rather than from construction.
		 */
		private long getIniTime() {
			if (t0 == 0) {
				reset();
			}
			return t0;
		}
		
		private void reset() {
			counter = 0;
			t0 = System.currentTimeMillis();
		}	
}
