/*
 * Supplies shared helpers for writing spreadsheets with Apache POI. Getters create a cell style or
 * font on their first call and reuse it afterwards; text utilities turn DOM element content into
 * cell text; other routines handle borders, merged cells, logo pictures and sheet references. Each
 * style is created from the workbook of the sheet passed on the first call, and that same object
 * is returned for any later sheet. The link and metadata styles share one blue font. Pictures are
 * cached per workbook in a static map, so a logo file is read only once for each workbook.
 */
package es.selbezo.sete.jgenerator.poi;

import es.selbezo.sete.jgenerator.Log;
import es.selbezo.sete.jgenerator.Setting;
import es.selbezo.sete.util.TreeNode;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Builder {

	/**
	 * Border width that setBorderRange applies to every edge of a region.
	 */
	protected final short borderThin = CellStyle.BORDER_THIN;
	/**
	 * Static cache from file name to picture index, shared by all instances and kept per workbook,
	 * because an index is only meaningful in the workbook where the picture was added.
	 */
	protected static final Map<Workbook, Map<String, Integer>> pictures =
			new WeakHashMap<Workbook, Map<String, Integer>>();

	protected CellStyle hlink_style;
	protected CellStyle title;
	protected CellStyle logo;
	protected CellStyle txt;
	protected CellStyle cellStyleMetaYes;
	protected CellStyle cellStyleMeta;
	protected CellStyle cellStyleMetadata;
	protected CellStyle cellStyleVarMetadata;

	private Font fontBlue;

	public void flush(Sheet sheet) {
		//Vuelca a disco las filas de la hoja que siguen en memoria
		if (sheet instanceof SXSSFSheet) {
			// Only streaming sheets hold a window of rows in memory; any other sheet is left as
			// is. Once flushed, those rows can no longer be read back through getRow.
			try {
				((SXSSFSheet) sheet).flushRows();
			} catch (IOException e) {
				Log.print(e);
				Log.printGenerationError(e.getLocalizedMessage());
			}
		}
	}

	public CellStyle getCellStyleMetadata(Sheet sheet) {
		if (cellStyleMetadata == null) {
			cellStyleMetadata = sheet.getWorkbook().createCellStyle();
			cellStyleMetadata.setAlignment(CellStyle.ALIGN_CENTER);
			// Centred text in the shared blue font.
			cellStyleMetadata.setFont(getFontBlue(sheet));
		}
		return cellStyleMetadata;
	}

	public CellStyle getCellStyleVarMetadata(Sheet sheet) {
		if (cellStyleVarMetadata == null) {
			cellStyleVarMetadata = sheet.getWorkbook().createCellStyle();
			cellStyleVarMetadata.setFont(getFontBlue(sheet));
			// Right-aligned, with the same blue font as the centred metadata style.
			cellStyleVarMetadata.setAlignment(CellStyle.ALIGN_RIGHT);
		}
		return cellStyleVarMetadata;
	}

	public Font getFontBlue(Sheet sheet) {
		if (fontBlue == null) {
			// Created once per instance and shared by the link and metadata styles.
			fontBlue = sheet.getWorkbook().createFont();
			fontBlue.setColor(IndexedColors.BLUE.getIndex());
		}
		return fontBlue;
	}

	public CellStyle getLinkStyle(Sheet sheet) {
		if (hlink_style == null) {
			hlink_style = sheet.getWorkbook().createCellStyle();
			hlink_style.setFont(getFontBlue(sheet));
		}
		return hlink_style;
	}

	public CellStyle getTitleStyle(Sheet sheet) {
		if (title == null) {
			title = sheet.getWorkbook().createCellStyle();
			Font titleFont = sheet.getWorkbook().createFont();
			// Font height is in twentieths of a point, so a height of 220 becomes 330.
			titleFont.setFontHeight((short) (titleFont.getFontHeight() * 1.5));
			title.setFont(titleFont);
			String key = "th.heading-heading";
			// The background comes from a hex colour in the configured styles, written without
			// '#', e.g. "ff0000" decodes to red. A value Color.decode cannot read leaves the style
			// without a fill.
			String backgroundColor = Setting.getInstance().getEstilos().get(key);
			if (backgroundColor != null) {
				Color jc = null;
				try {
					jc = Color.decode("#" + backgroundColor.toUpperCase());
				} catch (NumberFormatException e) {
					
				}
				Workbook workbook = sheet.getWorkbook();
				// The fill is set only for streaming workbooks, whose styles are XSSFCellStyle and
				// accept an RGB colour; in other workbooks the title keeps only its larger font.
				if (jc != null && workbook instanceof SXSSFWorkbook) {
					XSSFColor xSSFColor = new XSSFColor(jc);
					((XSSFCellStyle) title).setFillForegroundColor(xSSFColor);
					title.setFillPattern(CellStyle.SOLID_FOREGROUND);
				}
			}
		}
		return title;
	}

	public CellStyle getLogoStyle(Sheet sheet) {
		if (logo == null) {
			logo = sheet.getWorkbook().createCellStyle();
			Font logoFont = sheet.getWorkbook().createFont();
			// Three times the default height, e.g. 220 becomes 660.
			logoFont.setFontHeight((short) (logoFont.getFontHeight() * 3));
			logoFont.setColor(IndexedColors.DARK_BLUE.getIndex());
			logo.setFont(logoFont);
		}
		return logo;
	}

	public CellStyle getCellStyleMetaYes(Sheet sheet) {
		if (cellStyleMetaYes == null) {
			cellStyleMetaYes = sheet.getWorkbook().createCellStyle();
			Font font = sheet.getWorkbook().createFont();
			font.setBoldweight(Font.BOLDWEIGHT_BOLD);
			font.setColor(IndexedColors.GREEN.getIndex());
			cellStyleMetaYes.setFont(font);
			cellStyleMetaYes.setAlignment(CellStyle.ALIGN_CENTER);
		}
		return cellStyleMetaYes;
	}

	public CellStyle getCellStyleMeta(Sheet sheet) {
		if (cellStyleMeta == null) {
			cellStyleMeta = sheet.getWorkbook().createCellStyle();
			cellStyleMeta.setAlignment(CellStyle.ALIGN_CENTER);
		}
		return cellStyleMeta;
	}

	protected void setBorderRange(Sheet sheet, CellRangeAddress r) {
		// Draws a thin line on all four edges of the region r.
		RegionUtil.setBorderBottom(borderThin, r, sheet, sheet.getWorkbook());
		RegionUtil.setBorderTop(borderThin, r, sheet, sheet.getWorkbook());
		RegionUtil.setBorderLeft(borderThin, r, sheet, sheet.getWorkbook());
		RegionUtil.setBorderRight(borderThin, r, sheet, sheet.getWorkbook());
	}

	public String getCellAdress(Cell cell) {
		// Prefixes the cell reference with the sheet name in single quotes and '!', the form used
		// to refer to a cell in another sheet.
		return "'" + cell.getSheet().getSheetName() + "'!" + new CellReference(cell).formatAsString();
	}

	public String getCaption(String prefix, TreeNode<? extends Data> nNode) {
		// A null prefix counts as empty; a caption starting with a digit gets a leading
		// apostrophe, e.g. "2.1 Datos" becomes "'2.1 Datos".
		String title = (prefix == null ? "" : prefix) + nNode.getData().getTitle();
		if (title.length() > 0 && Character.isDigit(title.charAt(0))) {
			title = "'" + title;
		}
		return title;
	}

	public String getCaption(TreeNode<? extends Data> nNode) {
		return getCaption(null, nNode);
	}

	public String getCaption(String title) {
		if (title.length() > 0 && Character.isDigit(title.charAt(0))) {
		}
		return title;
	}

	public RichTextString getRichTextString(Sheet sheet, String txt) {
		return sheet.getWorkbook().getCreationHelper().createRichTextString(txt);
	}

	public String getCaptionWithPath(TreeNode<? extends Data> nNode) {
		// Joins the node's path and its title with "- ".
		return nNode.getPath() + "- " + nNode.getData().getTitle();
	}

	public Row createRowIfNoExist(Sheet sheet, int index) {
		// Returns an existing row so the cells already written in it are kept.
		Row row = sheet.getRow(index);
		if (row == null) {
			row = sheet.createRow(index);
		}
		return row;
	}

	protected int getLinesCount(String s) {
		// Counts the newline characters in the trimmed text plus one, so "a\nb" gives 2 and an
		// empty string still gives 1.
		int counter = 1;
		s = s.trim();
		int size = s.length();
		for (int i = 0; i < size - 1;i++) {
			if (s.charAt(i) == '\n') {
				counter++;
			}
		}
		return counter;
	}

	public String getTextContentNormalize(Element e) {
		StringBuilder sb = new StringBuilder();
		NodeList l = e.getChildNodes();
		for (int i = 0; i < l.getLength(); i++) {
			Node n = l.item(i);
			switch (n.getNodeType()) {
			case Node.TEXT_NODE:
				// Newlines inside text become spaces, so only linebreak processing instructions
				// produce line breaks.
				sb.append(n.getTextContent().replace('\n', ' '));
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				// Any other processing instruction adds nothing.
				if ("linebreak".equals(n.getNodeName())) {
					sb.append("\n");
				}
				break;
			default:
				// For an element child, getTextContent leaves out processing instructions, so a
				// linebreak nested below a child element is lost.
				sb.append(n.getTextContent().replace('\n', ' '));
				break;
			}
		}
		return sb.toString();
	}

	public String getTextContent(Element e) {
		StringBuilder sb = new StringBuilder();
		NodeList l = e.getChildNodes();
		for (int i = 0; i < l.getLength(); i++) {
			Node n = l.item(i);
			switch (n.getNodeType()) {
			case Node.TEXT_NODE:
				// Newlines are kept here and tidied afterwards by normalize.
				sb.append(n.getTextContent());
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				if ("linebreak".equals(n.getNodeName())) {
					sb.append("\n");
				}
				break;
			default:
				sb.append(n.getTextContent());
				break;
			}
		}
		return normalize(sb.toString());
	}

	public String getText(Element e) {
		NodeList linkCh = e.getChildNodes();
		// Returns only the first direct text child, which may be whitespace alone; returns null
		// when there is none.
		for (int i = 0; i < linkCh.getLength(); i++) {
			if (linkCh.item(i).getNodeType() == Node.TEXT_NODE) {
				return linkCh.item(i).getTextContent();
			}
		}
		return null;
	}

	public String normalize(String s) {
		StringBuilder sb = new StringBuilder();
		if (s != null) {
			// Tabs become spaces, and one space on either side of a newline is removed before runs
			// of spaces collapse to one, e.g. "a\t\tb \nc" becomes "a b\nc".
			s = s.replace('\t', ' ');
			s = s.replace("\n ", "\n");
			s = s.replace(" \n", "\n");
			int size  = s.length();
			// Starts as a non-space character so a single leading space is kept.
			char cPrevious = '-';
			for (int i = 0; i < size; i++) {
				char c = s.charAt(i);
				if (' ' != cPrevious || c != ' ') {
					cPrevious = c;
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	public char getSpace(Cell cell) {
		// Returns a non-breaking space whatever the cell; normalize collapses only ordinary
		// spaces, not this one.
		return '\u00a0';
	}

	public String getPrefixForDepth(Cell cell, int depth) {
		StringBuilder sb = new StringBuilder();
		// Six spaces per depth level, e.g. depth 2 gives twelve.
		for (int i = 0; i < depth * 6; i++) {
			sb.append(getSpace(cell));
		}
		return sb.toString();
	}

	public void spanColCell(Cell cell, int colSpan) {
		//only for aditional cells
		if (colSpan > 1) {
			// For a cell in column 2 with colSpan 3, cells 3 and 4 are created and columns 2 to 4
			// of the row are merged; a span of 1 or less does nothing.
			int col = cell.getColumnIndex();
			for (int i = col + 1; i < (col + colSpan); i++) {
				cell = cell.getRow().createCell(i);
			}
			CellRangeAddress range =
			new CellRangeAddress(cell.getRow().getRowNum(), 
					cell.getRow().getRowNum(), 
					col, col + colSpan - 1);
			cell.getSheet().addMergedRegion(range);
		}
	}

	/**
	 * Each file is read once per workbook and registered as a JPEG, then anchored over the single
	 * cell given. Any failure is logged and no picture is added.
	 */
	public void createLogo(Cell cell, String fileName) {
		Workbook wb = cell.getSheet().getWorkbook();
		try {
			int pictureIndex;
			// The inner map is created the first time each workbook is seen.
			if (!pictures.containsKey(wb)) {
				pictures.put(wb, new HashMap<String, Integer>());
			}
			if (pictures.get(wb).containsKey(fileName)) {
				pictureIndex = pictures.get(wb).get(fileName);
			} else {
				InputStream is = new FileInputStream(fileName);
				byte[] bytes = IOUtils.toByteArray(is);
				// The bytes are registered as JPEG whatever the file's actual format.
				pictureIndex = wb.addPicture(bytes, Workbook.PICTURE_TYPE_JPEG);
				pictures.get(wb).put(fileName, pictureIndex);
				is.close();
			}
			CreationHelper ch = wb.getCreationHelper();
			Drawing drawing = cell.getSheet().createDrawingPatriarch();
			ClientAnchor anchor = ch.createClientAnchor();
			int col = cell.getColumnIndex();
			int row = cell.getRow().getRowNum();
			// The anchor runs from the cell's top-left corner to that of the next row and column,
			// so the picture covers exactly that cell.
			anchor.setCol1(col);
			anchor.setRow1(row);
			anchor.setCol2(col + 1);
			anchor.setRow2(row + 1);
			drawing.createPicture(anchor, pictureIndex);
		} catch (Exception e) {
			Log.print(e);
		}
	}
	
	protected String getShortName(String name) {
		if (name != null) {
			StringBuilder sb = new StringBuilder();
			String[] parts = name.split(" ");
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				// Words over two letters become an initial plus ". "; two-letter words other than
				// "de" stay whole; shorter ones drop out. So "juan de la cruz" gives "J. la C. ",
				// with a trailing space. If nothing is kept, the name is returned as given, and
				// null gives null.
				if (part.length() > 2) {
					sb.append(Character.toUpperCase(part.charAt(0)));
					sb.append(". ");
				} else if (part.length() == 2 && !"de".equalsIgnoreCase(part)) {
					sb.append(part + " ");
				}
			}
			if (sb.toString().length() > 0) {
				return sb.toString();
			}
			return name;
		}
		return null;
	}
}
