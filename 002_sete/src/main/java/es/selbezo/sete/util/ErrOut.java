/*
 * Swaps System.err for a stream on a file and later puts the saved stream back; setting first
 * undoes any earlier redirect, so the saved stream is never one of these file streams.
 */
package es.selbezo.sete.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Redirige la salida de errores (System.err) a un fichero y la restaura.
 */
public class ErrOut {

	private static PrintStream original;
	private static PrintStream fichero;

	public static synchronized void setSystemErrOut(File f) throws FileNotFoundException {
		restoreSystemErrorOut();
		fichero = new PrintStream(f);
		original = System.err;
		System.setErr(fichero);
	}

	public static synchronized void restoreSystemErrorOut() {
		if (fichero != null) {
			System.setErr(original);
			fichero.close();
			fichero = null;
			original = null;
		}
	}
}
