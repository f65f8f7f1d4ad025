/*
 * Crawls a web application over HTTP, saves each fetched page as a local file, then copies the
 * charts, maps, themes, documents and images into the output folder. genera runs generaEstadistica
 * once, or once per deploy when split is set, and wipes the output folder before each run.
 * generaEstadistica puts the home and map URLs built by addUrl at the head of the shared Contexto
 * URL list and hands that list to descargaTodoHTML. The HTTP client is created on the first
 * download and reused for every later pass, so genera shuts it down only at the very end.
 */
package es.selbezo.sete.jgenerator;

import es.selbezo.sete.watermark.Watermark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class JGenerator {

	/**
	 * Used only to test for blank lines: a line is kept if anything is left after its leading
	 * spaces and tabs are removed. For example, "  \t" is dropped, while "  <p>" is kept as it
	 * was.
	 */
	private static final Pattern patternTAB = Pattern.compile("^[ \\t]+");
	
	/**
	 * Created lazily by descargaTodoHTML and shared by every pass and deploy, so whatever the
	 * context holds carries over between requests.
	 */
	private HttpClient httpclient;
	private HttpContext localContext;
	
	private Setting setting = Setting.getInstance();
	private Encoder encoder = new Encoder();
	/**
	 * Built in genera with no file or buffer; it is used only for the final listing and for
	 * printInfo after each pass, while each page gets its own Escritor.
	 */
	private Escritor escritor;
	
	/**
	 * Set only when not in XML mode and writeFiles is on; these are the same conditions under
	 * which it is later copied to home.html.
	 */
	private File fHome;
	private File fMapa;
	
	/**
	 * The order matters: the listing is written after every deploy has run, then the encoder
	 * output is closed, then the error URLs are written, and only then is the shared HTTP client
	 * shut down.
	 */
	public void genera() throws Exception {
		Contexto contexto = new Contexto();
		escritor = new Escritor(null,null,contexto,null);
		
		List<URL> urlsForAllDeploys = new ArrayList<URL>();
		
		if (!setting.isSplit()) {
			clearEstad();
			generaEstadistica(contexto);
			urlsForAllDeploys.addAll(contexto.getUrls());
		} else {
			for (String deploy : setting.getDeploys()) {
				// The deploy value must be set before addUrl runs, because addUrl reads
				// getFullDeploy from it.
				setting.setValueDeploy(deploy);
				// The list is cleared so that urls.get(0) in generaEstadistica is this deploy's
				// start URL rather than the previous deploy's.
				contexto.getUrls().clear();
				clearEstad();
				generaEstadistica(contexto);
				urlsForAllDeploys.addAll(contexto.getUrls());
			}
		}
		escritor.writeListado(urlsForAllDeploys);
		encoder.closePrintWriter();
		
		StringBuilder urlErr = new StringBuilder();
		for (URL url : contexto.getUrlError()) {
			urlErr.append(url.toString() + '\n');
		}
		File urlsConErr = new File(Setting.getInstance().getFolderLogOut(),"urlsConErrores.txt");
		FileUtils.write(urlsConErr, "Fichero con Errores\n" + urlErr.toString());
		
		Log.println("Cerrando conexion");
		httpclient.getConnectionManager().shutdown();
	}
	
	/**
	 * Deletes the output folder with all its content and recreates it empty; mkdir creates only
	 * the last level, so the parent folder must already exist.
	 */
	private void clearEstad() throws IOException {
		File folder = Setting.getInstance().getFolderEstadOut();
		if (folder.exists()) FileUtils.deleteDirectory(folder);
		folder.mkdir();
	}
	
	public void generaEstadistica(Contexto contexto) 
			throws MalformedURLException, UnsupportedEncodingException, InterruptedException, IOException, HttpException {
		String msg;
		List<URL> urls = contexto.getUrls();
		
		// Se calcula la url de home. No en xml
		String strHome;
		// In XML mode there is no home page, so the map URL becomes urls.get(0) and the map file
		// name is encoded against itself.
		if (!setting.isXML()) {
			strHome = addUrl(urls, "home");
			if (setting.isWriteFiles()) {
				// The URL is turned into the local file name that the download step writes it
				// under; that file is later copied as home.html.
				strHome = encoder.encode(strHome, urls.get(0));
				fHome = new File(setting.getFolderEstadOut(),strHome);
			}
		}
		// Se calcula la url de mapa
		String strMapa = addUrl(urls, "mapa");
		strMapa = encoder.encode(strMapa, urls.get(0));
		fMapa = new File(setting.getFolderEstadOut(),strMapa);

		msg = "\nURL de inicio";
		if (setting.isSplit() && setting.isUseIndexDeploy()) 
			msg += " con index_menu=" + setting.getSimpleValueDeploy();
		msg += ":\n";
		
		Log.println( msg + urls.get(0));
		descargaTodoHTML(contexto);
		
		// Reintenta las paginas que quedaron con errores de servidor.
		contexto.setRecuperandoErrores(true);
		// A list that is not empty after the first pass is downloaded once more with the
		// recovering flag set; the log messages describe these entries as pages that failed with
		// server errors.
		if (contexto.getUrls().size()>0) {
			Parser.reset();
			Log.println("\nReintentando " + contexto.getUrls().size() + " paginas con errors de servidor");
			for (URL u : contexto.getUrls()) {
				Log.println("\t" + encoder.encode(u.toString(), null) + '\t' + u);
			}
			Log.println("\nSe Reintentaron " + contexto.getUrls().size() + " paginas con errors de servidor");
			descargaTodoHTML(contexto);
		}
		contexto.setRecuperandoErrores(false);
		Log.println("Terminada la descarga de paginas.");
		
		
		if (setting.isWriteFiles()) {
			// Un error al construir los metadatos se registra y la generacion continua
			if (setting.isWriteMetadata()) {
				// fOut stays null unless POI output is on; in that case MetadataBuilder receives
				// catalogo.xml as the file to write.
				File fOut = null;
				if (setting.isPoi()) {
					fOut = new File(setting.getFolderEstadOut(), "catalogo.xml");
				}
				try {
					MetadataBuilder.build(contexto, fOut);
				} catch (Exception e) {
					Log.print(e);
					msg = "Es posible que algun id de las hoja o carpetas este repetido";
					Log.printGenerationError(msg);
				}
			}
			
			Log.println("Copiando graficos.");
			File folderOut = setting.getFolderChart();
			// Each map entry goes from a name in the Tomcat temp folder to a name in folderOut.
			copiaFiles(contexto.getGraficos(), folderOut);

			Log.println("Copiando mapas.");
			folderOut = setting.getFolderMap();
			copiaFiles(contexto.getMapas(), folderOut);
			
			// Temas y docs solo si no se genera en xml
			if (!setting.isXML()) {
				File folderIn ;
				FileFilter filter;
				Log.println("Copiando Temas comun del impuesto.");
				folderIn = setting.getTomcatTemasFolder();
				folderOut = setting.getTemasFolder();
				filter = new FilterTemas();
				// A failure here propagates out of the method, whereas a failure while copying
				// documents below is only logged.
				FileUtils.copyDirectory(folderIn, folderOut, filter);
				
				Log.println("Copiando docs comun del impuesto.");
				folderIn = setting.getTomcatDocFolder();
				folderOut = setting.getDocFolder();
				folderOut.mkdir();
				
				filter = new FilterDoc();
				try {
					// This uses the local copyDirectory, so PDFs are copied with a watermark; any
					// error is logged and generation continues.
					copyDirectory(folderIn, folderOut, filter);
				} catch (Exception e){
					Log.printGenerationError(e.getLocalizedMessage());
					Log.print(e);
				}
			}
			
			Log.println("Copiando imagenes del impuesto.");
			File folderIn = setting.getTomcatImgFolder();
			// The image folder is optional; if it is missing, a message is logged and the images
			// are skipped.
			if (folderIn.exists()) {
				folderOut = setting.getImgFolder();
				FileFilter filter = new FilterImg();
				FileUtils.copyDirectory(folderIn, folderOut, filter);
			} else {
				msg = "No se encuentra la carpeta '" + folderIn + "'. No se copiaran las imagenes";
				Log.println(msg);
			}
			
			File mapa ;
			
			if (!setting.isXML()) {
				File home = new File(setting.getFolderEstadOut(),"home.html");
				Log.println("Copiando " + fHome.getName() + " como home.html.");
				FileUtils.copyFile(fHome, home);
				mapa = new File(setting.getFolderEstadOut(),"mapa.html");
				Log.println("Copiando " + fMapa.getName() + " como mapa.html.");
			} else {
				mapa = new File(setting.getFolderEstadOut(),"mapa.xml");
				Log.println("Copiando " + fMapa.getName() + " como mapa.xml.");
			}
			FileUtils.copyFile(fMapa, mapa);
		}
	}
	
	/**
	 * Recurses through the tree and applies the filter to every entry before handling it. A
	 * rejected directory is skipped with its whole subtree, and a target directory is created only
	 * for directories that are accepted.
	 */
	public void copyDirectory(File fIn, File fOut, FileFilter filter) throws Exception {
		if (fIn.isDirectory()) {
			if (!fOut.exists()) fOut.mkdirs();
			File[] files = fIn.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (filter.accept(files[i])) {
					File f = new File(fOut, files[i].getName());
					copyDirectory(files[i], f, filter);
				}
			}
		} else {
			if (filter.accept(fIn)) {
				// Los pdf se copian con marca de agua
				if (fIn.getName().toLowerCase().endsWith(".pdf")) {
					// watermark.gif is resolved against the process working directory.
					File fwatermark = new File("watermark.gif");
					Watermark.addWatermarkToPdf(fIn, fwatermark, fOut);
				} else {
					FileUtils.copyFile(fIn, fOut);
				}
			}
		}
	}
	
	protected String addUrl(List<URL> urls, String page) throws MalformedURLException {
		String strUrl = getPrefixUrl(page) + ".jsp?estad=";
		if (setting.isPeticion()) strUrl += setting.getPrefixPeticion() + '/';  
		strUrl += setting.getEstadistica();
		// A paramExtra of one character or less is ignored; a longer one is appended as it is, so
		// it must carry its own leading separator.
		if (setting.getParamExtra() != null && setting.getParamExtra().length() > 1) {
			strUrl += setting.getParamExtra();
		}
		strUrl += "&tema=" + setting.getTema() + "&lang=" + setting.getLang();
		
		if (setting.isUseIndexDeploy()) strUrl += "&" + setting.getFullDeploy(); 
		if (setting.isWriteSecret()) strUrl += "&writeSecret=true";
		if (setting.isPoi()) strUrl += "&writePoi=true";
		if (setting.isWriteMetadata()) strUrl += "&writeMetadata=true";
		if (setting.isWriteDebugSecret()) strUrl += "&debugSecret=true";
		if (setting.isSplit()) strUrl += "&split=true";
		if (setting.getIndexName() != null) {
			// When both are set, the PDF index wins over the POI index.
			if (setting.isPdf()) strUrl += "&indice_pdf=" + setting.getIndexName();
			else if (setting.isPoi()) strUrl += "&indice_poi=" + setting.getIndexName();
		}
		
		strUrl = encoder.getEncodedUrl(strUrl, null);
		URL url = new URL(strUrl);
		// A URL already in the list is not added again, but its string is still returned to the
		// caller.
		if (!urls.contains(url)) urls.add(url);
		return strUrl;
	}	

	private String getPrefixUrl(String page) {
		if ("mapa".equals(page.toLowerCase())) {
			if (setting.isPdf()) page += "_pdf";
			else if (setting.isPoi()) page += "_poi";
		}
		return "http://" + setting.getHost() + ":" + setting.getPort() + "/" + setting.getAppname() + "/" +  page;
	}

	/**
	 * The copy of each file is attempted independently: a failure logs both paths and the loop
	 * moves on.
	 */
	private void copiaFiles(Map<String, String> ficheros, File folderOut) {
		File folderIn = setting.getTomcatTmpFolder();
		folderOut.mkdirs();
		for (Map.Entry<String, String> entry : ficheros.entrySet()) {
			File fileIn = new File(folderIn, entry.getKey());
			File fileOut = new File(folderOut, entry.getValue());
			try {
				FileUtils.copyFile(fileIn, fileOut);
			} catch (IOException e) {
				Log.println("src: " + fileIn.getAbsolutePath() + " dest: " + fileOut.getAbsolutePath());
				Log.print(e);
			}
		}
	}

	/**********************************************************
	 * Descargar todas las paginas HTML de la lista de Urls.
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws HttpException
	 **********************************************************/
	@SuppressWarnings("deprecation")
	private void descargaTodoHTML(Contexto contexto) throws InterruptedException, IOException, HttpException {

		if (httpclient == null) {
			httpclient = new DefaultHttpClient();
		}
		if (localContext == null) {
			localContext = new BasicHttpContext();
		}

		File folder = setting.getFolderEstadOut();
		List<URL> urls = contexto.getUrls();
		try {
			int errCounter = 0;
			// The size is read again on every step, so any URL added to the list during the pass
			// is also fetched in the same pass.
			for (int i=0; i<urls.size(); i++) {
				// A debug aid that prints a stop message for the first getDebugErrorCounter
				// iterations. For example, a value of 2 prints at i=0 and i=1, and each message
				// shows the previous URL.
				if (setting.getDebugErrorCounter() > errCounter) {
					++errCounter;
					Log.println("\n\tAlto.. pon un Breakpoin.\n\t "+ ((i>0)?urls.get(i-1):urls.get(i)) + "\n");
				}
				URL url = urls.get(i);
				
				String filename = encoder.encode(url.toString(), url);
				// A URL the encoder cannot map to a file name is logged and skipped.
				if (filename == null) {
					Log.println("Error filename: " + url);
				} else {
					File fileOut = new File(folder,filename);

					try {
						HttpGet httpget = new HttpGet(url.toString());

						HttpResponse response = httpclient.execute(httpget,localContext);
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							InputStream instream = entity.getContent();
							try {
								InputStreamReader inputStreamReader = new InputStreamReader(instream);
								BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

								String line;
								StringBuilder sb = new StringBuilder(100000);
								while ((line = bufferedReader.readLine()) != null) {
									// Omite las lineas vacias o solo con espacios y tabs
									if (patternTAB.matcher(line).replaceAll("").length() > 0) {
										sb.append(line);
										sb.append(Setting.NL);								
									}
								}
								// Las primeras 100 paginas se escriben siempre en este hilo
								Escritor escritor = new Escritor(fileOut,sb,contexto,url); 
								// Pages 0 to 99 are always written on the calling thread; later
								// pages get a new thread each when threading is on.
								if (setting.isUseThread()) {
									if (i<100)
										escritor.run();
									else
										new Thread(escritor).start();
								} else {
									escritor.run();
								}

							} catch (IOException ex) {
								Log.print(ex);
								// Both rethrows are caught by the outer catch, which logs them, so
								// one failing page does not stop the loop.
								throw ex;
							} catch (RuntimeException ex) {
								Log.print(ex);
								httpget.abort();
								throw ex;
							} finally {
								// Closing the input stream will trigger connection release
								try {
									// Closing the stream releases the connection so the shared
									// client can reuse it for the next URL.
									instream.close();
								} catch (Exception ignore) {}
							}
						} else {
							Log.println("Entidad nula: " + url);
						}

					} catch (Exception e) {
						Log.print(e);
					}
				}
			}
		} finally {
			// No writer thread is joined; the half-second pause is the only wait before printInfo
			// runs.
			if (setting.isUseThread()) {
				try {Thread.sleep(500);} catch (Exception e) {}	
			}
			escritor.printInfo(true);
		}
	}

	/**
	 * Accepts comun, js and the current tema, either as the entry's own name or as a folder in its
	 * path. Any name containing CVS in any letter case is rejected.
	 */
	class FilterTemas implements FileFilter {
		public boolean accept(File pathname) {
			String strAbsolutePath = pathname.getAbsolutePath().toLowerCase();
			String strTema = setting.getTema();
			String pathName = pathname.getName();
			
			if (pathName.toUpperCase().contains("CVS")) return false;
			
			if (pathName.equals("comun") ||
					strAbsolutePath.contains(File.separator + "comun" + File.separator)) {
				return true;
			}
			
			if (pathName.equals("js") ||
					strAbsolutePath.contains(File.separator + "js" + File.separator)) {
				return true;
			}

			if (pathName.equals(strTema) ||
					strAbsolutePath.contains((File.separator + strTema + File.separator).toLowerCase())) {
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Accepts the folder named after the estadistica and anything under it; names containing CVS
	 * are rejected.
	 */
	class FilterDoc implements FileFilter {
		public boolean accept(File pathname) {
			String strAbsolutePath = pathname.getAbsolutePath().toLowerCase();
			String strEstadisticaName  = setting.getEstadisticaName();
			String pathName = pathname.getName();
			
			if (pathName.toUpperCase().contains("CVS")) return false;
			
			if (pathName.equalsIgnoreCase(strEstadisticaName) ||
					strAbsolutePath.toLowerCase().contains(File.separator + strEstadisticaName + File.separator)) {
				return true;
			}
					
			return false;
		}
	}
	
	/**
	 * Names made only of digits are treated as periods, and only the one equal to the configured
	 * period passes; for example, with period "8", folder "7" is rejected and "8" is copied. Every
	 * other name passes unless it contains CVS.
	 */
	class FilterImg implements FileFilter {
		public boolean accept(File pathname) {
			String pathName = pathname.getName();
			
			if (pathName.toUpperCase().contains("CVS")) return false;
			
			if (isNumeric(pathName)) {
				return pathName.equals(setting.getEstadisticaPeriodo());
			} else {
				return true;
			}
		}
		
		/**
		 * An empty name has no non-digit character, so it counts as numeric.
		 */
		boolean isNumeric(String name) {
			for (int i = 0; i < name.length(); i++) {
			    char c = name.charAt(i);
			    if (!Character.isDigit(c)) return false;
			}
			return true;
		}		
	}
	
}
