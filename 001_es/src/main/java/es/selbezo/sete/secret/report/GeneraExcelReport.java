package es.selbezo.sete.secret.report;

import es.selbezo.sete.secret.ConnectionFactory;
import es.selbezo.sete.secret.SecretConst;
import es.selbezo.sete.secret.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Genera los informes Excel del secreto estadistico: las celdas primarias de una estadistica y
 * el informe final con las celdas protegidas (primarias y secundarias).
 */
public class GeneraExcelReport {

	static final Logger LOGGER = Logger.getLogger(GeneraExcelReport.class);

	/**
	 * Escribe <folderOut>/<fileName>.xlsx con las celdas primarias (primario = 1) de la tabla de
	 * celdas de la estadistica, por esquema y cubo.
	 */
	public void buildPrimarios(String estad, File folderOut, String fileName) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet sheet = wb.createSheet("Primarios");
		addRow(sheet, "Esquema", "Cubo", "Firma", "Medida", "Valor");
		String sql = "SELECT scheme, cube, signature, medida, valor FROM "
				+ Util.getAllCellsTableName(estad) + " WHERE primario = ? ORDER BY scheme, cube";
		Connection connection = ConnectionFactory.getConnectionStandalone();
		try {
			PreparedStatement stmt = connection.prepareStatement(sql);
			stmt.setInt(1, 1);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				addRow(sheet, rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
						rs.getDouble(5));
			}
			rs.close();
			stmt.close();
		} finally {
			connection.close();
		}
		write(wb, folderOut, fileName);
	}

	/**
	 * Escribe <folderOut>/<fileName>.xlsx con las celdas de cada tabla de secretos de la
	 * estadistica, marcadas como primarias (0 < valor <= limit) o secundarias.
	 */
	public void buildFinalReports(String estad, int limit, File folderOut, String fileName) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet sheet = wb.createSheet("Informe");
		addRow(sheet, "Esquema", "Cubo", "Firma", "Medida", "Valor", "Tipo");
		Connection connection = ConnectionFactory.getConnectionStandalone();
		try {
			List<String[]> tablas = new ArrayList<String[]>();
			PreparedStatement stmt = connection.prepareStatement("SELECT scheme, cubo, dbName FROM "
					+ SecretConst.TABLE_SECRETS_NAME + " WHERE estadistica = ? ORDER BY scheme, cubo");
			stmt.setString(1, estad);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				tablas.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
			}
			rs.close();
			stmt.close();

			for (String[] tabla : tablas) {
				stmt = connection.prepareStatement("SELECT c.signature, c.medida, c.valor FROM "
						+ tabla[2] + " s JOIN " + Util.getAllCellsTableName(estad)
						+ " c ON s.hashCode = c.hashCode WHERE c.scheme = ? AND c.cube = ?");
				stmt.setString(1, tabla[0]);
				stmt.setString(2, tabla[1]);
				try {
					rs = stmt.executeQuery();
				} catch (SQLException e) {
					LOGGER.error("No se puede leer la tabla de secretos: " + tabla[2], e);
					stmt.close();
					continue;
				}
				while (rs.next()) {
					double valor = rs.getDouble(3);
					addRow(sheet, tabla[0], tabla[1], rs.getString(1), rs.getString(2), valor,
							valor > 0 && valor <= limit ? "primario" : "secundario");
				}
				rs.close();
				stmt.close();
			}
		} finally {
			connection.close();
		}
		write(wb, folderOut, fileName);
	}

	/**
	 * Añade una fila al final de la hoja: los numeros como celdas numericas y el resto como texto.
	 */
	private void addRow(Sheet sheet, Object... values) {
		Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Double) {
				row.createCell(i).setCellValue((Double) values[i]);
			} else {
				row.createCell(i).setCellValue(values[i] == null ? "" : values[i].toString());
			}
		}
	}

	private void write(XSSFWorkbook wb, File folderOut, String fileName) throws Exception {
		File file = new File(folderOut, fileName + ".xlsx");
		FileOutputStream out = new FileOutputStream(file);
		try {
			wb.write(out);
		} finally {
			out.close();
		}
		LOGGER.info("Informe escrito: " + file.getAbsolutePath());
	}
}
