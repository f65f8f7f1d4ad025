/*
 * Turns an index tree into workbook sheets, one for each index node whose include file exists. For
 * each sheet it writes a logo header, builds a menu tree from the include document's nested
 * ordered lists, and writes the content of each menu entry's section file below the menu. Tables
 * go through the shared TableBuilder, and notes and paragraphs are written here. Menu cells and
 * section captions link to each other, and every section ends with links back to the menu, index
 * and metadata. The content row cursor, the current index entry and the once-per-sheet autosize
 * flag are instance state that write resets for every sheet.
 */
package es.selbezo.sete.jgenerator.poi;

import es.selbezo.sete.jgenerator.Log;
import es.selbezo.sete.jgenerator.Setting;
import es.selbezo.sete.util.DomUtil;
import es.selbezo.sete.util.TimeFormatter;
import es.selbezo.sete.util.TreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Constructor de secciones de libro excel
 */
public class SectionBuilder extends Builder {
    /**
     * Target workbook; the wrap-text style and the creation helper are created from it lazily and
     * reused for every sheet.
     */
    private Workbook wb;
    /**
     * Base directory against which every include and href path is resolved.
     */
    private File folder;
    private TableBuilder tableBuilder;
    /**
     * Next free row for section content; it is advanced by every caption, note, paragraph and
     * table written on the current sheet.
     */
    private int currentRowIndex;
    private IndexData currentIndexdata;
    private CellStyle cellStyleWrapText;
    private PoiSetting pSetting = PoiSetting.getInstance();
    private CreationHelper creationHelper;
    /**
     * Set after the first table of a sheet has autosized its columns, so later tables on that
     * sheet leave widths alone.
     */
    private boolean donePack;

    private SectionBuilder(Workbook wb, File folder, TableBuilder tableBuilder) {
        this.wb = wb;
        this.folder = folder;
        this.tableBuilder = tableBuilder;
        // Clears the inherited picture collection so each build starts without pictures left from
        // an earlier run.
        pictures.clear();
    }
    
    public static void build(TreeNode<IndexData> nBook,
            Workbook wb, File folder, TableBuilder tableBuilder) {
        // One start time is taken for the whole build, so each sheet's log line shows both the
        // total elapsed time and that sheet's own time.
        new SectionBuilder(wb, folder, tableBuilder).build(nBook, System.currentTimeMillis());
    }

