package es.selbezo.sete.jgenerator.poi;

import es.selbezo.sete.jgenerator.Log;
import es.selbezo.sete.jgenerator.Setting;
import es.selbezo.sete.util.DomUtil;

import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class TableBuilder.
 */
public class TableBuilder extends Builder {

	/** The Constant PATTERN_MARGIN_LEFT. */
	private static final Pattern PATTERN_MARGIN_LEFT = Pattern
			.compile("margin-left:[ ]*(\\d+)([a-zA-Z]+)");

	/** The Constant colors. */
	private static final Map<String, Color> colors = new HashMap<String, Color>();

	/** The locale. */
	private Locale locale = Locale.getDefault();

	/** The table. */
	private Element table = null;

	/** The sheet. */
	private Sheet sheet;

	/** The styles. */
	private static final Map<String, CellStyle> styles = new HashMap<String, CellStyle>();

	/** The max col index. */
	private int maxColIndex = 0;

	/** The format. */
	private DataFormat format;

	/**
	 * The Class Position.
	 */
	private class Position {

		/** The row. */
		int row;

		/** The col. */
		int col;

		/**
		 * Instantiates a new position.
		 *
		 * @param row
		 *            the row
		 * @param col
		 *            the col
		 */
		Position(int row, int col) {
			this.row = row;
			this.col = col;
		}
	}

	/**
	 * Instantiates a new table builder.
	 */
	public TableBuilder() {
		// Both caches are static and shared by every instance, so creating any builder empties
		// them for all. Each cached CellStyle comes from one workbook's createCellStyle, and
		// clearing here keeps a new builder from reusing those objects.
		colors.clear();
		styles.clear();
	}

