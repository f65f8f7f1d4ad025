/*
 * Mirrors console output into a log file through one static instance: the public static methods
 * delegate to private ones, which write to System.out (stack traces to System.err) and then to a
 * PrintWriter opened on first use. The file is statichtmltranslator.log in Setting's log folder.
 * If opening fails, the IOException is kept and later messages reach the console only. close()
 * writes "Sin Errors" when no exception was logged, then flushes and closes the file.
 */
package es.selbezo.sete.statichtmltranslator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Log a consola y un fichero
 *
 */
public class Log {

    private PrintWriter printWriter;
    private Exception writerException;
    /**
     * Incremented by print(Exception); close1 checks it to decide whether to write the no-errors
     * line.
     */
    private int errorsCount;

    private Log() {
    }

    private static final Log instance = new Log();

    public static void close() {
        instance.close1();

    }

    private void close1() {
        if (printWriter != null) {
            writeErrores();
            printWriter.flush();
            printWriter.close();
        }
        // If the earlier open had failed, clearing the stored exception lets the next
        // getPrintWriter call try again.
        writerException = null;
    }

    private void writeErrores() {
        if (errorsCount == 0) {
            print1("Sin Errors");
        }
    }

    public static void print(char c) {
        instance.print1(c);
    }

    public static void print(String s) {
        instance.print1(s);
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

    @Override
    protected void finalize() throws Throwable {
        close1();
        super.finalize();
    }

    private PrintWriter getPrintWriter() {
        // An open is attempted only while there is no writer and no earlier failure, so a bad
        // folder costs one attempt, not one per message; new FileWriter(f) replaces any existing
        // file.
        if (printWriter == null && writerException == null) {
            File folder = Setting.getInstance().getFolderLog();
            File f = new File(folder, "statichtmltranslator.log");
            try {
                printWriter = new PrintWriter(new FileWriter(f));
            } catch (IOException e) {
                writerException = e;
            }
        }
        return printWriter;
    }

    private void print1(String s) {
        System.out.print(s);
        print(getPrintWriter(), s);
    }

    private void print1(char c) {
        System.out.print(c);
        PrintWriter pw = getPrintWriter();
        if (pw != null) {
            pw.print(c);
        }
    }

    private void println1(String s) {
        System.out.println(s);
        String msg = s != null ? s : "";
        println(getPrintWriter(), msg);
    }

    private void printException(Exception e) {
        errorsCount++;
        e.printStackTrace();
        PrintWriter pw = getPrintWriter();
        if (pw != null) {
            e.printStackTrace(pw);
        }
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
