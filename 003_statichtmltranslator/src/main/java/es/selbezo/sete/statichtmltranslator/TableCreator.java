/*
 * Creates the MySQL tables used by the translator and fills them from text files in the working
 * directory. Each addToTable method first runs a CREATE TABLE IF NOT EXISTS statement. It then
 * turns every input entry into one INSERT string, with values passed through escape before
 * quoting, and hands the list to writeBatch from JDBCBase. Each load method reads a file with Util
 * or FileUtils, shapes it into a map or list, calls the matching addToTable method, and prints any
 * exception's stack trace instead of throwing. main runs only the pattern load.
 */
package es.selbezo.sete.statichtmltranslator;

import es.selbezo.sete.statichtmltranslator.db.JDBCBase;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FileUtils;

public class TableCreator extends JDBCBase {
    
    protected TableCreator() {
    }
    
    /**
     * Pairs the two maps by key: the Spanish and English values stored under the same key form one
     * row. Example: words_es {k1=Hola} and words_en {k1=Hello} give one INSERT of ('Hola',
     * 'Hello') into words_LANGS[0] and words_LANGS[1].
     */
    public void addToTableTranslations(Map<String, String> words_es, Map<String, String> words_en) throws SQLException  {
        
        List<String> batchs = new ArrayList<String>();
        
        createTableTranslationsIfNoExit();
        
        Entry<String, String> entry;
        Iterator<Entry<String, String>> it = words_es.entrySet().iterator();
        String key;
        while(it.hasNext()) {
            entry = it.next();
            key = entry.getKey();
            if (words_en.containsKey(key)) {
                batchs.add(getInsertTranslationsSql(entry.getValue(), words_en.get(key), 1));
            } else {
                // A key missing from the English map aborts the call before writeBatch, so no row
                // of this batch is inserted, although the table has already been created.
                throw new SQLException("No se encuentra la clave: " + key + " en el fichero de traduccion.");
            }
        }
        
        writeBatch(batchs);
        
    }

    /**
     * Each entry already holds both texts: the key goes to the first language column and the value
     * to the second.
     */
    public void addToTableTranslations(Map<String, String> words) throws SQLException  {
        
        List<String> batchs = new ArrayList<String>();
        
        createTableTranslationsIfNoExit();
        
        Entry<String, String> entry;
        Iterator<Entry<String, String>> it = words.entrySet().iterator();
        String key;
        while(it.hasNext()) {
            entry = it.next();
            key = entry.getKey();
            batchs.add(getInsertTranslationsSql(key, entry.getValue(), 1));
        }
        
        writeBatch(batchs);
        
    }

    /**
     * The word itself is the table's primary key, so a repeated word would clash;
     * load_NO_Translations removes repeats before calling.
     */
    public void addToTableNoTranslations(List<String> words) throws Exception {
        
        List<String> batchs = new ArrayList<String>();
        createTableNoTranslationsIfNoExit();
        
        for(String word : words) {
            batchs.add(getInsertNoTranslationsSql(word));
        }
        
        writeBatch(batchs);
        
    }
    
    public void addToTablePatternTranslations(Map<String, String> patterns) throws Exception  {
        
        List<String> batchs = new ArrayList<String>();
        
        createTablePatternsTranslationsIfNoExit();
        
        // Map keys are unique, so one batch never repeats a patterns_es primary key, though rows
        // already in the table can still collide.
        for (Entry<String, String> entry : patterns.entrySet()) {
            batchs.add(getInsertPatternTranslationsSql(entry.getKey(), entry.getValue()));
        }


        writeBatch(batchs);
        
    }    
    
    /**
     * The map goes from wrong text to corrected text: the key is stored in word_bad and the value
     * in word_ok. That is why getInsertCorrectionsSql receives the value first.
     */
    public void addToTableCorrections(Map<String, String> words) throws Exception  {
        
        List<String> batchs = new ArrayList<String>();
        
        createTableCorrectionsIfNoExit();
        
        Entry<String, String> entry;
        Iterator<Entry<String, String>> it = words.entrySet().iterator();
        while(it.hasNext()) {
            entry = it.next();
            batchs.add(getInsertCorrectionsSql(entry.getValue(), entry.getKey()));
        }
        
        writeBatch(batchs);
        
    }      
    
