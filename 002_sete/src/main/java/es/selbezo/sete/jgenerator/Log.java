/*
 * Singleton logger that writes to standard output and to up to three files, each opened on first
 * use: the messages file named by Setting, and ErroresDeAccesibilidad.txt and
 * ErroresDeGeneracion.txt in the log folder. If a file cannot be opened, the exception is kept and
 * opening is not tried again until close clears it, so the accessibility and generation error
 * messages are then dropped. Every write is flushed at once. The accessibility and generation
 * calls also bump counters in Contexto, and close uses those counters to add a summary line before
 * closing.
 */
package es.selbezo.sete.jgenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Log: No es thred save
 */
public class Log {

	/**
	 * Each writer is paired with the exception from its failed open; the writer is opened only
	 * while both are null.
	 */
	private PrintWriter printWriter;
	private Exception writerException;
	private PrintWriter accessibilityPrintWriter;
	private Exception accessibilityException;
	private PrintWriter errorPrintWriter;
	private Exception errorException;
	
	private final static Log instance = new Log();
	
	private Log() {;}
	
	public static void close() {
		instance.close1();
	}
	
	/**
	 * The summary lines must be written before each writer is closed and set to null; a later call
	 * then opens a new file, replacing the earlier content.
	 */
	private void close1() {
		if (printWriter != null) {
			printWriter.flush();
			printWriter.close();
			printWriter = null;
		}
		writerException = null;
		
		if (accessibilityPrintWriter != null) {
			writeErroresDeAccesiblidad();
			accessibilityPrintWriter.flush();
			accessibilityPrintWriter.close();
			accessibilityPrintWriter = null;
		}
		accessibilityException = null;
		
		if (errorPrintWriter != null) {
			writeErroresDeGeneracion();
			errorPrintWriter.flush();
			errorPrintWriter.close();
			errorPrintWriter = null;
		}
		errorException = null;
	}
	
	private void writeErroresDeGeneracion() {
		if (Contexto.getGenerationErrorsCount() == 0)
			printGenerationError("Sin Errors");
	}
	
	private void writeErroresDeAccesiblidad() {
		int errorCount = Contexto.getAccessibilityErrorsCount();
		int errorTableCount = Contexto.getAccessibilityTablesCount();
		if (errorCount == 0) {
			printAccessibilty1("Sin Errors",false);
		} else {
			printAccessibilty1("Total errores: " + errorCount,false);
			if (errorTableCount != 0)
				printAccessibilty1("Total tablas con error: " + errorTableCount,false);
		}
	} 
	
	public static void print(String s) {
		instance.print1(s);
	}

	public static void printTableAccessibilty(String s) {
		instance.printAccessibilty1(s,true);
	}
	
	public static void printAccessibilty(String s) {
		instance.printAccessibilty1(s,false);
	}
	
	public static void printGenerationError(String s) {
		instance.printGenerationError1(s);
	}
	
	public static void print(char c) {
		instance.print1(c);
	}

	public static void println(String s) {
		instance.println1(s);
	}

	public static void println() {
		instance.println1("");
	}

	public static void print(Exception e) {
		instance.printException(e);
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		close1();
		super.finalize();
	}
	
	private PrintWriter getPrintWriter() {
		// Opened without append, so the first write of each run starts the file anew.
		if (printWriter == null && writerException == null) {
			File f = Setting.getInstance().getMensajes();
			try {
				printWriter = new PrintWriter(new FileWriter(f));
			} catch (IOException e) {
				writerException = e; 
			}
		}
		return printWriter;
	}
	
	private PrintWriter getAccessibilityPrintWriter() {
		if (accessibilityPrintWriter == null && accessibilityException == null) {
			File file = Setting.getInstance().getFolderLogOut();
			file = new File(file, "ErroresDeAccesibilidad.txt");
			try {
				accessibilityPrintWriter = new PrintWriter(new FileWriter(file));
			} catch (IOException e) {
				accessibilityException = e; 
			}
		}
		return accessibilityPrintWriter;
	}
	
	private PrintWriter getErrorPrintWriter() {
		if (errorPrintWriter == null && errorException == null) {
			File file = Setting.getInstance().getFolderLogOut();
			file = new File(file, "ErroresDeGeneracion.txt");
			try {
				errorPrintWriter = new PrintWriter(new FileWriter(file));
			} catch (IOException e) {
				errorException = e; 
			}
		}
		return errorPrintWriter;
	}
	
	private void print1(String s) {
		System.out.print(s);
		print(getPrintWriter(), s);
	}

	private void print1(char c) {
		System.out.print(c);
		PrintWriter pw = getPrintWriter();
		if (pw != null) pw.print(c);
	}

	private void println1(String s) {
		System.out.println(s);
		
		// The console prints a null string as "null", while the file gets an empty line instead.
		String msg = (s != null) ? s : "";
		
		println(getPrintWriter(), msg);
	}
	
	/**
	 * The stack trace goes to standard error and, if the messages file is open, also to that file.
	 */
	private void printException(Exception e) {
		System.out.println("\tError:  " + e.getLocalizedMessage());
		e.printStackTrace();
		PrintWriter pw = getPrintWriter();
		if (pw != null) {
			e.printStackTrace(pw);
			pw.flush();
		}
	}

	/**
	 * A table error also counts as an accessibility error, so it increments both counters.
	 */
	private void printAccessibilty1(String s,boolean isTableError) {
		if (isTableError)
			Contexto.addAccessibilityTablesCount(1);
		
		Contexto.addAccessibilityErrorsCount(1);
		println(getAccessibilityPrintWriter(), s);
	}
	
	private void printGenerationError1(String s) {
		Contexto.addGenerationErrorsCount(1);
		println(getErrorPrintWriter(), s);
	}
	
	private void print(PrintWriter pw, String s) {
		if (pw != null) {
			pw.print(s);
			pw.flush();
		}
	}

	private void println(PrintWriter pw, String s) {
		if (pw != null) {
			pw.println(s);
			pw.flush();
		}
	}

}