	/**
	 * Build.
	 *
	 * @param table
	 *            the table
	 * @param sheet
	 *            the sheet
	 * @param currentRow
	 *            the current row
	 * @param currentCol
	 *            the current col
	 * @return the int
	 */
	public int build(Element table, Sheet sheet, int currentRow, int currentCol) {
		this.table = table;
		this.sheet = sheet;
		// Leaves one empty row between currentRow and the first table row.
		int rMargin = 1;
		int nRows = getRowsCount();
		int nCols = getColumnsCount();
		// Marks grid slots already covered by earlier cells or their rowspan/colspan, so each
		// th/td goes to the next free slot, as in HTML table layout.
		boolean[][] used = new boolean[nRows][nCols];
		int nRow = currentRow + rMargin;
		int nCol = currentCol;
		// Running maximum over every table built. The last cell column is nCol + nCols, because
		// cells start one column after currentCol; for example currentCol 0 with 3 columns fills
		// columns 1 to 3.
		maxColIndex = Math.max(maxColIndex, nCol + nCols);
		// Crear las filas y celdas necesarias
		for (int r = 0; r < nRows; r++) {
			// All rows and cells of the grid are created before any content is written, because
			// the placement loop below expects getRow/getCell to find them.
			Row row = createRowIfNoExist(sheet, nRow + r);
			for (int c = 0; c < nCols; c++)
				row.createCell(nCol + c + 1);
		}
		int j;
		int i;
		int numRowsCabeceraHorizontal = 1;
		int numColsCabeceraVertical = 1;
		try {
			// getAttribute returns "" for a missing attribute and parseInt("") throws, so a
			// missing or non-numeric value keeps the default of 1.
			numRowsCabeceraHorizontal = Integer.parseInt(table
					.getAttribute("numRowsCabeceraHorizontal"));
		} catch (NumberFormatException e1) {
		}
		try {
			numColsCabeceraVertical = Integer.parseInt(table
					.getAttribute("numColsCabeceraVertical"));
		} catch (NumberFormatException e1) {
		}
		List<Element> lTrs = DomUtil.getChildNodesByTagName(table, "tr");
		int size = lTrs.size();
		for (i = 0; i < size; i++) {
			Element eTr = lTrs.get(i);
			NodeList lc = eTr.getChildNodes();
			for (j = 0; j < lc.getLength(); j++) {
				if (lc.item(j).getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element e = (Element) lc.item(j);
				if (!e.getTagName().equalsIgnoreCase("th")
						&& !e.getTagName().equalsIgnoreCase("td"))
					continue;
				int rowspan = DomUtil.getRowSpan(e, 1);
				int colspan = DomUtil.getColSpan(e, 1);
				// Returns null once every slot is taken, meaning this row has more cells than the
				// widths of the first tr allow. The rows already created stay in the sheet and
				// currentRow is returned unchanged.
				Position p = getCurrentPosition(used);
				if (p == null) {
					Log.printGenerationError("Error construyendo la tabla: "
							+ " en la hoja: " + sheet.getSheetName() + " i="
							+ i + " j= " + j);
					return currentRow;
				}
				updateUsed(used, p, rowspan, colspan);
				int rIndex = nRow + p.row;
				int cIndex = nCol + p.col + 1;
				Row row = sheet.getRow(rIndex);
				if (row == null) {
					Log.printGenerationError("row vacia: " + rIndex);
					return currentRow;
				}
				Cell cell = row.getCell(cIndex);
				if (cell == null) {
					Log.printGenerationError("cell null: " + "en row " + rIndex
							+ " col: " + cIndex);
					return currentRow;
				}
				Number number;
				String s = getTextContentNormalize(e);
				// A lone "-" stays text unless isG_off() is set; in that case it goes through
				// number parsing.
				if ("-".equals(s) && !Setting.getInstance().isG_off())
					number = null;
				else
					number = getValue(e);
				// An empty cell that is not a number gets no value, only a style.
				if (number != null)
					cell.setCellValue(number.doubleValue());
				else if (s.length() > 0)
					setCellText(e, cell, s);
				// fusionar si sea necesario
				if ((rowspan > 1) || (colspan > 1)) {
					// Both ends are inclusive. For example rIndex 5, cIndex 2, rowspan 2, colspan
					// 3 merges rows 5–6 and columns 2–4.
					CellRangeAddress range = new CellRangeAddress(rIndex,
							rIndex + rowspan - 1, cIndex, cIndex + colspan - 1);
					sheet.addMergedRegion(range);
					setBorderRange(sheet, range);
				}
				// formato de celda
				if (p.row < numRowsCabeceraHorizontal) {
					// Es una cabecera de columna
					cell.setCellStyle(getHeaderHeaderCellStyle(e, s));
					int linesCount = getLinesCount(s);
					// Grows the row only when the text has at least two more lines than its
					// rowspan. For example 4 lines with rowspan 1 sets the height to 4 default
					// rows; 2 lines with rowspan 1 leaves it unchanged.
					if (linesCount - rowspan > 1)
						row.setHeightInPoints((linesCount - rowspan + 1)
								* row.getSheet().getDefaultRowHeightInPoints());
				} else if (p.col < numColsCabeceraVertical) {
					// Es una cabecera de fila
					cell.setCellStyle(getHeaderRowCellStyle(e, s));
					int linesCount = getLinesCount(s);
					if (linesCount - rowspan > 1)
						row.setHeightInPoints((linesCount - rowspan + 1)
								* row.getSheet().getDefaultRowHeightInPoints());
				} else if (number != null) {
					// Es un valor numerico
					String sFormat = e.getAttribute("format");
					if (sFormat.length() == 0)
						sFormat = "#,##0.00";
					cell.setCellStyle(getCellStyle(e, sFormat));
				} else {
					// Es una celda de texto
					cell.setCellStyle(getCellStyle(e, null));
				}
			}
		}
		// Ajuste de borde
		CellRangeAddress rangeTable = new CellRangeAddress(nRow, nRow + nRows
				- 1, nCol + 1, nCol + nCols);
		// Draws the outline over the whole grid after the merged regions have their own borders.
		setBorderRange(sheet, rangeTable);
		currentRow = nRow + nRows;

		return currentRow;
	}

	/**
	 * Sets the cell text.
	 *
	 * @param e
	 *            the e
	 * @param cell
	 *            the cell
	 * @param txt
	 *            the txt
	 */
	private void setCellText(Element e, Cell cell, String txt) {
		String prefix = "";
		int depth = 0;
		String cssClass = e.getAttribute("class");
		String cssStyle = e.getAttribute("style");
		Matcher matcher = TableBuilder.PATTERN_MARGIN_LEFT.matcher(cssStyle);
		// A margin-left in em takes precedence. Any other unit, or no margin, falls back to a
		// "depth_N" class, e.g. "depth_3" gives three leading spaces.
		if (matcher.find() && "em".equals(matcher.group(2))) {
			try {
				depth = Integer.parseInt(matcher.group(1));
			} catch (NumberFormatException e1) {
			}
		} else if (cssClass.startsWith("depth_")) {
			cssClass = cssClass.substring(6);
			try {
				depth = Integer.parseInt(cssClass);
			} catch (NumberFormatException e1) {
			}
		}
		for (int i = 0; i < depth; i++)
			prefix += " ";
		String fullText = prefix + txt;
		// This applies whenever the text begins with a space, whether it comes from the depth
		// prefix or from the content itself.
		if (fullText.startsWith(" "))
			fullText = getSpace(cell) + fullText;

		cell.setCellValue(fullText);
	}

	/**
	 * Gets the align.
	 *
	 * @param e
	 *            the e
	 * @param defaultAlign
	 *            the default align
	 * @return the align
	 */
	private String getAlign(Element e, String defaultAlign) {
		String align = defaultAlign;
		String sAlign = e.getAttribute("align");
		// Only center, right and left are accepted; any other value keeps the default.
		if ("center".equals(sAlign))
			align = sAlign;
		else if ("right".equals(sAlign))
			align = sAlign;
		else if ("left".equals(sAlign))
			align = sAlign;
		return align;
	}

	/**
	 * Gets the value.
	 *
	 * @param e
	 *            the e
	 * @return the value
	 */
	private Number getValue(Element e) {
		Number result = null;
		// Boolean parsing is case-insensitive and treats anything other than "true" as false. A
		// secret cell never yields a number and is written as text.
		boolean secret = new Boolean(e.getAttribute("secret")).booleanValue();
		if (!secret) {
			String sNumber = e.getAttribute("number");
			String className = e.getAttribute("numberClass");
			// When both attributes are present, the class is built through its String constructor,
			// e.g. numberClass "java.math.BigDecimal" with number "1234.5". Failures are logged
			// and the cell text is parsed instead.
			if ((sNumber.length() > 0) && (className.length() > 0))
				try {
					Class<?> clazz = Class.forName(className);
					// Solo se instancian clases numericas
					if (Number.class.isAssignableFrom(clazz)) {
						Class<?>[] partTypes = new Class[1];
						partTypes[0] = sNumber.getClass();
						Constructor<?> ct = clazz.getConstructor(partTypes);
						Object[] argList = new String[1];
						argList[0] = sNumber;
						Object obj = ct.newInstance(argList);
						if (obj instanceof Number) {
							result = (Number) obj;
						}
					}
				} catch (Exception e1) {
					Log.print(e1);
					Log.printGenerationError(e1.getLocalizedMessage());
				}
			if (result == null) {
				String s = getTextContent(e);
				if (isNumber(s)) {
					result = getValue(s);
				}
			}
		}
		return result;
	}

	/**
	 * Gets the value.
	 *
	 * @param value
	 *            the value
	 * @return the value
	 */
	private Number getValue(String value) {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
		DecimalFormat formatter = new DecimalFormat();
		formatter.setDecimalFormatSymbols(dfs);
		Number number = null;
		try {
			// Parses with the default locale's symbols. Under symbols with ',' as the decimal and
			// '.' as the grouping separator, "1.234,56" gives 1234.56. The ParsePosition form
			// returns null instead of throwing on failure, and it stops at the first character it
			// cannot use.
			number = formatter.parse(value.trim(), new ParsePosition(0));
		} catch (Exception e) {
			number = null;
		}
		return number;
	}

	/**
	 * Checks if is number.
	 *
	 * @param s
	 *            the s
	 * @return true, if is number
	 */
	private boolean isNumber(String s) {
		char c;
		String target = s.trim();
		int size = target.length();
		int digitCounter = 0;
		for (int i = 0; i < size; i++) {
			c = target.charAt(i);
			if (Character.isDigit(c))
				digitCounter++;
			// Accepts only digits, '-', '.' and ',' with at least one digit, so "-" or "" is not a
			// number. The positions of signs and separators are not checked; the parse that
			// follows decides the value.
			if ((c != '-') && (c != '.') && (c != ',')
					&& !Character.isDigit(c))
				return false;
		}
		return (digitCounter > 0);
	}

	/**
	 * Gets the current position.
	 *
	 * @param used
	 *            the used
	 * @return the current position
	 */
	private Position getCurrentPosition(boolean[][] used) {
		int nRows = used.length;
		int nCols = used[0].length;
		// Scans row by row, then column by column, so the first free slot is the leftmost one in
		// the topmost row that still has space.
		for (int r = 0; r < nRows; r++)
			for (int c = 0; c < nCols; c++)
				if (!used[r][c])
					return new Position(r, c);
		return null;
	}

	/**
	 * Update used.
	 *
	 * @param used
	 *            the used
	 * @param p
	 *            the p
	 * @param rowspan
	 *            the rowspan
	 * @param colspan
	 *            the colspan
	 */
	private void updateUsed(boolean[][] used, Position p, int rowspan,
			int colspan) {
		for (int i = p.row; i < p.row + rowspan; i++)
			for (int j = p.col; j < p.col + colspan; j++)
				used[i][j] = true;
	}

	/**
	 * Gets the rows count.
	 *
	 * @return the rows count
	 */
	private int getRowsCount() {
		int nRows = 0;
		List<Element> lTrs = DomUtil.getChildNodesByTagName(table, "tr");
		int size = lTrs.size();
		for (int i = 0; i < size; i++) {
			Element eTr = lTrs.get(i);
			NodeList lc = eTr.getChildNodes();
			for (int j = 0; j < lc.getLength(); j++) {
				// The count follows the rowspan of the first element child of each tr. A tr whose
				// index is already covered by an earlier rowspan adds nothing; for example, if the
				// first tr starts with rowspan 3, trs 1 and 2 are skipped.
				if (nRows <= i && lc.item(j).getNodeType() == Node.ELEMENT_NODE) {
					nRows += DomUtil.getRowSpan((Element) lc.item(j), 1);
					break;
				}
			}
		}
		return nRows;
	}

	/**
	 * Gets the columns count.
	 *
	 * @return the columns count
	 */
	private int getColumnsCount() {
		int nCols = 0;
		List<Element> lTrs = DomUtil.getChildNodesByTagName(table, "tr");
		if (lTrs.size() > 0) {
			Element eTr = lTrs.get(0);
			NodeList lc = eTr.getChildNodes();
			// The width comes from the colspans of the first tr only.
			for (int i = 0; i < lc.getLength(); i++)
				if (lc.item(i).getNodeType() == Node.ELEMENT_NODE)
					nCols += DomUtil.getColSpan((Element) lc.item(i), 1);
		}
		return nCols;
	}

	/**
	 * Gets the header row cell style.
	 *
	 * @param e
	 *            the e
	 * @param txt
	 *            the txt
	 * @return the header row cell style
	 */
	private CellStyle getHeaderRowCellStyle(Element e, String txt) {
		String backgroundColor;
		if (PoiSetting.getInstance().isApplyFullStyles())
			backgroundColor = getBackgroundColor(e);
		else
			backgroundColor = "EBECE8";
		String keyColor = (backgroundColor == null) ? "" : backgroundColor;
		// Text containing a newline gets a wrap-text variant. Styles are cached by variant plus
		// colour, so each combination is created only once per workbook.
		if ((txt != null) && (txt.indexOf((char) 0x0A) > -1)) { // 0x0A is
			// new line
			// char
			CellStyle headerRowCSWrapText = styles.get("headerRowCSWrapText"
					+ keyColor);
			if (headerRowCSWrapText == null) {
				headerRowCSWrapText = createHeaderRowCellStyleWrapText();
				setBackgroundColor(headerRowCSWrapText, backgroundColor);
				styles.put("headerRowCSWrapText" + keyColor,
						headerRowCSWrapText);
			}
			return headerRowCSWrapText;
		}
		CellStyle headerRowCS = styles.get("headerRowCS" + keyColor);
		if (headerRowCS == null) {
			headerRowCS = createHeaderRowCellStyle();
			setBackgroundColor(headerRowCS, backgroundColor);
			styles.put("headerRowCS" + keyColor, headerRowCS);
		}
		return headerRowCS;
	}

	/**
	 * Creates the header row cell style.
	 *
	 * @return the cell style
	 */
	private CellStyle createHeaderRowCellStyle() {
		CellStyle headerRowCS = sheet.getWorkbook().createCellStyle();
		headerRowCS.setBorderTop(CellStyle.BORDER_THIN);
		headerRowCS.setBorderBottom(CellStyle.BORDER_THIN);
		headerRowCS.setBorderLeft(CellStyle.BORDER_THIN);
		headerRowCS.setBorderRight(CellStyle.BORDER_THIN);
		headerRowCS.setAlignment(CellStyle.ALIGN_LEFT);
		headerRowCS.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		return headerRowCS;
	}

	/**
	 * Creates the header row cell style wrap text.
	 *
	 * @return the cell style
	 */
	private CellStyle createHeaderRowCellStyleWrapText() {
		CellStyle headerRowCSWrapText = createHeaderRowCellStyle();
		headerRowCSWrapText.setWrapText(true);
		return headerRowCSWrapText;
	}

	/**
	 * Gets the header header cell style.
	 *
	 * @param e
	 *            the e
	 * @param txt
	 *            the txt
	 * @return the header header cell style
	 */
	private CellStyle getHeaderHeaderCellStyle(Element e, String txt) {
		String backgroundColor = null;
		if (PoiSetting.getInstance().isApplyFullStyles())
			backgroundColor = getBackgroundColor(e);
		else {
			String cssClass = getCssClass(e);
			// getCssClass never returns null. Only classes containing "corner" are left without
			// the heading fill.
			if ((cssClass != null) && (!cssClass.contains("corner")))
				backgroundColor = Setting.getInstance().getEstilos()
						.get("th.heading-heading");
		}
		String keyColor = (backgroundColor == null) ? "" : backgroundColor;
		if ((txt != null) && (txt.indexOf((char) 0x0A) > -1)) { // 0x0A is
			// new line
			// char
			CellStyle headerHeaderCSWrapText = styles
					.get("headerHeaderCSWrapText" + keyColor);
			if (headerHeaderCSWrapText == null) {
				headerHeaderCSWrapText = getHeaderHeaderCellStyleWrapText();
				setBackgroundColor(headerHeaderCSWrapText, backgroundColor);
				styles.put("headerHeaderCSWrapText" + keyColor,
						headerHeaderCSWrapText);
			}
			return headerHeaderCSWrapText;
		}
		CellStyle headerHeaderCS = styles.get("headerHeaderCS" + keyColor);
		if (headerHeaderCS == null) {
			headerHeaderCS = createHeaderHeaderCellStyle();
			setBackgroundColor(headerHeaderCS, backgroundColor);
			styles.put("headerHeaderCS" + keyColor, headerHeaderCS);
		}
		return headerHeaderCS;
	}

	/**
	 * Creates the header header cell style.
	 *
	 * @return the cell style
	 */
	private CellStyle createHeaderHeaderCellStyle() {
		CellStyle headerHeaderCS = sheet.getWorkbook().createCellStyle();
		headerHeaderCS.setBorderTop(CellStyle.BORDER_THIN);
		headerHeaderCS.setBorderBottom(CellStyle.BORDER_THIN);
		headerHeaderCS.setBorderLeft(CellStyle.BORDER_THIN);
		headerHeaderCS.setBorderRight(CellStyle.BORDER_THIN);
		headerHeaderCS.setAlignment(CellStyle.ALIGN_CENTER);
		headerHeaderCS.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		return headerHeaderCS;
	}

	/**
	 * Gets the header header cell style wrap text.
	 *
	 * @return the header header cell style wrap text
	 */
	private CellStyle getHeaderHeaderCellStyleWrapText() {
		CellStyle headerHeaderCSWrapText = createHeaderHeaderCellStyle();
		headerHeaderCSWrapText.setWrapText(true);
		return headerHeaderCSWrapText;
	}

	/**
	 * Gets the data format.
	 *
	 * @return the data format
	 */
	private DataFormat getDataFormat() {
		// Created once per builder, on first use, from the workbook of the current sheet.
		if (format == null)
			format = sheet.getWorkbook().getCreationHelper().createDataFormat();
		return format;
	}

	/**
	 * Gets the styles count.
	 *
	 * @return the styles count
	 */
	public int getStylesCount() {
		return styles.size();
	}

	/**
	 * Sets the background color.
	 *
	 * @param cellStyle
	 *            the cell style
	 * @param backgroundColor
	 *            the background color
	 */
	@SuppressWarnings("deprecation")
	private void setBackgroundColor(CellStyle cellStyle, String backgroundColor) {
		if (backgroundColor != null) {
			java.awt.Color jc = null;
			try {
				// An invalid hex value is logged, and the style is left without a fill.
				jc = java.awt.Color.decode("#" + backgroundColor.toUpperCase());
			} catch (NumberFormatException e1) {
				Log.print(e1);
				return;
			}
			Workbook workbook = sheet.getWorkbook();
			if ((jc != null) && (workbook instanceof HSSFWorkbook)) {
				HSSFColor hssfColor = null;
				HSSFPalette palette = ((HSSFWorkbook) workbook)
						.getCustomPalette();
				// HSSF is limited to its palette: an exact match is used when one exists,
				// otherwise the nearest built-in colour.
				hssfColor = palette.findColor((byte) jc.getRed(),
						(byte) jc.getGreen(), (byte) jc.getBlue());
				if (hssfColor == null)
					// No hay color exacto, se busca el que mas se acerca
					hssfColor = findSimilarHSSFColor(jc.getRed(), jc.getGreen(),
							jc.getBlue());
				if (hssfColor != null) {
					try {
						cellStyle.setFillForegroundColor(hssfColor.getIndex());
						cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			} else if ((jc != null) && (workbook instanceof SXSSFWorkbook)) {
				XSSFColor xSSFColor = null;
				// Reuses one XSSFColor per hex string across styles.
				if (!colors.containsKey(backgroundColor)) {
					xSSFColor = new XSSFColor(jc);
					colors.put(backgroundColor, xSSFColor);
				} else
					xSSFColor = (XSSFColor) (colors.get(backgroundColor));
				if (xSSFColor != null) {
					try {
						((XSSFCellStyle) cellStyle)
								.setFillForegroundColor(xSSFColor);
						cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
					} catch (Exception e) {
						Log.print(e);
						return;
					}
				}
			}
		}
	}

	/**
	 * Finds a color similar to the ones passed as parameters
	 *
	 * @param red
	 *            red component
	 * @param green
	 *            the green component
	 * @param blue
	 *            the blue component
	 * @return the HSSFColor object of the similar color.
	 */
	private HSSFColor findSimilarHSSFColor(int red, int green, int blue) {
		HSSFColor result = null;
		int minColorDistance = Integer.MAX_VALUE;
		for (HSSFColor color : HSSFColor.getIndexHash().values()) {
			short[] b = color.getTriplet();
			// Distance is the sum of absolute component differences. For example EBECE8 against
			// white (255,255,255) is 20+19+23 = 62.
			int colorDistance = Math.abs(red - b[0]) + Math.abs(green - b[1])
					+ Math.abs(blue - b[2]);
			if (colorDistance < minColorDistance) {
				minColorDistance = colorDistance;
				result = color;
			}
		}
		return result;
	}

	/**
	 * Gets the cell style.
	 *
	 * @param e
	 *            the e
	 * @param defaultFormat
	 *            the default format
	 * @return the cell style
	 */
	private CellStyle getCellStyle(Element e, String defaultFormat) {
		// Cells default to right alignment. Text cells also pass through here with a null default
		// format, so a format attribute still applies to them.
		String sAlign = getAlign(e, "right");
		String sFormat = e.getAttribute("format");
		if (sFormat.length() == 0)
			sFormat = defaultFormat;
		String backgroundColor;
		if (PoiSetting.getInstance().isApplyFullStyles())
			backgroundColor = getBackgroundColor(e);
		else
			backgroundColor = null;
		// The cache key combines colour, format and alignment, so any cells that share all three
		// share one style object.
		String name = "cellStyle"
				+ ((backgroundColor == null) ? "" : backgroundColor)
				+ ((sFormat == null) ? "" : sFormat) + sAlign;
		CellStyle cellStyle = styles.get(name);
		if (cellStyle == null) {
			cellStyle = sheet.getWorkbook().createCellStyle();
			if ((sFormat != null) && (sFormat.length() > 0))
				cellStyle.setDataFormat(getDataFormat().getFormat(sFormat));
			if (backgroundColor != null)
				setBackgroundColor(cellStyle, backgroundColor);
			if ("center".equals(sAlign))
				cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
			else if ("right".equals(sAlign))
				cellStyle.setAlignment(CellStyle.ALIGN_RIGHT);
			else if ("left".equals(sAlign))
				cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
			styles.put(name, cellStyle);

		}
		return cellStyle;
	}

	/**
	 * Gets the background color.
	 *
	 * @param e
	 *            the e
	 * @return the background color
	 */
	private String getBackgroundColor(Element e) {
		String cssClass = getCssClass(e);
		Setting setting = Setting.getInstance();
		String backgroundColor = setting.getEstilos().get(cssClass);
		// White and values that are not six characters long are dropped, so no fill is applied.
		if ((backgroundColor != null)
				&& ("FFFFFF".equals(backgroundColor.toUpperCase()) || (backgroundColor
						.length() != 6)))
			backgroundColor = null;
		return backgroundColor;
	}

	/**
	 * Gets the css class.
	 *
	 * @param e
	 *            the e
	 * @return the css class
	 */
	private String getCssClass(Element e) {
		Element eParent;
		eParent = (Element) e.getParentNode();
		// The parent tr's class takes precedence over the cell's own class, and the result is
		// qualified by the cell's tag. For example <tr class="total"><td class="a"> gives
		// "td.total"; with no class on either, the result is "".
		String cssClass = eParent.getAttribute("class");
		if (cssClass.length() > 0)
			cssClass = e.getTagName() + "." + cssClass;
		else {
			cssClass = e.getAttribute("class");
			if (cssClass.length() > 0)
				cssClass = e.getTagName() + "." + cssClass;
		}
		return cssClass;
	}

	/**
	 * Gets the max col index.
	 *
	 * @return the max col index
	 */
	public int getMaxColIndex() {
		return maxColIndex;
	}

	/**
	 * Sets the max col index.
	 *
	 * @param maxColIndex
	 *            the new max col index
	 */
	public void setMaxColIndex(int maxColIndex) {
		this.maxColIndex = maxColIndex;
	}

}