    /**
     * Depth-first walk: a node's sheet is written before its children's sheets. Children are
     * visited even when the node has no include or its file is missing.
     */
    private void build(TreeNode<IndexData> node, long timeIni) {
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode<IndexData> n = node.get(i);
            String href = n.getData().getInclude();
            if (href != null) {
                File f = new File(folder, href);
                if (!f.exists()) {
                    Log.printGenerationError("No existe el fichero: " + f.getAbsolutePath());
                } else {
                    write(n, timeIni);
                }
            }
            build(n, timeIni);
        }
    }

    /**
     * Writes one sheet. The sheet is skipped, with only a log line, when no menu could be built
     * from the node's include file.
     */
    private void write(TreeNode<IndexData> node, long timeIni) {
        long t = System.currentTimeMillis();
        currentIndexdata = node.getData();
        TreeNode<ExpanData> menu = getMenu(currentIndexdata);
        if(menu == null) {
            Log.println("\tERROR (o el deploy solo contiene graficos) creando la Hoja: " + node.getData().getTitle());
            return;
        }

        // Pagina nueva => inicializamos raiz
        currentRowIndex = PoiSetting.getInstance().getFirstRow();
        Sheet sheet = wb.createSheet(node.getPath());
        sheet.setDisplayGridlines(Setting.getInstance().isPoiDisplayGridlines());
        tableBuilder.setMaxColIndex(0);
        donePack = false;
        
        // Logo y Cabecera
        Row row = sheet.createRow(0);
        Cell cell = row.createCell(0);
        createLogo(cell, "logo1.jpg");
        // Column 0 holds the first logo, so its width is doubled.
        sheet.setColumnWidth(cell.getColumnIndex(), sheet.getColumnWidth(cell.getColumnIndex()) * 2);
        cell = row.createCell(1);
        createLogo(cell, "logo2.jpg");
        cell = row.createCell(2);
        cell.setCellStyle(getLogoStyle(sheet));
        cell.setCellValue(PoiSetting.getInstance().getLogo());

        // insertar margen
        final int rowsMargin = 3;
        currentRowIndex += rowsMargin;

        // Escribir menu
        if (currentIndexdata.isExpandDeploy()) {
            // In expanded mode each menu entry writes its own section while the menu is built. The
            // returned menu end row then replaces the cursor, which is no longer used on this
            // sheet.
            currentRowIndex += menu.getDescendantsCount();
            currentRowIndex = writeMenu(sheet, menu, node.getData(), 1);
        } else {
            ExpanData data = menu.getData();
            // Without the expanded deploy, the root entry takes the whole include file as its
            // content, and the child entries only produce menu rows, skipped as above.
            currentRowIndex += menu.getDescendantsCount();
            for (ExpanData child : menu.getDescendantsDatas()) {
                child.setHref(null);
            }
            data.setHref(node.getData().getInclude());
            writeMenu(sheet, menu, node.getData(), 1);
        }

        // Runs only after all menu and content rows of the sheet are written.
        flush(sheet);
        long t2 = System.currentTimeMillis();
        Log.println("\tTiempo: " + TimeFormatter.format(t2 - timeIni) + " Hoja (" + TimeFormatter.format(t2 - t) + "): " + node.getData().getTitle());
    }

    /**
     * Writes one menu row per node, pre-order, starting at rowIndex, and returns the next free
     * menu row. Example: a root with two leaf children uses row 1 for the root, row 2 for the
     * links, rows 3 and 4 for the children, and returns 5.
     */
    private int writeMenu(Sheet sheet, TreeNode<ExpanData> nNode, 
            Data indexData, int rowIndex) {
        Row row = sheet.createRow(rowIndex++);

        // inicializar indices 
        int col = 0;
        Cell cell = row.createCell(col);
        ExpanData data = nNode.getData();
        // The row and column are stored before any section is written, because writeSectionCaption
        // later finds this menu cell through them to link it to the caption.
        data.setSheetRowIndex(cell.getRowIndex());
        data.setSheetColIndex(cell.getColumnIndex());
        
        // escribir entrada del menu
        cell.setCellValue(getRichTextString(sheet, getCaption(
                getPrefixForDepth(cell, nNode.getDepth()), nNode)));
        cell.setCellType(Cell.CELL_TYPE_STRING);
        data.setAdress(getCellAdress(cell));
        spanColCell(cell, 20);
        
        if (nNode.isRoot()) {
            cell.setCellStyle(getTitleStyle(sheet));

            // Enlaces a Indice y Metadatos
            row = sheet.createRow(rowIndex++);
            cell = row.createCell(col);
            // Only the root gets an extra row of links to the index entry and, when metadata is
            // enabled, to the metadata sheet.
            setHyperlink(cell, getPrefixForDepth(cell, 1) + "Indice", currentIndexdata.getAdress());
            if(Setting.getInstance().isWriteMetadata()) {
                cell = row.createCell(col + 1);
                setHyperlink(cell, getPrefixForDepth(cell, 1) + "Metadatos", currentIndexdata.getAdressMeta());
            }
        }

        for (int i = 0; i < nNode.getChildCount(); i++) {
            rowIndex = writeMenu(sheet, nNode.get(i), indexData, rowIndex);
        }
        // Section content is written after the children's, so a parent's content appears below
        // that of its sub-entries.
        writeSection(sheet, nNode);
        return rowIndex;
    }
    
    /**
     * Loads the node's href file and writes each top-level section or para element. A parse or
     * write error is only logged, so the rest of the sheet is still produced.
     */
    private void writeSection(Sheet sheet, TreeNode<ExpanData> nNode) {
      // escribir detalle de la seccion
        String href = nNode.getData().getHref();
        if (null == href || href.length() == 0)
            return;
        try {
            Document doc = DomUtil.createDocument(new File(folder, href));
            NodeList eNodes = doc.getChildNodes();
            for (int i = 0; i < eNodes.getLength(); i++) {
                Node eNode = eNodes.item(i);
                if (eNode.getNodeType() == Node.ELEMENT_NODE
                        && ("section".equals(((Element)eNode).getTagName()) || 
                                "para".equals(((Element)eNode).getTagName()))) {
                    writeSection(sheet, (Element)eNode, nNode);
                }
            }
        } catch (Exception e) {
            Log.printGenerationError(e.getLocalizedMessage());
            Log.print(e);
        }
    }
    
    /**
     * Writes the content of one section element at the current cursor. The caption row is written
     * lazily before the first table, note, para or title, so a section with none of these leaves
     * no rows.
     */
    private void writeSection(Sheet sheet, Element eSection, 
            TreeNode<ExpanData> nNode) {
        NodeList eNodes = eSection.getChildNodes();
        boolean hasWrite = false;
        Cell cellCaption = null;
        List<String> notes = new ArrayList<String>();
        for (int i = 0; i < eNodes.getLength(); i++) {
            Node eNode = eNodes.item(i);
            if (eNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element eChild = (Element) eNode;
            if ("table".equals(eChild.getTagName())) {
                if (!hasWrite) {
                    cellCaption = writeSectionCaption(sheet, nNode);
                }
                // TableBuilder returns the row after the table, which becomes the new cursor.
                currentRowIndex = tableBuilder.build(eChild, sheet, currentRowIndex, pSetting.getFirstColTable());
                if(!donePack) {
                    // Autosizes the columns from just right of the first table column up to the
                    // widest column TableBuilder has reached, only for the first table of the
                    // sheet.
                    for(int k = pSetting.getFirstColTable() + 1; k <= tableBuilder.getMaxColIndex(); k++) {
                        sheet.autoSizeColumn(k, true);
                    }
                    donePack = true;
                }
                hasWrite = true;
            } else if ("note".equals(eChild.getTagName())) {
                if (!hasWrite) {
                    cellCaption = writeSectionCaption(sheet, nNode);
                }
                List<Element> eTilesNote = DomUtil.getChildNodesByTagName(eChild, "title");
                // A note without a title child is ignored, although its caption may already have
                // been written.
                if(!eTilesNote.isEmpty()) {
                    Element eTileNote = eTilesNote.get(0);
                    String title = getTextContent(eTileNote);
                    // With grouped notes, titles and texts are collected without duplicates and
                    // later attached as one cell comment on the caption, instead of taking rows.
                    if(pSetting.isGroupNotes()) { // add note al titulo
                        if(!notes.contains(title)) {
                            notes.add(title);
                        }
                    }  
                    else { // salida de titulo
                        Row row = createRowIfNoExist(sheet, currentRowIndex++);    
                        Cell cell = row.createCell(pSetting.getFirstColTable());
                        cell.setCellValue(title);
                    }
                    
                    // salida de texto
                    String text = getTextContent(eChild);
                    // The note's text content begins with its title's text, so the title is
                    // stripped. Example: title "Aviso" and content "AvisoTexto" leave "Texto".
                    if(text.startsWith(title)) {
                        text = text.substring(title.length());
                    }
                    if(pSetting.isGroupNotes()) { // add note al titulo
                        if(!notes.contains(text)) {
                            notes.add(text);
                        }
                    }   
                    else { // salida de texto
                        Row row = createRowIfNoExist(sheet, currentRowIndex++);    
                        Cell cell = row.createCell(pSetting.getFirstColTable());
                        cell.setCellValue(text);
                        setCellHeight(row, cell, text);
                    }
                    
                    hasWrite = true;
                }
            } else if ("para".equals(eChild.getTagName()) 
                    || "title".equals(eChild.getTagName())) {
                if (!hasWrite) {
                    cellCaption = writeSectionCaption(sheet, nNode);
                }
                // Leaves one empty row before each paragraph or title.
                currentRowIndex++;
                Row row = createRowIfNoExist(sheet, currentRowIndex++);    

                // escribir el texto
                Cell cell = row.createCell(pSetting.getFirstColTable() + 1);
                String txt = getTextContentNormalize(eChild);
                cell.setCellValue(txt);
                setCellHeight(row, cell, txt);

                // combinar celdas del texto
                CellRangeAddress range = new CellRangeAddress(
                        cell.getRowIndex(), cell.getRowIndex(), 
                        cell.getColumnIndex(), cell.getColumnIndex() + 3);
                sheet.addMergedRegion(range);
                hasWrite = true;
            }
        }
        
        if (hasWrite) {
            writeNotes(nNode, cellCaption, notes);

            // Poner hypelink en enlace subtitulos
            if(nNode.getData().getLinkend() != null) {
                // A null caption keeps the caption text and only makes the caption cell link back
                // to the node's menu entry.
                setHyperlink(cellCaption, null, nNode.getData().getAdress());
            }
            
            Row row = createRowIfNoExist(sheet, currentRowIndex++);    

            // Anhadir Hipervinculo a Menu
            if(nNode.getRoot().getChildCount() > 1) {
                Cell cell = row.createCell(pSetting.getFirstColTable());
                String adress = "'" + sheet.getSheetName() + "'!A3";
                setHyperlink(cell, "Menu", adress);
            }

            // Anhadir Hipervinculo a Indice
            Cell cell = row.createCell(pSetting.getFirstColTable() + 1);
            setHyperlink(cell, "Indice", currentIndexdata.getAdress());
            if(Setting.getInstance().isWriteMetadata()) {
                cell = row.createCell(cell.getColumnIndex() + 1);
                setHyperlink(cell, "Metadatos", currentIndexdata.getAdressMeta());
            }
            // Skips one more row so the next section is separated from this footer.
            currentRowIndex++;
        }
    }

    /**
     * Enables wrapping and grows the row only when the text has a newline and more than one line.
     * Example: 3 lines with a 15 pt default row height give a 45 pt row.
     */
    public void setCellHeight(Row row, Cell cell, String txt) {
        if(txt.indexOf('\n') > -1) {
            int linesCount = getLinesCount(txt);
            if(linesCount > 1) {
                cell.setCellStyle(getCellStyleWrapText()); // activa salto de liena 
                row.setHeightInPoints((linesCount * row.getSheet().getDefaultRowHeightInPoints()));
            }
        }
    }

    /**
     * Builds an in-workbook link to the given cell address and applies the link style. A null
     * caption leaves the cell's current value unchanged.
     */
    private void setHyperlink(Cell cell, String caption, String adress) {
        if (caption != null) {
            cell.setCellValue(caption);
        }
        Hyperlink link = getCreationHelper().createHyperlink(Hyperlink.LINK_DOCUMENT);
        link.setAddress(adress);
        cell.setHyperlink(link);
        cell.setCellStyle(getLinkStyle(cell.getSheet()));
    }

    /**
     * Attaches all collected notes, joined by newlines, as one comment on the caption cell, then
     * clears the caller's list. With no cell or no notes nothing happens.
     */
    private void writeNotes(TreeNode<ExpanData> nNode, Cell cell, List<String> notes) {
        if(cell == null || notes.isEmpty()) {
            return;
        }

        // buscar mayor numero de caracteres de las notas
        int maxLeng = 0;
        Row row = cell.getRow();
        for(int i = 0; i < notes.size(); i++) {
            maxLeng = Math.max(maxLeng, notes.get(i).length());
        }
        
        // buscar número celdas necesarias para el ancho de la nota
        int sizeCols = 0, letrasByCol = 10;
        int indexCol = 0;
        // Adds column widths from the caption column rightward until the total divided by 10
        // reaches the longest note length. Example: a longest note of 100 chars and a first column
        // width of 2048 stop after one column (2048/10 = 204).
        for(int i = 0; maxLeng > sizeCols / letrasByCol; i++) {
            sizeCols += row.getSheet().getColumnWidth(cell.getColumnIndex() + i);
            indexCol++;
        }        
        // The comment box spans at least two columns.
        indexCol = Math.max(2, indexCol);
        
        // crear nota con todas la notas
        CreationHelper ch = getCreationHelper();
        Drawing drawing = cell.getSheet().createDrawingPatriarch();
        ClientAnchor anchor = ch.createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + indexCol);
        anchor.setRow1(cell.getRow().getRowNum());
        // The comment box is two rows tall for a single note and grows by two rows per note
        // otherwise. Example: 3 notes give 2 + 6 = 8 rows.
        anchor.setRow2(cell.getRow().getRowNum() + 2 + (notes.size() > 1 ? notes.size() * 2: 0));
        Comment comment = drawing.createCellComment(anchor);
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < notes.size(); i++) {
            if(i > 0) {
                sb.append('\n');
            }
            sb.append(notes.get(i));
        }
        RichTextString str = ch.createRichTextString(sb.toString());
        comment.setString(str);
        cell.setCellComment(comment);
        notes.clear();
    }

    /**
     * Writes the caption row at the cursor and returns its cell. When the entry has a linkend, the
     * menu cell recorded by writeMenu is made to link to this caption.
     */
    private Cell writeSectionCaption(Sheet sheet, TreeNode<ExpanData> nNode) {
        ExpanData data = nNode.getData();
        Row row = createRowIfNoExist(sheet, currentRowIndex++);    

        // escribir titulo seccion
        Cell cell = row.createCell(pSetting.getFirstColTable());
        cell.setCellValue(getRichTextString(sheet, getCaption(null, nNode)));
        
        // crear hypelink de referencia a enlace en seccion
        if (data.getLinkend() != null) {
            Row rowMenu = sheet.getRow(data.getSheetRowIndex());
            Cell cellMenu = rowMenu.getCell(data.getSheetColIndex());
            CreationHelper ch = getCreationHelper();
            Hyperlink link = ch.createHyperlink(Hyperlink.LINK_DOCUMENT);
            link.setAddress(getCellAdress(cell));
            cellMenu.setHyperlink(link);
            cellMenu.setCellStyle(getLinkStyle(sheet));
        }
        return cell;
    }

    /**
     * Parses the node's include file, maps section ids to their files, and builds the menu from
     * the orderedlist children of the first para element. On any exception the error is logged.
     * The result is null if the tree had not been created yet, and otherwise the tree as far as it
     * was filled.
     */
    private TreeNode<ExpanData> getMenu(IndexData data) {
        Map<String, String> includes = null;
        TreeNode<ExpanData> menu = null;
        try {
            Document doc = DomUtil.createDocument(new File(folder, data.getInclude()));
            includes = getIncluces(doc);
            NodeList paras = doc.getElementsByTagName("para");
            List<Element> items = DomUtil.getChildNodesByTagName((Element) paras.item(0),
                    "orderedlist");
            menu = new TreeNode<ExpanData>(new ExpanData(data.getTitle()));
            for (int i = 0; i < items.size(); i++) {
                populate(menu, items.get(i), includes);
            }
        } catch (Exception e) {
            Log.print(e);
            Log.printGenerationError("Error en expan deploy: " + data.getInclude());
        }
        return menu;
    }

    /**
     * Maps the xml:id of the single section in each xi:include target to that target's href.
     * Targets with zero or several sections, or that fail to parse, are logged and left out. A
     * repeated id keeps the last href.
     */
    private Map<String, String> getIncluces(Document docExpan) {
        Map<String, String> includes = new HashMap<String, String>();
        // Matches the literal qualified tag name, so only includes written with the xi prefix are
        // found.
        NodeList l = docExpan.getElementsByTagName("xi:include");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            String href = e.getAttribute("href");
            try {
                Document doc = DomUtil.createDocument(new File(folder, href));
                NodeList sections = doc.getElementsByTagName("section");
                if(sections.getLength() == 1)    {
                    String key = ((Element)sections.item(0)).getAttribute("xml:id"); 
                    includes.put(key, href);
                }
                else {
                    Log.printGenerationError("Numero de secciones no esperando en: " + href);
                }
            } catch (Exception e1) {
                Log.print(e1);
                Log.printGenerationError(e1.getLocalizedMessage());
            }
        }
        return includes;
    }

    /**
     * A listitem becomes a child of node and its nested orderedlists hang below it. An orderedlist
     * adds its listitems at the same level. Other tags are ignored.
     */
    private void populate(TreeNode<ExpanData> node, Element eItem, Map<String, String> includes) {
        if ("listitem".equals(eItem.getTagName())) {
            TreeNode<ExpanData> nItems = new TreeNode<ExpanData>(getExpanData(eItem, includes));
            node.add(nItems);

            // buscar orderedlist hijos de listItem
            List<Element> items = DomUtil.getChildNodesByTagName(eItem, "orderedlist");
            for (int i = 0; i < items.size(); i++) {
                if ("orderedlist".equals(items.get(i).getTagName())) {
                    populate(nItems, items.get(i), includes);
                }
            }
        } else if ("orderedlist".equals(eItem.getTagName())) {
            List<Element> items = DomUtil.getChildNodesByTagName(eItem, "listitem");
            for (int i = 0; i < items.size(); i++) {
                populate(node, items.get(i), includes);
            }
        }
    }

    /**
     * An item with a link takes the first link's text as caption and its linkend as id. Its href
     * is looked up in includes and stays null when the id is unknown, so that entry writes no
     * content. An item without a link gets only a caption.
     */
    private ExpanData getExpanData(Element item, Map<String, String> includes) {
        ExpanData data = null;
        List<Element> links = DomUtil.getChildNodesByTagName(item, "link");
        if (!links.isEmpty()) {
            Element eLink = links.get(0);
            data = new ExpanData(getText(eLink), eLink.getAttribute("linkend"));
            data.setHref(includes.get(data.getLinkend()));
        } else {
            data = new ExpanData(getText(item));
        }
        return data;
    }
    
    /**
     * One wrap-text style is shared by every wrapped cell in the workbook.
     */
    private CellStyle getCellStyleWrapText() {
        if(cellStyleWrapText == null) {
            cellStyleWrapText = wb.createCellStyle();
            cellStyleWrapText.setWrapText(true);
        }
        return cellStyleWrapText;
    }
    
    /**
     * The helper is fetched from the workbook on first use and cached.
     */
    public CreationHelper getCreationHelper() {
        if(null == creationHelper) {
            creationHelper = wb.getCreationHelper();
        }
        return creationHelper;
    }
    
}
