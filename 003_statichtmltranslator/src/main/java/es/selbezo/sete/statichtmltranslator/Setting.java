package es.selbezo.sete.statichtmltranslator;

import java.io.File;

/**
 * Almacena la configuracion 
 * 
 */
public class Setting {
    
    public static final String NL = "\n";

    private static Setting instance;

    private File folderIn;
    private File folderOut;
    private File folderLang;
    private File folderWords;
    
    private String en_Words = "words_en.txt";
    private String allWords = "words_all.txt";
    private String translateWords = "words_para_traducir.txt";
    
    private boolean restore;
    
    /**
     * Defaults to the working directory. Log reads it only when it first opens its file, so a
     * change made after that has no effect on the open log.
     */
    private File folderLog = new File(".");
    private boolean debugMode;
    
    private Setting() {
    }
    /**
     * Obtiene la configuracion
     * @return 
     */
    public static Setting getInstance() {
        // Created on the first call. Every caller afterwards shares this one configuration.
        if (instance == null) {
            instance = new Setting();
        }
        return instance;
    }
    /**
     * retorna la carpeta de entrada
     * @return 
     */
    public File getFolderIn() {
        return folderIn;
    }
    /**
     * Asigna la carpeta de entrada
     * 
     * 
     * @param folderIn 
     */
    public void setFolderIn(File folderIn) {
        this.folderIn = folderIn;
    }

    public File getFolderLog() {
        return folderLog;
    }

    public void setFolderLog(File folderLog) {
        this.folderLog = folderLog;
    }
    
    /**
     * "_en" in restore mode, "_lang" otherwise. For example, input /data/irpf gives
     * /data/irpf_lang when extracting and /data/irpf_en when restoring.
     */
    private String getOutSufix() {
        String sufijo = "_lang";
        if (isRestore()) {
            sufijo="_en";
        }
        return sufijo;
    }    
    /**
     * Obtiene la carpeta de salida de este traductor
     * @return 
     */
    public File getFolderOut() {
        // Computed once and cached, so setRestore must run before the first call or the earlier
        // mode's suffix sticks. An explicit setFolderOut takes precedence. Stays null while no
        // input folder is set.
        if (folderOut == null && folderIn != null) {
            folderOut = new File(getFolderIn().getParentFile(), getFolderIn().getName() + getOutSufix() );
        }
        return folderOut;
    }
    /**
     * Obtiene la carpeta de entrada con el sufijo _lang
     * @return 
     */
    public File getFolderLang() {
        if (folderLang == null && folderIn != null) {
            // Always "_lang" whatever the mode, so in restore mode this differs from getFolderOut.
            folderLang = new File(getFolderIn().getParentFile(), getFolderIn().getName() + "_lang");
        }
        return folderLang;
    }
    /**
     * asigna la carpeta de salida
     * @param folderOut 
     */
    public void setFolderOut(File folderOut) {
        this.folderOut = folderOut;
    }
    /**
     * Si debe restaurar los cachos en vez de extraer las palabras y generar "es-lang"
     * @return 
     */
    public boolean isRestore() {
        return restore;
    }
    /**
     * Si se plaza true las palabras se sustitulyen en vez de extraerse,
     * @param restore 
     */
    public void setRestore(boolean restore) {
        this.restore = restore;
    }
    
    public File getFolderWords() {
        if (folderWords == null && folderIn != null) {
            // For example, /data/irpf gives /data/irpf_words. The word-list files below are
            // resolved inside this folder.
            folderWords = new File(getFolderIn().getParentFile(), getFolderIn().getName() + "_words" );
        }
        return folderWords;
    }

    public void setFolderWords(File folderWords) {
        this.folderWords = folderWords;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
    
    
    public File getFileForAllWords() {
        // Built on each call from the current words folder and file name. With no folder at all
        // the parent is null, and the name resolves against the working directory.
        return new File(getFolderWords(), allWords);
    }
    
    public void setFileNameForAllWords(String allWords) {
        this.allWords = allWords;
    }
    
    

    public File getFileForTranslateWords() {
        return new File(getFolderWords(), translateWords);
    }
    
    public void setFileNameForTranslateWords(String translateWords) {
        this.translateWords = translateWords;
    }

    public File getFileFor_En_Words() {
        return new File(getFolderWords(), en_Words);
    }
    
    public void setFileNameFor_En_Words(String en_Words) {
        this.en_Words = en_Words;
    }
    

}
