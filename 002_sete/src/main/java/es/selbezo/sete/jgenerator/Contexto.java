package es.selbezo.sete.jgenerator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Estado de una descarga: las urls pendientes y hechas, las que dieron error, los metadatos, los
 * graficos y mapas encontrados. Los contadores de errores son comunes a todo el proceso.
 */
public class Contexto {

	private static final AtomicInteger generationErrorsCount = new AtomicInteger();
	private static final AtomicInteger accessibilityErrorsCount = new AtomicInteger();
	private static final AtomicInteger accessibilityTablesCount = new AtomicInteger();

	// Los hilos de Escritor anaden mientras el bucle de descarga lee por indice
	private List<URL> urls = new CopyOnWriteArrayList<URL>();
	private List<URL> urlsIniciales = new CopyOnWriteArrayList<URL>();
	private List<URL> urlError = new CopyOnWriteArrayList<URL>();
	private boolean recuperandoErrores;
	private List<Metadata> metadatos = Collections.synchronizedList(new ArrayList<Metadata>());
	// nombre del fichero en el temp de tomcat -> nombre nuevo
	private Map<String, String> graficos = new ConcurrentHashMap<String, String>();
	private Map<String, String> mapas = new ConcurrentHashMap<String, String>();
	private Set<String> linksError = Collections.synchronizedSet(new HashSet<String>());

	public List<URL> getUrls() {
		return urls;
	}

	public List<URL> getUrlsIniciales() {
		return urlsIniciales;
	}

	public List<URL> getUrlError() {
		return urlError;
	}

	public synchronized void addUrlError(URL url) {
		if (!urlError.contains(url)) {
			urlError.add(url);
		}
	}

	public boolean isRecuperandoErrores() {
		return recuperandoErrores;
	}

	/**
	 * true: las urls actuales pasan a ser las iniciales y getUrls() queda con las que fallaron.
	 * false: getUrls() vuelve a las iniciales mas las encontradas al reintentar.
	 */
	public synchronized void setRecuperandoErrores(boolean recuperandoErrores) {
		if (recuperandoErrores && !this.recuperandoErrores) {
			urlsIniciales = urls;
			urls = new CopyOnWriteArrayList<URL>();
			for (URL url : urlError) {
				if (urlsIniciales.contains(url)) {
					urls.add(url);
				}
			}
		} else if (!recuperandoErrores && this.recuperandoErrores) {
			List<URL> todas = new CopyOnWriteArrayList<URL>(urlsIniciales);
			for (URL url : urls) {
				if (!todas.contains(url)) {
					todas.add(url);
				}
			}
			urls = todas;
			urlsIniciales = new CopyOnWriteArrayList<URL>();
		}
		this.recuperandoErrores = recuperandoErrores;
	}

	public Metadata getMetadataByIdHoja(String idHoja) {
		synchronized (metadatos) {
			for (Metadata metadata : metadatos) {
				if (idHoja.equals(metadata.getIdHoja())) {
					return metadata;
				}
			}
		}
		return null;
	}

	public List<Metadata> getMetadatos() {
		return metadatos;
	}

	public void addChart(String name, String newName) {
		graficos.put(name, newName);
	}

	public void addMap(String name, String newName) {
		mapas.put(name, newName);
	}

	public Map<String, String> getGraficos() {
		return graficos;
	}

	public Map<String, String> getMapas() {
		return mapas;
	}

	public Set<String> getLinksError() {
		return linksError;
	}

	public static int getGenerationErrorsCount() {
		return generationErrorsCount.get();
	}

	public static void addGenerationErrorsCount(int count) {
		generationErrorsCount.addAndGet(count);
	}

	public static int getAccessibilityErrorsCount() {
		return accessibilityErrorsCount.get();
	}

	public static void addAccessibilityErrorsCount(int count) {
		accessibilityErrorsCount.addAndGet(count);
	}

	public static int getAccessibilityTablesCount() {
		return accessibilityTablesCount.get();
	}

	public static void addAccessibilityTablesCount(int count) {
		accessibilityTablesCount.addAndGet(count);
	}
}
