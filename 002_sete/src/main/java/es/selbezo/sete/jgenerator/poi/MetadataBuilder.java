/*
 * Writes the "Metadatos" sheet: a header block with logos, title and links, then one row per tree
 * entry. Each entry row has an "X" under every classification hierarchy that applies to it and its
 * caption to the right. populateHierarchies collects every distinct hierarchy name in the catalog
 * XML, sorted, which fixes the mark columns, so it must run before write. getHierarchies uses the
 * parsed catalog kept in a field to look up which hierarchies a given "hoja" lists. write walks
 * the tree depth-first, and build returns a map from each hierarchy name to its header cell.
 */
package es.selbezo.sete.jgenerator.poi;

import es.selbezo.sete.jgenerator.Log;
import es.selbezo.sete.jgenerator.Setting;
import es.selbezo.sete.util.DomUtil;
import es.selbezo.sete.util.TreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MetadataBuilder extends Builder {

    private Document document;

    private TreeNode<IndexData> nBook;

    private File catalog;

    private Sheet sheet;

    /**
     * Distinct hierarchy names in sorted order; a name's position in this list is the column of
     * its marks.
     */
    private List<String> hierarchies = new ArrayList<String>();

    /**
     * Maps each hierarchy name to its header cell; write fills it and build returns it.
     */
    private Map<String, Cell> cellsVariables = new HashMap<String, Cell>();

    /**
     * Constructor de MetadataBuilder.
     */
    MetadataBuilder(TreeNode<IndexData> nBook, File catalog, Sheet sheet) {
        this.nBook = nBook;
        this.catalog = catalog;
        this.sheet = sheet;
    }

    static Map<String, Cell> build(TreeNode<IndexData> nBook, File catalog, Sheet sheet) {
        return new MetadataBuilder(nBook, catalog, sheet).build();
    }

    // ===== MAIN METHODS ===== //
    private Map<String, Cell> build() {
        // The hierarchy list must be filled first, because write derives every column offset from
        // its size.
        try {
            populateHierarchies();
            write(nBook, 0);
        } catch (Exception e) {
            Log.print(e);
            Log.printGenerationError(e.getLocalizedMessage());
        }
        // If write failed, the map holds only the header cells written before the exception.
        return cellsVariables;
    }

    // ===== PRIVATE METHODS ===== //
    private void populateHierarchies() {
        try {
            document = DomUtil.createDocument(catalog);
            // Collects hierarchy elements anywhere in the catalog, not only those under hoja
            // elements.
            NodeList eHierarchies = document.getElementsByTagName("hierarchy");
            int size = eHierarchies.getLength();
            for (int i = 0; i < size; i++) {
                Node n = eHierarchies.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    String hierName = n.getTextContent();
                    if (!hierarchies.contains(hierName)) {
                        hierarchies.add(hierName);
                    }
                }
            }
            // Natural String order is case-sensitive, so "Zona" sorts before "edad".
            Collections.sort(hierarchies);
        } catch (Exception e) {
            // If parsing fails, the list keeps the names gathered so far and document may stay
            // null, which getHierarchies then treats as having no data.
            Log.print(e);
            Log.printGenerationError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the distinct texts of the direct "hierarchy" children of every "hoja" whose id
     * attribute equals id, in document order. If several hoja elements share the id, their lists
     * are merged. A null id, or no loaded catalog, gives an empty list.
     */
    private List<String> getHierarchies(String id) {
        List<String> result = new ArrayList<String>();

        if (id == null || document == null) {
            return result;
        }
        NodeList eHojas = document.getElementsByTagName("hoja");
        int size = eHojas.getLength();
        for (int i = 0; i < size; i++) {
            Node node = eHojas.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element eHoja = (Element) node;
                if (id.equals(eHoja.getAttribute("id"))) {
                    for (Node n = eHoja.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            if ("hierarchy".equals(((Element) n).getTagName())) {
                                if (!result.contains(n.getTextContent())) {
                                    result.add(n.getTextContent());
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes the header block (root only), then this node's row, then its children recursively,
     * and returns the next free row index. With two hierarchies: row 0 has logos from column 3 and
     * row 1 the title. Row 2 has the Index link, and row 3 has CLASIFICACIÓN over columns 0–1 and
     * INDICE over columns 3–10. Row 4 has the hierarchy headers, row 5 the root's data row, and
     * descendants follow from row 6.
     */
    private int write(TreeNode<IndexData> node, int rowIndex) {
        IndexData nData = node.getData();

        Row row = sheet.createRow(rowIndex++);
        int colCell = 0;

        if (node.isRoot()) {
            // descripcion del libro

            int colHeader = hierarchies.size() + 1;

            // The header block starts past the mark columns plus one spacer column, which is the
            // same column the captions use in data rows.
            Cell cell = row.createCell(colHeader);
            createLogo(cell, "logo1.jpg");
            // The first logo's column is widened to twice its current width.
            sheet.setColumnWidth(cell.getColumnIndex(), sheet.getColumnWidth(cell.getColumnIndex()) * 2);
            cell = row.createCell(colHeader + 1);
            createLogo(cell, "logo2.jpg");
            cell = row.createCell(colHeader + 2);
            cell.setCellStyle(getLogoStyle(sheet));
            cell.setCellValue(PoiSetting.getInstance().getLogo());

            // nombre
            row = sheet.createRow(rowIndex++);
            cell = row.createCell(colCell + colHeader);
            // For the root, these values are overwritten when its data row is written further
            // down.
            nData.setSheetRowMeta(cell.getRowIndex());
            nData.setSheetColMeta(cell.getColumnIndex());
            nData.setAdressMeta(getCellAdress(cell));

            cell.setCellValue(getCaption(getPrefixForDepth(cell, node.getDepth()), node));

            String caption = getCaption(node) + " " + Setting.getInstance().getEstadisticaPeriodo();
            cell.setCellValue(caption);
            cell.setCellStyle(getTitleStyle(sheet));
            spanColCell(cell, 20 + hierarchies.size());

            // Index
            row = sheet.createRow(rowIndex++);
            cell = row.createCell(colCell);
            cell.setCellValue("Index");
            CreationHelper ch = sheet.getWorkbook().getCreationHelper();
            Hyperlink link = ch.createHyperlink(Hyperlink.LINK_DOCUMENT);
            String adress = "'Index'!A3";
            link.setAddress(adress);
            cell.setHyperlink(link);
            cell.setCellStyle(getLinkStyle(sheet));

            // With no hierarchies this row is not created, so INDICE lands on the Index-link row.
            if (!hierarchies.isEmpty()) {
                // CLASIFICACION
                row = sheet.createRow(rowIndex++);
                cell = row.createCell(colCell);
                cell.setCellValue("CLASIFICACIÓN");
                cell.setCellStyle(getCellStyleMetadata(sheet));
                // Merged across all mark columns, 0 through size-1.
                CellRangeAddress range = new CellRangeAddress(cell.getRowIndex(), cell.getRowIndex(),
                        cell.getColumnIndex(), hierarchies.size() - 1);
                sheet.addMergedRegion(range);
                setBorderRange(sheet, range);

                ch = sheet.getWorkbook().getCreationHelper();
                link = ch.createHyperlink(Hyperlink.LINK_DOCUMENT);
                adress = "'Variables Clasificación'!B3";
                link.setAddress(adress);
                cell.setHyperlink(link);
            }

            // INDICE
            cell = row.createCell(colCell + hierarchies.size() + 1);
            // INDICE sits in the caption column and is merged over that column and the seven
            // columns after it.
            cell.setCellValue("INDICE");
            cell.setCellStyle(getCellStyleMetadata(sheet));
            CellRangeAddress range = new CellRangeAddress(cell.getRowIndex(), cell.getRowIndex(), cell.getColumnIndex(),
                    cell.getColumnIndex() + 7);
            sheet.addMergedRegion(range);
            setBorderRange(sheet, range);
            // This new row holds the hierarchy header cells.
            row = sheet.createRow(rowIndex++);

            // hierarchies
            Log.println("\tA) Listado de Dimensiones:");
            for (int i = 0; i < hierarchies.size(); i++) {
                String hierName = hierarchies.get(i);
                Log.println("\t\t-" + hierName + "-");
                String shortName = getShortName(hierName) + "  " + getSpace(cell);
                cell = row.createCell(colCell + i);
                cell.setCellValue(shortName);
                cell.setCellStyle(getCellStyleVarMetadata(sheet));

                Drawing drawing = cell.getSheet().createDrawingPatriarch();
                // Each header gets a cell comment with the full hierarchy name, in a box four
                // columns wide and two rows high anchored at the cell.
                ClientAnchor anchor = ch.createClientAnchor();
                anchor.setCol1(cell.getColumnIndex());
                anchor.setCol2(cell.getColumnIndex() + 4);
                anchor.setRow1(cell.getRow().getRowNum());
                anchor.setRow2(cell.getRow().getRowNum() + 2);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(getRichTextString(sheet, hierName));
                cell.setCellComment(comment);

                // Names are distinct, so each key maps to exactly one header cell.
                cellsVariables.put(hierName, cell);
            }
            Log.println();
            Log.println("\tB) Construyendo las hojas del libro.");

            // The filter spans the header row, the root row and every descendant row. With headers
            // on row 4 and 6 descendants, it covers rows 4 through 4+6+1 = 11.
            if (!hierarchies.isEmpty()) {
                range = new CellRangeAddress(row.getRowNum(), row.getRowNum() + node.getDescendantsCount() + 1, colCell,
                        colCell + hierarchies.size() - 1);
                sheet.setAutoFilter(range);
                for (int i = colCell; i < colCell + hierarchies.size(); i++) {
                    sheet.autoSizeColumn(i, false);
                }
            }
            row = sheet.createRow(rowIndex++);
        }

        // With two hierarchies, marks use columns 0 and 1, column 2 stays empty and the caption
        // goes in column 3.
        int offset = hierarchies.size() + 1;
        List<String> enHoja = getHierarchies(nData.getId());

        String status = "X";
        // A hierarchy listed by this entry's own hoja gets an "X" in the yes style. Otherwise, an
        // entry without its own xi:include gets a plain-style "X" when any descendant with an
        // xi:include lists the hierarchy. Cells matching neither case are never created.
        for (int i = 0; i < hierarchies.size(); i++) {
            String hierName = hierarchies.get(i);
            if (enHoja.contains(hierName)) {
                Cell cell = row.createCell(colCell + i);
                cell.setCellStyle(getCellStyleMetaYes(sheet));
                cell.setCellValue(status);
            } else if (nData.getInclude() == null && descendansContains(node, hierName)) {
                Cell cell = row.createCell(colCell + i);
                cell.setCellStyle(getCellStyleMeta(sheet));
                cell.setCellValue(status);
            }
        }

        Cell cell = row.createCell(colCell + offset);
        nData.setSheetRowMeta(cell.getRowIndex());
        nData.setSheetColMeta(cell.getColumnIndex());
        nData.setAdressMeta(getCellAdress(cell));

        cell.setCellValue(getCaption(getPrefixForDepth(cell, node.getDepth()), node));
        spanColCell(cell, 20);

        // Entries with an xi:include link to cell A2 of the sheet named by their path, as on the
        // Index sheet.
        if (nData.getInclude() != null) {
            CreationHelper ch = sheet.getWorkbook().getCreationHelper();
            Hyperlink link = ch.createHyperlink(Hyperlink.LINK_DOCUMENT);
            String name = node.getPath();
            String adress = "'" + name + "'!A2";
            link.setAddress(adress);
            cell.setHyperlink(link);
            cell.setCellStyle(getLinkStyle(sheet));
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            rowIndex = write(node.get(i), rowIndex);
        }
        return rowIndex;
    }

    /**
     * Checks the node and then its subtree depth-first, returning true as soon as an entry with an
     * xi:include has a hoja listing hierName. write calls it only for nodes without an xi:include,
     * so there only descendants can match.
     */
    private boolean descendansContains(TreeNode<IndexData> node, String hierName) {
        IndexData nData = node.getData();
        if (nData.getInclude() != null) {
            List<String> enHoja = getHierarchies(nData.getId());
            if (enHoja.contains(hierName)) {
                return true;
            }
        }
        int size = node.getChildCount();
        for (int i = 0; i < size; i++) {
            boolean result = descendansContains(node.get(i), hierName);
            if (result) {
                return true;
            }
        }
        return false;
    }
}
