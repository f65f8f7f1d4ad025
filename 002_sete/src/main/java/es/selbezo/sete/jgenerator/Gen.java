/*
 * Parses the generator's command-line options into the shared Setting singleton, then runs the
 * generation in stages. Old logs are cleared and stderr is redirected into the log folder. Then
 * either a translation of an already generated statistic runs and the process stops, or JGenerator
 * runs. When files are written, an optional secret report is built and the downloaded files are
 * checked, once or per deploy. The spreadsheet and PDF are built only if no generation errors were
 * counted. Settings are read and rewritten throughout, so the order of setter calls matters, and
 * the main flow ends through exit, which saves extracted words, closes the log and restores
 * stderr.
 */
package es.selbezo.sete.jgenerator;

import es.selbezo.sete.jgenerator.poi.Poibuilder;
import es.selbezo.sete.secret.report.GeneraExcelReport;
import es.selbezo.sete.statichtmltranslator.Translator;
import es.selbezo.sete.util.ErrOut;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

/**
 * Interfaz por linea de comandos del generador.
 */
public class Gen {

    /**
     * Shared singleton that every option and stage below reads and rewrites; later stages depend
     * on the values earlier lines leave in it.
     */
    Setting setting = Setting.getInstance();
    /**
     * Relative path resolved against the working directory. Its presence decides whether -local
     * and -vm are accepted and listed in the help, and whether transforms are forced to run
     * locally.
     */
    private File fPlink = new File("win/PLINK.EXE");
    /**
     * Also relative to the working directory; when it is missing, -pdf is neither accepted nor
     * shown in the help, and the PDF setting is never turned on.
     */
    private File fDocbook = new File("docBook/fop");
    /**
     * Creates an instance so the settings field and the tool-file paths are set up, then hands all
     * arguments to initialize.
     */
    public static void main(String[] args) {
        new Gen().initialize(args);
    }

