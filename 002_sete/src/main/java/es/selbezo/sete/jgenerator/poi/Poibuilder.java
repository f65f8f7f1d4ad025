/*
 * Generates one workbook per deploy value, or a single workbook when none are configured. For
 * each, it creates a streaming workbook and writes the Index sheet from the map XML. It then
 * optionally writes the Metadatos and Variables Clasificación sheets from the catalog, adds the
 * section sheets and saves the file. IndexBuilder must run first because it returns the tree every
 * later builder uses. MetadataBuilder returns the header cells that VariablesMetaBuilder needs.
 * One TableBuilder is shared with SectionBuilder so its style count can be logged afterwards.
 */
package es.selbezo.sete.jgenerator.poi;

import es.selbezo.sete.jgenerator.Log;
import es.selbezo.sete.jgenerator.Setting;
import es.selbezo.sete.util.TimeFormatter;
import es.selbezo.sete.util.TreeNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Poibuilder.
 */
public class Poibuilder extends Builder {

    private Setting setting;

    private Workbook wb;

    private TableBuilder tableBuilder;

    public Poibuilder(Setting setting) {
        this.setting = setting;
    }

    public static void build(Setting setting) {
        new Poibuilder(setting).buildOnLocal();
    }

    private void buildOnLocal() {
        if (setting.getDeploys().isEmpty()) {
            buildFolderOnLocal();
        } else {
            // Each deploy value is set on the shared Setting before its build, so writeWorkbook
            // can add it to the file name when split is on.
            for (String deploy : setting.getDeploys()) {
                setting.setValueDeploy(deploy);
                buildFolderOnLocal();
            }
        }
    }

    private void buildFolderOnLocal() {
        long t = System.currentTimeMillis();

        // A fresh TableBuilder per workbook keeps the logged style count specific to each book.
        tableBuilder = new TableBuilder();
        wb = createWorkbook();
        Sheet sheet = wb.createSheet("Index");
        sheet.setDisplayGridlines(Setting.getInstance().isPoiDisplayGridlines());

        File fMap = new File(setting.getFolderEstadOut(), "mapa.xml");
        // The tree returned here is passed to every builder below, and each entry's Index-sheet
        // position is already stored in it.
        TreeNode<IndexData> nBook = IndexBuilder.build(fMap, sheet);
        flush(sheet);

        // create Metadata & Variable sheet
        if (Setting.getInstance().isWriteMetadata()) {
            sheet = wb.createSheet("Metadatos");
            sheet.setDisplayGridlines(Setting.getInstance().isPoiDisplayGridlines());
            File fCat = new File(setting.getFolderEstadOut(), "catalogo.xml");
            Map<String, Cell> cellsVariables = MetadataBuilder.build(nBook, fCat, sheet);

            Sheet varSheet = wb.createSheet("Variables Clasificación");
            varSheet.setDisplayGridlines(Setting.getInstance().isPoiDisplayGridlines());
            VariablesMetaBuilder.build(nBook, varSheet, cellsVariables);

            flush(sheet);
            flush(varSheet);
        }

        SectionBuilder.build(nBook, wb, setting.getFolderEstadOut(), tableBuilder);

        long t2 = System.currentTimeMillis();
        Log.println("\n\tLibro generado en: " + TimeFormatter.format(t2 - t) + "\t" + "Se usaron "
                + tableBuilder.getStylesCount() + " estilos: en las tablas.");

        Log.println("\n\tGuardando Libro.");
        t = System.currentTimeMillis();
        writeWorkbook(wb);
        // Deletes the temporary files of the flushed rows.
        ((SXSSFWorkbook) wb).dispose();
        t2 = System.currentTimeMillis();
        Log.println("\n\tLibro guardado en: " + TimeFormatter.format(t2 - t));

    }

    private Workbook createWorkbook() {
        // A window of -1 disables automatic flushing, so rows stay in memory until they are
        // flushed explicitly.
        return new SXSSFWorkbook(-1);
    }

    /**
     * Builds "<excel folder>/<name>-<period>[_<deploy>].xls" and appends "x" when createWorkbook
     * does not yield an HSSFWorkbook. For example, folder "out", name "E", period "P" and split
     * deploy "d" give "out/E-P_d.xlsx". Write errors are logged, not thrown, and the stream is
     * closed whenever it was opened.
     */
    private void writeWorkbook(Workbook wb) {
        String outputPath = setting.getFolderEstadExcelOut() + "/" + setting.getEstadisticaName() + "-"
                + setting.getEstadisticaPeriodo();

        if (setting.isSplit()) {
            outputPath += "_" + setting.getSimpleValueDeploy();
        }
        outputPath += ".xls";

        if (!(createWorkbook() instanceof HSSFWorkbook)) {
            outputPath += "x";
        }
        outputPath = getWinPath(outputPath);
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(outputPath);
            wb.write(fileOut);
        } catch (FileNotFoundException e) {
            Log.printGenerationError(e.getLocalizedMessage());
        } catch (IOException e) {
            Log.printGenerationError(e.getLocalizedMessage());
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    // Ni modo!
                }
            }
        }
    }

    /**
     * Replaces every backslash with a forward slash, e.g. "C:\out\E.xlsx" becomes "C:/out/E.xlsx";
     * all other characters are copied unchanged.
     */
    private String getWinPath(String path) {
        StringBuilder sb = new StringBuilder();
        int size = path.length();
        for (int i = 0; i < size; i++) {
            char c = path.charAt(i);
            if (c == '\\') {
                sb.append('/');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
