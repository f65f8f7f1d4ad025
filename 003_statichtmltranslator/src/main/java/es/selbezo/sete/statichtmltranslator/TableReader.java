/*
 * Loads four word tables from the database and keeps each one in a field once it has been read.
 * Each read method gets a connection from the base class, runs one fixed query and copies every
 * row. It then closes the result set, statement and connection in finally, and it returns an empty
 * collection when no connection is returned. getDbTranslation instead queries a single word on
 * every call and caches nothing.
 */
package es.selbezo.sete.statichtmltranslator;

import es.selbezo.sete.statichtmltranslator.db.JDBCBase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TableReader extends JDBCBase {

	/**
	 * Each of these four fields stays null until its getter first runs. After that it holds the
	 * loaded collection even when the table was empty, so an empty table is not queried again.
	 */
	private Set<String> noTranslations;
	private Map<String, String> corrections;
	private Map<String, String> translations;
	private Map<String, String> patternsTranslations;

	private Set<String> readNoTranslations() throws SQLException {
		Set<String> set = new HashSet<String>();
		String sql = "SELECT no_translations FROM no_translations";

		Connection conn = getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn != null) {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					// Repeated values in the column collapse into one set entry.
					set.add(rs.getString(1));
				}
			}
		} finally {
			if (rs != null) {
				try {
					// Close errors are swallowed so they can neither hide an exception from the
					// query nor stop close(stmt, conn) from running.
					rs.close();
				} catch (Exception e) {
				}
			}
			close(stmt, conn);
		}
		return set;
	}

	private Map<String, String> readCorrections() throws SQLException {
		Map<String, String> map = new HashMap<String, String>();
		String sql = "SELECT word_bad, word_ok FROM corrections";

		Connection conn = getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn != null) {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					// When a key repeats across rows, put overwrites the earlier value, so the
					// last row read wins.
					map.put(rs.getString(1), rs.getString(2));
				}
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			close(stmt, conn);
		}
		return map;
	}

	private Map<String, String> readTranslations() throws SQLException {
		Map<String, String> map = new HashMap<String, String>();
		// The column names are words_ plus the first two LANGS entries. The first column becomes
		// the map key and the second its value.
		String sql = "SELECT words_" + TranslatorConst.LANGS[0] + ", words_"
				+ TranslatorConst.LANGS[1] + " FROM translations";
		Connection conn = getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn != null) {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					map.put(rs.getString(1), rs.getString(2));
				}
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			close(stmt, conn);
		}
		return map;
	}

	private Map<String, String> readPatternsTranslations() throws SQLException {
		Map<String, String> map = new HashMap<String, String>();
		// Unlike readTranslations, these column names are fixed and do not follow LANGS.
		String sql = "SELECT patterns_es, patterns_en FROM patterns_translations";

		Connection conn = getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn != null) {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					map.put(rs.getString(1), rs.getString(2));
				}
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			close(stmt, conn);
		}
		return map;
	}

	public Map<String, String> getTranslations() throws SQLException {
		// Reads the table only on the first call and returns the same map instance afterwards, so
		// changes callers make to it persist in this reader.
		if (translations == null)
			translations = readTranslations();
		return translations;
	}

	public Map<String, String> getPatternsTranslations() throws SQLException {
		if (patternsTranslations == null)
			patternsTranslations = readPatternsTranslations();
		return patternsTranslations;
	}

	/**
	 * The lookup is an exact, case-sensitive key match against the cached map. It returns null
	 * both for an unknown word and for a word stored with a null value.
	 */
	public String getTranslation(String spanish) throws SQLException {
		Map<String, String> trans = getTranslations();
		if (trans != null) {
			return trans.get(spanish);
		} else
			return null;
	}

	/**
	 * Queries the database on every call, matching with LIKE against the escaped input. Only the
	 * second column of the first matching row is returned, and the result is null when nothing
	 * matches or no connection is available.
	 */
	public String getDbTranslation(String spanish) throws SQLException {
		String r = null;
		String sql = "SELECT words_" + TranslatorConst.LANGS[0] + ", words_"
				+ TranslatorConst.LANGS[1] + " FROM translations WHERE words_"
				+ TranslatorConst.LANGS[0] + " LIKE " + "'" + escape(spanish) + "'";
		Connection conn = getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn != null) {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				if (rs.next())
					r = rs.getString(2);
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			close(stmt, conn);
		}
		return r;
	}

	public Map<String, String> getCorrections() throws SQLException {
		if (corrections == null)
			corrections = readCorrections();
		return corrections;
	}

	public Set<String> getNoTranslations() throws SQLException {
		if (noTranslations == null)
			noTranslations = readNoTranslations();
		return noTranslations;
	}
}