    private String getInsertPatternTranslationsSql(String pattern_es, String pattern_en) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append("felixiva");
        sb.append(".");
        sb.append("patterns_translations");
        sb.append(" ( ");
        sb.append(" patterns_es");
        sb.append(", ");
        sb.append("patterns_en");
        sb.append(" ) ");
        sb.append(" VALUES ( '" + escape(pattern_es) + "', '" + escape(pattern_en) + "' );");
        return sb.toString();
    }   
    
    private void createTableCorrectionsIfNoExit() throws SQLException {
        List<String> batchs = new ArrayList<String>();
        String sql = createSqlTableCorrectionsIfNoExit();
        batchs.add(sql);
        writeBatch(batchs);
    }      
    
    private String createSqlTableCorrectionsIfNoExit() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("corrections");
        sb.append("( ");
        
        sb.append("\n id INT NOT NULL AUTO_INCREMENT , ");
        sb.append("\n word_bad TEXT  NOT NULL,");
        sb.append("\n word_ok TEXT  NOT NULL,");
        sb.append("\n  PRIMARY KEY (id) ,");
        sb.append("\n FULLTEXT KEY word_bad (word_bad)");
        sb.append("\n");
        // The _cs collation makes text comparisons on these columns case-sensitive.
        sb.append(") ENGINE=MyISAM DEFAULT CHARSET=latin1 COLLATE=latin1_general_cs ");
        return sb.toString();
    } 
    
    private String getInsertNoTranslationsSql(String word) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append("felixiva");
        sb.append(".");
        sb.append("no_translations");
        sb.append(" (");
        sb.append(" no_translations");        
        sb.append(") ");
        sb.append(" VALUES ('" + escape(word) + "');");
        return sb.toString();
    }  
    
    private String getInsertCorrectionsSql(String word, String word_bad) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append("felixiva");
        sb.append(".");
        sb.append("corrections");
        sb.append(" ( ");
        sb.append(" word_bad");
        sb.append(", ");
        sb.append("word_ok");
        sb.append(" ) ");
        sb.append(" VALUES ( '" + escape(word_bad) + "', '" + escape(word) + "' );");
        return sb.toString();
    }
    
    protected void createTablePatternsTranslationsIfNoExit() throws SQLException  {
        List<String> batchs = new ArrayList<String>();
        String sql = getSqlCreateTablePatternsTranslations();
        batchs.add(sql);
        writeBatch(batchs);
    }
    
    private String getSqlCreateTablePatternsTranslations() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("patterns_translations");
        sb.append("( ");
        
        sb.append("\n patterns_es VARCHAR(200)  NOT NULL,");
        sb.append("\n patterns_en VARCHAR(200)  NOT NULL,");
        sb.append("\n  PRIMARY KEY (patterns_es)");
        sb.append("\n )");
        sb.append(" ENGINE=MyISAM DEFAULT CHARSET=latin1 COLLATE=latin1_general_cs;");
        return sb.toString();
    }      
    
    
    protected void createTableNoTranslationsIfNoExit() throws SQLException  {
        List<String> batchs = new ArrayList<String>();
        String sql = getSqlCreateTableNoTranslations();
        batchs.add(sql);
        writeBatch(batchs);
    }
    
    private String getSqlCreateTableNoTranslations() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("no_translations");
        sb.append("( ");
        
        sb.append("\n no_translations VARCHAR(200)  NOT NULL,");
        sb.append("\n  PRIMARY KEY (no_translations)");
        sb.append("\n )");
        sb.append(" ENGINE=MyISAM DEFAULT CHARSET=latin1 COLLATE=latin1_general_cs;");
        return sb.toString();
    }    
    
    protected void createTableTranslationsIfNoExit() throws SQLException  {
        List<String> batchs = new ArrayList<String>();
        String sql = getSqlCreateTableTranslations();
        batchs.add(sql);
        writeBatch(batchs);
    }
    
    /**
     * colIndex picks the second column from TranslatorConst.LANGS. Every caller here passes 1, so
     * rows fill only words_LANGS[0] and words_LANGS[1].
     */
    private String getInsertTranslationsSql(String word_es, String word_en, int colIndex) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append("felixiva");
        sb.append(".");
        sb.append("translations");
        sb.append(" ( ");
        sb.append(" words_" + TranslatorConst.LANGS[0] + ", ");
        sb.append(" words_" + TranslatorConst.LANGS[colIndex]);
        sb.append(" ) ");
        sb.append(" VALUES ( '" + escape(word_es) + "', '" + escape(word_en) + "' );");
        return sb.toString();
    } 

    /**
     * Builds one TEXT column per entry of LANGS plus one FULLTEXT index per column; the statement
     * is also printed to the console.
     */
    protected String getSqlCreateTableTranslations() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("translations");
        sb.append("( ");
        
        sb.append("\n id INT NOT NULL AUTO_INCREMENT , ");

        // Only the first language column gets NOT; the others accept NULL. For a two-entry LANGS
        // this emits "words_X TEXT NOT NULL ," then "words_Y TEXT NULL ,".
        for(int i = 0; i < TranslatorConst.LANGS.length; i++) {
            sb.append("\n words_" + TranslatorConst.LANGS[i] + " TEXT ");
            if (i==0){
                sb.append(" NOT");
            }
            sb.append(" NULL ,");
        }
        sb.append("\n  PRIMARY KEY (id) ,");

        for(int i = 0; i < TranslatorConst.LANGS.length; i++) {
            sb.append("\n FULLTEXT INDEX words_" + TranslatorConst.LANGS[i] );
            sb.append(" (words_" + TranslatorConst.LANGS[i] );
            sb.append(" ASC)" );
            // A comma follows every index except the last, so none comes right before the closing
            // parenthesis.
            if (i < TranslatorConst.LANGS.length-1){
                sb.append(",");
            }
            sb.append(" ");
        }
        sb.append("\n ) ");
        sb.append("ENGINE=MyISAM DEFAULT CHARSET=latin1 COLLATE=latin1_general_cs; ");
        System.out.println(sb.toString());
        return sb.toString();
    }
    
    ////////////////////////////////////////////////////////////////////
    // MAIN
    ////////////////////////////////////////////////////////////////////    
    
    public static void main(String[] args) {
        TableCreator tableCreator = new TableCreator();
        tableCreator.load_Pattern_Translations();
    }
   
    /**
     * Reads words_bad.txt as bad|good pairs and inserts them as corrections, first generating the
     * file from words_bad_source.txt when it does not exist.
     */
    public void loadCorrections() {
        try {
            File f = new File("words_bad.txt");
            if (!f.exists()) {
                createInitialBadWord();
            }
            Map<String, String> badMap = Util.getMapWords(f, '|');
            addToTableCorrections(badMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Parses the source file into a map, writes each pair back as one key|value line sorted
     * alphabetically, and echoes the pairs; going through the map leaves one line per key.
     */
    private void createInitialBadWord() throws IOException{
        File f = new File("words_bad_source.txt");
        Map<String, String> badMap = Util.getMapWords(f, '|');
        List<String> lines = new ArrayList<String>(badMap.size());
        for(Entry<String, String> entry :  badMap.entrySet()) {
            lines.add(entry.getKey() + '|' + entry.getValue());
            System.out.println(entry.getKey() + "->" + entry.getValue());
        }
        
        Collections.sort(lines);
        f = new File("words_bad.txt");
        if (f.exists()) {
            f.delete();
        }
        FileUtils.writeLines(f, lines);
    }     

    public void load_Pattern_Translations() {
        File f = new File("pattern_translations.txt");
        
        try {
            // The pattern file separates Spanish and English with a tab, passed as a String to
            // getMapWords.
            Map<String, String> patterns = Util.getMapWords(f, "\t");
            addToTablePatternTranslations(patterns);
            System.out.println("Total patrones distintas: " + patterns.size());
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }   
    
    public void load_NO_Translations() {
        File f = new File("no_translation.txt");
        try {

            // FileUtils.readLines without a charset reads with the platform default encoding.
            List<String> tmp = FileUtils.readLines(f);
            List<String> words = new ArrayList<String>(tmp.size());
            // Removing repeats keeps the batch from clashing on the no_translations primary key;
            // contains scans the list, so the cost grows with the square of the line count.
            for(String s : tmp) {
                if (!words.contains(s)) {
                    words.add(s);
                }
            }
            tmp.clear();
            addToTableNoTranslations(words);
            System.out.println("Total lineas distintas: " + words.size());
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    public void loadTranslations() {
        
        try {
            File f = new File("words_es.txt");
            // Both files use "]:" as separator. addToTableTranslations matches the maps by key, so
            // every key of words_es.txt must also appear in words_en.txt.
            Map<String, String> words_es = Util.getMapWords(f, "]:");
            f = new File("words_en.txt");
            Map<String, String> words_en = Util.getMapWords(f, "]:");
            
            // The inner catch handles insert failures, including a missing English key; the outer
            // one catches any other exception.
            try {
                addToTableTranslations(words_es, words_en);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void load_Glosa_de_internacional() {
        
        try {
            File f = new File("glosa_de_internacional.txt");
            // This file has its own parser; its map's keys go to the first language column and its
            // values to the second.
            Map<String, String> words  = Util.getMapWordsGlosaDeInternacional(f);
            
            try {
                addToTableTranslations(words);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
}
