/*
 * Writes a folder tree into a zip by recursion: each folder gets an empty entry ending in '/', and
 * each file gets an entry under the top folder's name.
 */
package es.selbezo.sete.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Comprime una carpeta en un fichero zip; las entradas van bajo el nombre de la carpeta.
 */
public class Zip {

	public static void zip(File folder, File zipFile) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			// A folder "out" holding "a/b.txt" gives the entries "out/", "out/a/" and
			// "out/a/b.txt".
			add(zos, folder, folder.getName() + "/");
		} finally {
			zos.close();
		}
	}

	private static void add(ZipOutputStream zos, File folder, String path) throws IOException {
		zos.putNextEntry(new ZipEntry(path));
		zos.closeEntry();
		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				add(zos, files[i], path + files[i].getName() + "/");
			} else {
				zos.putNextEntry(new ZipEntry(path + files[i].getName()));
				// The bytes go into the open entry; zos stays open for the next entries until zip
				// closes it.
				Files.copy(files[i].toPath(), zos);
				zos.closeEntry();
			}
		}
	}
}
