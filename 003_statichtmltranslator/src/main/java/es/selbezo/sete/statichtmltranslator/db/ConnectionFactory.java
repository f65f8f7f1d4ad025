package es.selbezo.sete.statichtmltranslator.db;

import es.selbezo.sete.statichtmltranslator.Log;
import es.selbezo.sete.statichtmltranslator.TranslatorConst;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Base class for factories that provide database connections through a JNDI
 * context. {@link StandaloneConnectionFactory} is used by default.
 */
abstract class ConnectionFactory {

	/** Shared factory instance. */
	private static ConnectionFactory standaloneInstance;

	/** JNDI Context */
	protected Context jndiContext;

	/**
	 * Each subclass shall always return an instance of this class (or something
	 * that extends Context).
	 *
	 * @return a well initialized Context.
	 * @throws NamingException
	 */
	protected abstract Context getJndiContext() throws NamingException;

	/**
	 * Hidden constructor.
	 */
	protected ConnectionFactory() {}

	/**
	 * Returns a database connection from the current data source.
	 *
	 * @return a connection, if available
	 * @throws SQLException
	 */
	static Connection getConnection() throws SQLException {
		// Created on the first call and reused by every later call.
		if (standaloneInstance == null) {
			standaloneInstance = new StandaloneConnectionFactory(); // defaulting
		}
		// Every connection comes from this one fixed JNDI name.
		return standaloneInstance.getDataSourceConnection(TranslatorConst.DATASOURCE_LANG);
	}

	/**
	 * Looks up a JDBC connection associated to a given resource name.
	 *
	 * @param dataSourceName variable name associated to the named data source.
	 * @return a connection associated to the given resource name.
	 * @throws SQLException
	 */
	private Connection getDataSourceConnection(String dataSourceName) throws SQLException {
		Connection connection = null;
		// A null name yields a null connection instead of an exception.
		if (dataSourceName != null) {
			DataSource ds = getDataSource(dataSourceName);
			// A name that resolves to null becomes a logged SQLException. A failed lookup surfaces
			// from getDataSource as a logged RuntimeException instead.
			if (ds == null) {
				SQLException e = new SQLException("DataSource is null");
				Log.print(e);
				throw e;
			}
			connection = ds.getConnection();
		}
		return connection;
	}

	/**
	 * Looks up a JNDI data source name referencing the given variable in JNDI
	 * namespace.
	 *
	 * @param dataSourceName variable name associated to the named data source.
	 * @return the DataSource bound to the given name in the JNDI context.
	 * @throws RuntimeException if the lookup fails.
	 */
	private DataSource getDataSource(String dataSourceName) {
		try {
			// Anything bound under the name that is not a DataSource fails here with a
			// ClassCastException.
			return (DataSource) getJndiContext().lookup(dataSourceName);
		} catch (NamingException e) {
			RuntimeException er = new RuntimeException("Error while looking up data source (" + dataSourceName + ")", e);
			Log.print(er);
			throw er;
		}
	}
}
