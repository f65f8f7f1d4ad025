/*
 * Reads the map XML into a tree of book, part, chapter and section entries and writes that tree
 * onto the "Index" sheet. Each entry gets one row, in depth-first order, and the tree is returned
 * for the builders that run after this one. build parses the file, getData turns each accepted
 * element into an IndexData, and populateTreeNode recurses to attach the children. write then lays
 * out the rows and records each entry's cell position and address in its IndexData. The static
 * build is the entry point.
 */
package es.selbezo.sete.jgenerator.poi;

import es.selbezo.sete.jgenerator.Log;
import es.selbezo.sete.jgenerator.Setting;
import es.selbezo.sete.util.DomUtil;
import es.selbezo.sete.util.TreeNode;

import java.io.File;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexBuilder extends Builder {

    private File map;

    private Sheet sheet;

    /**
     * Constructor de IndexBuilder.
     */
    IndexBuilder(File map, Sheet sheet) {
        this.map = map;
        this.sheet = sheet;
        // Empties the inherited pictures collection before this builder adds its logos.
        pictures.clear();
    }

    static TreeNode<IndexData> build(File map, Sheet sheet) {
        return new IndexBuilder(map, sheet).build();
    }

    // ===== MAIN METHODS ===== //
    private TreeNode<IndexData> build() {
        TreeNode<IndexData> nBook = null;
        try {
            Document doc = DomUtil.createDocument(map);
            // Only the first "book" element is used; any later ones are ignored.
            Element eBook = (Element) doc.getElementsByTagName("book").item(0);

            nBook = new TreeNode<IndexData>(getData(eBook));
            populateTreeNode(eBook, nBook);

            write(nBook, 0);
        } catch (Exception e) {
            // Any failure while parsing or writing is logged, not thrown. The caller gets whatever
            // root was built so far, or null if the exception came before the root existed.
            Log.print(e);
            Log.printGenerationError(e.getLocalizedMessage());
        }
        return nBook;
    }

    // ===== PRIVATE METHODS ===== //
    private void populateTreeNode(Element e, TreeNode<IndexData> node) {
        // Recursion descends only through book, part, chapter and section elements. Any other
        // child, such as title, is skipped along with everything below it. Tag names are compared
        // lowercased, so "Chapter" also counts.
        if (isValid(e)) {
            NodeList child = e.getChildNodes();
            for (int i = 0; i < child.getLength(); i++) {
                if (child.item(i).getNodeType() == Node.ELEMENT_NODE && isValid((Element) child.item(i))) {
                    TreeNode<IndexData> nChild = new TreeNode<IndexData>(getData((Element) child.item(i)));
                    node.add(nChild);
                    populateTreeNode((Element) child.item(i), nChild);
                }
            }
        }
    }

    private boolean isValid(Element e) {
        String name = e.getTagName().toLowerCase();
        return name.equals("book") || name.equals("part")
                || name.equals("chapter") || name.equals("section");
    }

    private IndexData getData(Element e) {
        // getAttribute yields an empty string, not null, when xml:id is absent. Only the first
        // title, titleabbrev and xi:include children are read. With no xi:include, include stays
        // null, which write treats as having no linked sheet.
        IndexData data = new IndexData(e.getTagName(), e.getAttribute("xml:id"));
        List<Element> l = DomUtil.getChildNodesByTagName(e, "title");
        if (!l.isEmpty()) {
            data.setTitle(l.get(0).getTextContent());
        }
        l = DomUtil.getChildNodesByTagName(e, "titleabbrev");
        if (!l.isEmpty()) {
            data.setTitleabbrev(l.get(0).getTextContent());
        }

        l = DomUtil.getChildNodesByTagName(e, "xi:include");
        if (!l.isEmpty()) {
            String href = l.get(0).getAttribute("href");
            data.setInclude(href);
        }

        return data;
    }

    /**
     * Writes this node's row, then its children's rows recursively in order, and returns the next
     * free row index. For the root, row 0 holds the two logos and the logo text and row 1 the
     * title. Row 2 holds the Metadatos link when metadata is written, so the first child lands on
     * row 3, or on row 2 without metadata. Every other node takes exactly one row, at column 0.
     */
    private int write(TreeNode<IndexData> node, int rowIndex) {
        IndexData nData = node.getData();

        Row row = sheet.createRow(rowIndex++);
        if (node.isRoot()) {
            Cell cell = row.createCell(0);
            createLogo(cell, "logo1.jpg");
            // Column 0 is widened to twice its current width for the first logo.
            sheet.setColumnWidth(cell.getColumnIndex(), sheet.getColumnWidth(cell.getColumnIndex()) * 2);
            cell = row.createCell(1);
            createLogo(cell, "logo2.jpg");
            cell = row.createCell(2);
            cell.setCellStyle(getLogoStyle(sheet));
            cell.setCellValue(PoiSetting.getInstance().getLogo());
            row = sheet.createRow(rowIndex++);
        }

        int colCell = 0;
        Cell cell = row.createCell(colCell);
        // The cell's row, column and address are stored in the node's data so other sheets can
        // refer back to this cell.
        nData.setSheetRowIndex(cell.getRowIndex());
        nData.setSheetColIndex(cell.getColumnIndex());
        nData.setAdress(getCellAdress(cell));

        cell.setCellValue(getCaption(getPrefixForDepth(cell, node.getDepth()), node));
        spanColCell(cell, 20);

        // For the root, the value just set is replaced by its caption followed by the statistics
        // period, in title style.
        if (node.isRoot()) {
            String caption = getCaption(node) + " " + Setting.getInstance().getEstadisticaPeriodo();
            cell.setCellValue(caption);
            cell.setCellStyle(getTitleStyle(sheet));

            if (Setting.getInstance().isWriteMetadata()) {
                row = sheet.createRow(rowIndex++);
                cell = row.createCell(colCell);
                cell.setCellValue("Metadatos");
                CreationHelper ch = sheet.getWorkbook().getCreationHelper();
                Hyperlink link = ch.createHyperlink(Hyperlink.LINK_DOCUMENT);
                // Points at cell A3 of the "Metadatos" sheet, which Poibuilder creates after this
                // sheet when metadata is enabled.
                String adress = "'Metadatos'!A3";
                link.setAddress(adress);
                cell.setHyperlink(link);
                cell.setCellStyle(getLinkStyle(sheet));
            }
        }

        // Only entries with an xi:include get a link, which goes to cell A2 of the sheet named by
        // node.getPath().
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
}