    /**
     * Runs the whole command: parsing, settings and the staged generation. It returns only after
     * exit(false); early failures stop the JVM with status 1, either directly through System.exit
     * or through exit(true).
     */
    private void initialize(String[] args) {
        OptionParser parser = new OptionParser(false);
        parser.accepts("h");
        parser.accepts("?");
        parser.accepts("e").withRequiredArg().ofType(String.class);
        parser.accepts("ge");
        parser.accepts("host").withRequiredArg().ofType(String.class);
        parser.accepts("o").withRequiredArg().ofType(File.class);
        parser.accepts("s");
        parser.accepts("m");
        parser.accepts("debugS");
        parser.accepts("params").withOptionalArg().ofType(String.class);
        parser.accepts("indexMenuOff");
        // Options registered only when their tool files exist. Passing them otherwise makes parse
        // fail on an unrecognized option, which reaches the usage-and-exit path below.
        if (fDocbook.exists()) {
            parser.accepts("pdf");
        }
        parser.accepts("cal");
        parser.accepts("gOff");
        parser.accepts("split");
        if (fPlink.exists()) {
            parser.accepts("local");
            parser.accepts("vm");
        }
        
        parser.accepts("index").withRequiredArg().ofType(String.class);
        parser.accepts("translate").withOptionalArg().ofType(String.class);
        parser.accepts("accesible").withRequiredArg().ofType(Boolean.class);
        parser.accepts("nh");
        parser.accepts("onErrorStop");
        
        OptionSet options = null;

        // With no arguments at all, -e is missing too, so the help is printed and the process ends
        // with status 1 before any parsing.
        if ((args == null) || (args.length == 0)) {
            usage();
            System.exit(1);
        }

        // Any parse error, such as an unknown option or a missing required argument, prints the
        // trace and the help and ends with status 1, so options is never used while null.
        try { // Parsea los argumentos de la linea de comandos.
            options = parser.parse(args);
        } catch (Exception e1) {
            e1.printStackTrace();
            usage();
            System.exit(1);
        }

        // Only "en" is accepted, and the loop exits on any other value. After it every value is
        // "en", so the contains check separates two cases: "-translate en" selects EN, while a
        // bare "-translate" gives an empty list and selects EXTRACT.
        if (options.has("translate")) {
            List<String> values = (List<String>) options.valuesOf("translate");
            for (String value : values) {
                if (!value.equals("en")) {
                    System.out.println("opción -translate '" + value + "' no soportada");
                    System.exit(1);
                }
            }
            if (values.contains("en")) {
                setting.setTranslate(Setting.TRANSLATE.EN);
            } else {
                setting.setTranslate(Setting.TRANSLATE.EXTRACT);
            }
        }
        // Help is checked after -translate, so an unsupported translate value reports that error
        // instead of showing the help.
        if (options.has("h") || options.has("?")) {
            usage();
            System.exit(1);
        }
        
        // Without the plink file, transforms always run locally and -local/-vm cannot be given;
        // with it, -vm replaces the Linux host with a fixed address.
        if (fPlink.exists()) {
            if (options.has("local")) {
                setting.setTransformOnLocal(true);
            }
            if (options.has("vm")) {
                setting.setLinuxHost("192.168.117.20");
            }
        } else {
            setting.setTransformOnLocal(true);
        }

        if (options.has("index")) {
            setting.setIndexName(options.valueOf("index").toString());
        }

        // -e is mandatory. Without it the help is shown and exit(true) closes the log, restores
        // stderr and ends with status 1.
        if (options.has("e")) {
            setting.setEstadistica(options.valueOf("e").toString());
        } else {
            usage();
            exit(true);
        }

        if (options.has("host")) {
            setting.setHost(options.valueOf("host").toString());
        }

        if (options.has("o")) {
            setting.setFolderOut((File) options.valueOf("o"));
        }

        if (options.has("s")) {
            setting.setWriteSecret(true);
        }

        if (options.has("m")) {
            setting.setWriteMetadata(true);
        }

        if (options.has("debugS")) {
            setting.setWriteDebugSecret(true);
        }

        if (options.has("nh")) {
            setting.setUseThread(false);
        }

        // This value only holds until the checking step, which sets accessibility back to false.
        if (options.has("accesible")) {
            setting.setAccesible((Boolean) options.valueOf("accesible"));
        }

        if (options.has("onErrorStop")) {
            setting.setOnErrorStop(true);
        }

        // Repeats the existence test because -pdf is only registered when the folder exists.
        if (fDocbook.exists() && options.has("pdf")) {
            setting.setPdf(true);
        }

        // -cal turns on the spreadsheet step, which later runs only if no generation errors were
        // counted.
        if (options.has("cal")) {
            setting.setPoi(true);
        }

        if (options.has("gOff")) {
            setting.setG_off(true);
        }

        if (options.has("split")) {
            setting.setSplit(true);
        }
        // -split only has an effect when the statistic has deploy_<estad> values; without them
        // a plain copy is made.
        if (setting.getDeploys().isEmpty()) {
            setting.setSplit(false);
        }

        if (options.has("params")) {
            String val = (String) options.valueOf("params");
            // A leading '&' is added so the value can be appended to a query string, e.g.
            // "a=1&b=2" becomes "&a=1&b=2". A value that already starts with '&', an empty value
            // or none is kept unchanged.
            if (val != null && !val.isEmpty() && val.charAt(0) != '&') {
                val = '&' + val;
            }
            setting.setParamExtra(val);
        }

        if (options.has("indexMenuOff")) {
            setting.setUseIndexDeploy(false);
        }

        // Any exception from here on is written to Error.txt by printerror, and the run still ends
        // through exit(false) with a normal return.
        try {
            File fStdErrOut = setting.getFolderLogOut();
            // Old logs are removed before stderr is redirected and before the first message
            // opens mensajes.txt, so both are recreated for this run. Only plain files are
            // deleted; subfolders stay.
            deleteLogs();
            Log.println("Paso 1 descargando paginas.");
            // stderr is redirected into stdError.txt inside the log folder; exit restores it.
            fStdErrOut = new File(fStdErrOut, "stdError.txt");
            ErrOut.setSystemErrOut(fStdErrOut);

            // EN mode translates pages that were already generated instead of generating new ones.
            // It always ends with exit(true), so nothing after it runs. Errors inside are logged,
            // and the translator is still closed before exiting.
            if (Setting.TRANSLATE.EN == setting.getTranslate()) {
                try {
                    setting.setRestore(true);
                    setting.setFolderLogOut(setting.getFolderLogOut());
                    Translator translator = new Translator();
                    File fWords = setting.getFolderEstadOut();
                    // With split, the words folder sits beside the parent of the statistic output
                    // folder: .../a/b/c gives .../a/b_words, and each deploy's folder is
                    // translated in turn. Without split, .../a/b gives .../a/b_words and one
                    // folder is translated. A missing words folder ends the run with status 1.
                    if (setting.isSplit() && setting.getDeploys().size() > 0) {
                        fWords = fWords.getParentFile();
                        fWords = new File(fWords.getParentFile(), fWords.getName() + "_words");
                        if (!fWords.exists()) {
                            System.out.println("No existe la carpeta: " + fWords.getAbsolutePath());
                            exit(true);
                        }
                        System.out.println("Buscando palabras en: " + fWords);
                        setting.setFolderWords(fWords);
                        // Setting the deploy value changes what getFolderEstadOut returns, so it
                        // is set before that folder is read and handed to the translator.
                        for (String deploy : setting.getDeploys()) {
                            setting.setValueDeploy(deploy);
                            File folderLang = setting.getFolderEstadOut();
                            setting.setTranslatorFolderIn(folderLang);
                            System.out.println("Traduciendo: " + folderLang);
                            translator.translate();
                        }
                    } else {
                        fWords = new File(fWords.getParentFile(), fWords.getName() + "_words");
                        System.out.println("Buscando palabras en: " + fWords);
                        if (!fWords.exists()) {
                            System.out.println("No existe la carpeta: " + fWords.getAbsolutePath());
                            exit(true);
                        }
                        setting.setFolderWords(fWords);
                        File folderLang = setting.getFolderEstadOut();
                        setting.setTranslatorFolderIn(folderLang);
                        System.out.println("Traduciendo: " + folderLang);
                        translator.translate();
                    }
                } catch (Exception e) {
                    Log.print(e);
                }
                Translator.close();
                exit(true);

            }
            // Runs the generation itself; the steps below run only when the settings say files are
            // written to disk.
            new JGenerator().genera();

            if (setting.isWriteFiles()) {
                Parser.reset();

                // XML output sets mapa.xml as the initial file to check. Otherwise -s builds the
                // primary secret report in the Excel folder, creating only its last level with
                // mkdir if it is absent. A report failure is logged and does not stop checking.
                if (setting.isXML()) {
                    setting.setChkInitial("mapa.xml");
                } else if (setting.isWriteSecret()) {
                    try {
                        GeneraExcelReport reporter = new GeneraExcelReport();
                        // The statistic as the host names its cells table: "irpf/2012" gives
                        // irpf_2012 (irpf_2012__Celdas) and the report irpf_2012_Informe_primarios.
                        String estad = setting.getEstadisticaName() + "_" + setting.getEstadisticaPeriodo();
                        if (!setting.getFolderEstadExcelOut().exists()) {
                            setting.getFolderEstadExcelOut().mkdir();
                        }
                        reporter.buildPrimarios(estad, setting.getFolderEstadExcelOut(),
                                estad + "_Informe_primarios");
                        
                    } catch (Exception e) {
                        Log.print(e);
                    }
                }

                // Base output folder is kept because checking replaces it, and it is needed again
                // in the split loop and in XML mode.
                File folderOut = setting.getFolderOut();

                setting.setFolderLogOut(setting.getFolderLogOut());
                Log.println("\nPaso 2 chequeando archivos descargados.");
                Chequeador chequeador = new Chequeador();
                // Accessibility is switched off for the checking step, whatever -accesible set.
                setting.setAccesible(false);
                if (setting.isSplit()) {
                    // For each deploy, the saved base folder is restored first, so the statistic
                    // folder is derived from the original output folder and not from the one set
                    // in the previous iteration.
                    for (String deploy : setting.getDeploys()) {
                        setting.setValueDeploy(deploy);
                        setting.setFolderOut(folderOut);
                        setting.setFolderOut(setting.getFolderEstadOut());
                        chequeador.chequea();
                    }
                } else {
                    // Without split, the output folder is replaced once by the statistic folder;
                    // in XML mode it is restored below, before the spreadsheet and PDF steps.
                    setting.setFolderOut(setting.getFolderEstadOut());
                    chequeador.chequea();
                }
                // Spreadsheet and PDF are built only when no generation errors were counted.
                // Otherwise, if either was requested, a message says the run cannot continue.
                if (Contexto.getGenerationErrorsCount() == 0) {
                    if (setting.isXML()) {
                        setting.setFolderOut(folderOut);
                    }

                    if (setting.isPoi()) {
                        String msg = "\nPaso 3 iniciando la generacion del Libro de calculo.";
                        Log.println(msg);
                        es.selbezo.sete.jgenerator.poi.Poibuilder.build(setting);
                    }
                 
                    // The step number depends on whether the spreadsheet ran: with -cal and -pdf
                    // the PDF is step 4, with -pdf alone it is step 3.
                    if (setting.isPdf()) {
                        String msg = "iniciando la generacion del pdf.";
                        if (setting.isPoi()) {
                            Log.println("\nPaso 4 " + msg);
                        } else {
                            Log.println("\nPaso 3 " + msg);
                        }
                        Log.println(msg);
                        Pdfbuilder.build();
                    }

                } else if (setting.isPoi() || setting.isPdf()) {
                    String msg = "La descarga contiene errores. No es posible continuar.";
                    Log.println(msg);
                }

                Log.println();
                // Each error kind is reported with its count and the path of its file in the log
                // folder; the closing line says "sin errores" only when both counts are zero.
                if (Contexto.getGenerationErrorsCount() > 0) {
                    File fmsgErr = new File(setting.getFolderLogOut(), "ErroresDeGeneracion.txt");
                    String msg = "Descarga con " + Contexto.getGenerationErrorsCount() + " posibles errores." //
                            + "\n\tEl fichero con los posibles errores se encuentra en:\n\t"
                            + fmsgErr.getAbsolutePath();
                    Log.println(msg);

                }
                if (Contexto.getAccessibilityErrorsCount() > 0) {
                    File fmsgErr = new File(setting.getFolderLogOut(), "ErroresDeAccesibilidad.txt");
                    String msg = "Descarga con " + Contexto.getAccessibilityErrorsCount() + " tablas no accesibles." //
                            + "\n\tEl fichero con los errores se encuentra en:\n\t"
                            + fmsgErr.getAbsolutePath();
                    Log.println(msg);
                }
                if (Contexto.getGenerationErrorsCount() == 0 && Contexto.getAccessibilityErrorsCount() == 0) {
                    Log.println("Proceso termiado sin errores.");
                } else {
                    Log.println("Proceso termiado.");
                }
            }
        } catch (Exception e) {
            printerror(e);
        }
        // Normal end: the log is closed and stderr restored, but the JVM is not stopped here.
        exit(false);
    }

