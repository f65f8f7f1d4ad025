/*
 * Writes one worksheet that lists every hierarchy known to Metadata as a titled block, with the
 * hierarchy's member tree below it, and links each block title to a matching cell held in a map
 * passed in. The static build creates an instance that holds the book node, the target sheet and
 * that map, then calls write. Write lays out rows from the top and passes the next free row index
 * through writeMember's recursion. When the book node is the root, a header of logos, a title and
 * links to the Index and Metadatos sheets comes first. Any exception is logged, not thrown.
 */
package es.selbezo.sete.jgenerator.poi;

import es.selbezo.sete.jgenerator.Log;
import es.selbezo.sete.jgenerator.Metadata;
import es.selbezo.sete.jgenerator.Setting;
import es.selbezo.sete.util.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class VariablesMetaBuilder extends Builder {

  private TreeNode<IndexData> nBook;

  private Sheet sheet;

  /**
   * Keyed by hierarchy name, and always replaced by the constructor argument; the cells it holds
   * are changed, because write attaches a hyperlink to each one it finds.
   */
  private Map<String, Cell> cellsVariables = new HashMap<String, Cell>();

  VariablesMetaBuilder(TreeNode<IndexData> nBook, Sheet sheet, Map<String, Cell> map) {
    super();
    this.nBook = nBook;
    this.sheet = sheet;
    this.cellsVariables = map;
  }

  static void build(TreeNode<IndexData> nBook, Sheet sheet, Map<String, Cell> cellsVariables) {
    new VariablesMetaBuilder(nBook, sheet, cellsVariables).build();
  }

  private void build() {
    try {
      // Layout starts at row 0; the returned next free row index is not needed here.
      write(nBook, 0);
    } catch (Exception e) {
      Log.print(e);
      Log.printGenerationError(e.getLocalizedMessage());
    }
  }

  private int write(TreeNode<IndexData> node, int rowIndex) {

    IndexData nData = node.getData();
    // Postfix increment: the row is created at the current index and the counter then points at
    // the next free row.
    Row row = sheet.createRow(rowIndex++);

    // Cabecera de la pestanya
    int colCell = 0;
    if (node.isRoot()) {
      // Logos
      int colHeader = 0;
      Cell cell = row.createCell(colHeader);
      createLogo(cell, "logo1.jpg");
      sheet.setColumnWidth(
          cell.getColumnIndex(), sheet.getColumnWidth(cell.getColumnIndex()) * 2);
      cell = row.createCell(colHeader + 1);
      createLogo(cell, "logo2.jpg");
      cell = row.createCell(colHeader + 2);
      cell.setCellStyle(getLogoStyle(sheet));
      cell.setCellValue(PoiSetting.getInstance().getLogo());

      // Titulo
      row = sheet.createRow(rowIndex++);
      cell = row.createCell(colCell + colHeader);

      // Stores the title cell's position on the book node; for the root this is row 1, column 0,
      // since the logo row took row 0.
      nData.setSheetRowMeta(cell.getRowIndex());
      nData.setSheetColMeta(cell.getColumnIndex());
      nData.setAdressMeta(getCellAdress(cell));

      cell.setCellValue(getCaption(getPrefixForDepth(cell,node.getDepth()), node));
      String cation = getCaption(node) + " " + Setting.getInstance().getEstadisticaPeriodo();
      cell.setCellValue(cation);
      cell.setCellStyle(getTitleStyle(sheet));
      spanColCell(cell,20 + colHeader);
      // Links
      row = sheet.createRow(rowIndex++);

      // Link a Index
      cell = row.createCell(colCell);
      cell.setCellValue("Index");
      CreationHelper ch = sheet.getWorkbook().getCreationHelper();
      Hyperlink link = ch.createHyperlink(Hyperlink.LINK_DOCUMENT);
      // Targets cell A3 on the sheet named Index; the quotes let an Excel sheet reference carry
      // names with spaces.
      String adress = "'" + "Index" + "'!A3";
      link.setAddress(adress);
      cell.setHyperlink(link);
      cell.setCellStyle(getLinkStyle(sheet));

      // Link a Metadatos
      cell = row.createCell(colCell + 1);
      cell.setCellValue("Metadatos");
      ch = sheet.getWorkbook().getCreationHelper();
      link = ch.createHyperlink(Hyperlink.LINK_DOCUMENT);
      adress = "'" + "Metadatos" + "'!A3";
      link.setAddress(adress);
      cell.setHyperlink(link);
      cell.setCellStyle(getLinkStyle(sheet));

      // Reserves one more row so the first hierarchy block starts below the link row.
      row = sheet.createRow(rowIndex++);
    }

    // Taula per cada variable
    List<String> hiersSorted = new ArrayList<String>(Metadata.getAllHierarchies());
    // Sorting a copy leaves the collection returned by Metadata in its own order.
    Collections.sort(hiersSorted, new es.selbezo.sete.jgenerator.MetadataBuilder.HierComparator());
    CreationHelper ch = sheet.getWorkbook().getCreationHelper();
    for (String hier : hiersSorted) {
      // Skipping one row leaves a blank line before each block.
      rowIndex++;

      // Titulo
      row = sheet.createRow(rowIndex++);
      Cell cell = row.createCell(colCell + 1);
      cell.setCellValue(getCaption(hier) + " (" + getShortName(hier) + ")");
      cell.setCellStyle(getTitleStyle(sheet));
      cell.setCellType(Cell.CELL_TYPE_STRING);
      spanColCell(cell,7);
      
      // Referencias hacia las CATVALS
      Cell srcLink = cellsVariables.get(hier);
      // The link goes both ways: the mapped cell jumps to this title, and the title jumps back to
      // the mapped cell. A missing entry is only reported.
      if (srcLink != null) {
        Hyperlink link = ch.createHyperlink(Hyperlink.LINK_DOCUMENT);
        link.setAddress(getCellAdress(cell));
        srcLink.setHyperlink(link);
        
        link = ch.createHyperlink(Hyperlink.LINK_DOCUMENT);
        link.setAddress(getCellAdress(srcLink));
        cell.setHyperlink(link);
      } else {
         Log.printGenerationError("No se encontro la celda para la Variable " + hier);
      }


      TreeNode<String> hierTree = Metadata.getHierarchyTree(hier);
      if (hierTree != null) {
        rowIndex = writeMember(hierTree, rowIndex, colCell);        
      }
    }
    return rowIndex;
  }

  /**
   * Writes the subtree below tn depth-first, one row per node, leaving tn itself unwritten. The
   * column is colCell plus depth minus 1, with depth counted from the tree's root, so under a root
   * the depth-1 members sit in colCell and their children one column to the right. Returns the
   * next free row.
   */
  private int writeMember(TreeNode<String> tn, int rowIndex, int colCell) {
    int size = tn.getChildCount();
    for (int i = 0; i < size; i++) {
      TreeNode<String> n = tn.get(i);
      Row row = sheet.createRow(rowIndex++);
      Cell cell = row.createCell(colCell + n.getDepth() - 1);
      cell.setCellValue(getRichTextString(sheet, getCaption(n.getData())));
      cell.setCellType(Cell.CELL_TYPE_STRING);
      rowIndex = writeMember(n, rowIndex, colCell);
    }
    return rowIndex;
  }
  
}
