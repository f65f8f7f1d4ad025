package es.selbezo.sete.jgenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Recorre la copia escrita desde la pagina inicial siguiendo sus enlaces locales, y anota los
 * ficheros que faltan y las paginas con errores del servidor.
 */
public class Chequeador {

	private Setting setting = Setting.getInstance();

	public void chequea() throws IOException {
		Contexto contexto = new Contexto();
		List<URL> urls = contexto.getUrls();
		// Se anade: con -split Gen chequea cada valor de deploy, y borra los registros al empezar
		PrintWriter writer = new PrintWriter(new FileWriter(new File(setting.getFolderLogOut(), "listadoChequeados.txt"), true));
		File fInicial = new File(setting.getFolderOut(), setting.getChkInitial());
		if (fInicial.exists()) {
			urls.add(fInicial.toURI().toURL());
			writer.println(urls.get(0));
		} else {
			Log.printGenerationError("No existe el fichero inicial:\t" + fInicial.getAbsolutePath());
		}
		try {
			// La lista crece con los enlaces que encuentra cada Tester
			for (int i = 0; i < urls.size(); i++) {
				URL url = urls.get(i);
				String txt = FileUtils.readFileToString(FileUtils.toFile(url), Charset.defaultCharset());
				new Tester(writer, new StringBuilder(txt), contexto, url).run();
			}
		} finally {
			writer.close();
			new Tester(null, null, contexto, null).printInfo(true);
		}
	}
}