    /**
     * Deletes only regular files directly inside the log folder; a missing folder is skipped, and
     * subfolders and their contents are kept.
     */
    private void deleteLogs() {
        File fStdErrOut = setting.getFolderLogOut();
        if (fStdErrOut.exists()) {
            File[] logs = fStdErrOut.listFiles();
            for (int i = 0; i < logs.length; i++) {
                if (!(logs[i].isDirectory()) && logs[i].isFile()) {
                    logs[i].delete();
                }
            }
        }
    }

    /**
     * Shared shutdown. In EXTRACT mode it first saves the words collected during the run, pointing
     * the translator at the output folder or, with split, its parent, and logs any failure. Then
     * it closes the log, restores stderr, and stops the JVM with status 1 only when terminate is
     * true.
     */
    private void exit(boolean terminate) {
        if (Setting.TRANSLATE.EXTRACT == setting.getTranslate()) {
            try {
                setting.setTranslatorFolderIn(null);
                setting.setFolderWords(null);
                File fWordsOut = setting.getFolderOut();
                if (setting.isSplit()) { // Salvar todas las palabras standard al fichero.
                    fWordsOut = fWordsOut.getParentFile();
                }
                setting.setTranslatorFolderIn(fWordsOut);
                System.out.println(setting.getFolderWords().getAbsolutePath());
                new Translator().saveWords();
            } catch (Exception e) {
                Log.print(e);
            }
            Translator.close();
        }
        Log.close();
        ErrOut.restoreSystemErrorOut();
        if (terminate) {
            System.exit(1);
        }
    }

