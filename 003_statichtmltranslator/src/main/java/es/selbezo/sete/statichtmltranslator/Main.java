/*
 * Command-line entry point: parses the options with jopt-simple, stores them in the shared Setting
 * singleton, then runs a Translator. -i switches Setting to restore mode, -e names the input
 * folder and is mandatory, and -h or -? prints the usage text. Any exception from translate() goes
 * to Log.print, which counts it as an error. testDB is a separate helper that dumps TableReader
 * query results to the console.
 */
package es.selbezo.sete.statichtmltranslator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

/**
 * Clase principal con el metodo main()
 *
 */
public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(final String[] args) {
        Setting setting = Setting.getInstance();
        final OptionParser parser = new OptionParser();
        parser.accepts("h");
        parser.accepts("?");
        // jopt-simple converts the -e value to a File, which is why valueOf("e") can be cast
        // below.
        parser.accepts("e").withRequiredArg().ofType(File.class);

        parser.accepts("i");
        OptionSet options = parser.parse(args);
        // With no arguments at all, only the usage text is printed and nothing runs.
        if (args == null || args.length == 0) {
            usage();
            return;
        }

        // Help prints the usage but does not return, so processing continues with the other
        // options.
        if (options.has("h") || options.has("?")) {
            usage();
        }
        Log.println("Setting:");

        // Restore must be set before anything asks Setting for the output folder, because
        // getFolderOut caches its name with the _en or _lang suffix on the first call.
        if (options.has("i")) {
            setting.setRestore(true);
            Log.println("\t[-i] Insertando las cedenas traducidas");
        } else {
            Log.println("\t Extrayendo cadenas y genera el archivo de internacionalizacion");
        }

        File fBase;
        if (options.has("e")) {
            fBase = (File) options.valueOf("e");
            setting.setFolderIn(fBase);
        } else {
            // Without an input folder there is nothing to translate, so the process ends with
            // status 1 after the usage text.
            usage();
            System.exit(1);
        }

        Translator translator = new Translator();
        try {
            translator.translate();
        } catch (Exception e) {
            Log.print(e);
        }
    }
    
    private void testDB() {
        TableReader wr = new TableReader();
        try {
            System.out.println("--------------------------NoTranslations -------------------------------------");
            Iterator<String> it = wr.getNoTranslations().iterator();
            while(it.hasNext()) {
                System.out.println(it.next());
            }
            System.out.println("--------------------------  Corrections() -------------------------------------");
            Iterator<Map.Entry<String, String>> itCorrections = wr.getCorrections().entrySet().iterator();
            Map.Entry<String, String> entry;
            while(itCorrections.hasNext()) {
                entry = itCorrections.next();
                System.out.println(entry.getKey() + " ->" + entry.getValue());
            }
            
            System.out.println("--------------------------getTranslations -------------------------------------");
            // The two timed loops compare reading every translation as one map with looking up
            // each Spanish key separately through getDbTranslation.
            long t = System.currentTimeMillis();
                Iterator<Map.Entry<String, String>> itTranslations = wr.getTranslations().entrySet().iterator();
                Map.Entry<String, String> entryTr;

                while(itTranslations.hasNext()) {
                    entryTr = itTranslations.next();
                    System.out.println(entryTr.getKey() + " ->" + entryTr.getValue());
                }
            long t1 = System.currentTimeMillis();
            System.out.println("Tiempo: " + (t1 - t));
            System.out.println("--------------------------getDBTranslations -------------------------------------");
            t = System.currentTimeMillis();
            String spanish;
            Iterator<String> itString = wr.getTranslations().keySet().iterator();
            while(itString.hasNext()) {
                spanish = itString.next();
                System.out.println(spanish + " ->" + wr.getDbTranslation(spanish));
            }
            
            t1 = System.currentTimeMillis();
            System.out.println("Tiempo: " + (t1 - t));
            
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        
    }    
    
    private static void printerror(Exception e) {
        File folder = Setting.getInstance().getFolderIn();
        PrintStream ps = null;
        try {
            ps = new PrintStream(new File(folder, "Error.txt"));
        } catch (FileNotFoundException e1) {
            Log.print(e1);
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        Log.print(e);

    }

    private static void usage() {
        Log.println("Uso: Translator [-options]");
        Log.println("\t[-h]|[-?]\tOpcional Muestra la ayuda");
        Log.println("\t-e <name>\tNecesario nombre de la carpeta de entrada. (Ej: C:\\AEAT\\publicacion\\irpf");
        Log.println("\t[-i] \tOpcional por defecto extrae cadenas y genera el archivo de internacionalizacion");
        Log.println();
    }
}