    /**
     * Writes the stack trace to Error.txt in the log folder, creating the folder if needed, then
     * also logs the exception. If the file cannot be opened, that failure is logged instead.
     */
    private static void printerror(Exception e) {
        File folder = Setting.getInstance().getFolderLogOut();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        PrintStream ps = null;
        try {
            ps = new PrintStream(new File(folder, "Error.txt"));
            e.printStackTrace(ps);
        } catch (FileNotFoundException e1) {
            Log.print(e1);
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        Log.print(e);
    }

    /**
     * Logs the current values of the main settings next to their option names; it only reads the
     * singleton.
     */
    public void printSettings() {
        Log.println("Setting:");
        Log.println("\t-e  <name> Estadistica: " + setting.getEstadistica());
        Log.println("\t[-o<name>] Carpeta de salida: " + setting.getFolderOut());
        Log.println("\t[-s] Modo escritura secreto: " + setting.isWriteSecret());
        Log.println("\t[-nw] Guardando copia de archivos en disco: " + setting.isWriteFiles());
        Log.println("\t[-accesible] <true|false> Hace la tablas de la stadistica accesibles. " + setting.isAccesible());
        String msg = "\t[-onErrorStop] Detiene la generacion si se encuentran errores en las paginas: ";
        Log.println(msg + setting.isOnErrorStop());
        msg = "\t[-nh] Usando dos hilos, uno para consultar y otro para parsear: ";
        Log.println(msg + setting.isUseThread());
        msg = "\t[-pdf] Generar un fichero pdf: " + setting.isPdf();
        Log.println(msg);
        msg = "\t[-split] Genera una estadistica para cada valor de indexmenu: " + setting.isSplit();
        Log.println(msg);
    }

    /**
     * Prints the help to standard output. The -pdf, -local and -vm lines appear only when the
     * files that gate their parsing exist, so the help matches the options the parser accepts.
     */
    private void usage() {
        System.out.println(
                "Uso: Genera -e <name>");
        System.out.println(
                "\t-e <name>\tNecesario el nombre de la estadistica. (Ej: irpf/2009");
        System.out.println(
                "\t[-h]|[-?]\tOpcional Muestra la ayuda");
        System.out.println(
                "\t[-ge] \t\tOpcional por defecto false. Con true si la estadistica es avance se generara Grandes Empresas");
        System.out.println(
                "\t[-o <name>] \tOpcional la carpera de salida.(Por defecto 'C:\\AEAT\\Resultado_Generator')");
        System.out.println(
                "\t[-s] \t\tOpcional graba celdas de secreto sin escribir en disco nada.(Por defecto false)");
        System.out.println(
                "\t[-debugS] \tOpcional genera con debugSecret='true'.(Por defecto false)");
        System.out.println(
                "\t[-m] \t\tOpcional crea metadatos.(Por defecto false)");
        System.out.println(
                "\t[-nh] \t\tOpcional no usar hilos.(Por defecto si)");

        if (fDocbook.exists()) {
            System.out.println("\t[-pdf] \tgenerator.jarGenera un fichero pdf.(Por defecto no)");
        }

        System.out.println(
                "\t[-cal] \t\tGenera un libro de calculo.(Por defecto no)");
        System.out.println(
                "\t[-gOff] \tPone el valor numerico de las celdas cuyo valor formateado se '-', por defecto no pone el valor numerico.");
        System.out.println(
                "\t[-index] <name>\tSe puede usar con -pdf y -cal. Permite expecificar un indice de entrada.");
        System.out.println(
                "\t[-split] \tGenera una estadistica para cada valor de indexmenu: ");
        System.out.println(
                "\t\t\t Solo tiene efecto si hay indexmenu");
        System.out.println(
                "\t\t\t En modo pdf siempre es true");
        System.out.println(
                "\t\t\t Su valor por defecto es false");
        if (fPlink.exists()) {
            System.out.println(
                    "\t[-local] \topcional ejecuta las transformadas en local. por defecto false.");
            System.out.println(
                    "\t[-vm] \t\topcional ejecuta las transformadas en una maquina virtual. por defecto false.");
        }
        System.out.println(
                "\t[-indexMenuOff] Elimina el parametro index_menu de la url");
        System.out.println(
                "\t[-params <pameter=value&parameter2=value2>]"
                + "\tOpcional lista de parametro de la url");
        System.out.println(
                "\t[-accesible] <true|false>] Hace la tablas de la estadistica accesibles. por defecto true");
    }
}
