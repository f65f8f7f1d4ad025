/*
 * Hands out JDBC connections from a JNDI DataSource, choosing between a standalone factory and a
 * Tomcat factory. When no name is given, getConnection uses the standalone factory with the secret
 * datasource name, its '/' replaced by '_'. Otherwise it uses the Tomcat factory with the given
 * name. Each factory is created once, on first use, and supplies its own JNDI context.
 */
package es.selbezo.sete.secret;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Obtiene la conexión en función del entorno.
 * 
 * - el manager de conexiones en func. del entorno
 */
public abstract class ConnectionFactory {

	private static Logger LOGGER = Logger.getLogger( ConnectionFactory.class );

	private static ConnectionFactory tomcatInstance;
	private static ConnectionFactory standaloneInstance;
	
	protected static final String STANDALONE_DATASOURCE_SECRET = SecretConst.DATASOURCE_SECRET.replace('/', '_');

	protected Context jndiContext;
	protected abstract Context getJndiContext() throws NamingException;

	protected ConnectionFactory(){}
	
	public static Connection getConnection( String dataSourceName ) throws SQLException {
		
		// A null name selects standalone mode; getConnectionStandalone relies on this.
		if( dataSourceName == null ) {
			if( standaloneInstance == null ) {
				standaloneInstance = new StandaloneConnectionFactory();
			}				
			return standaloneInstance.getDataSourceConnection( STANDALONE_DATASOURCE_SECRET );
			
		}
		else{
			if( tomcatInstance == null ) {
				tomcatInstance = new TomcatConnectionFactory();
			}
			
			return tomcatInstance.getDataSourceConnection( dataSourceName );
		}
	}
	
	public static Connection getConnectionStandalone() throws SQLException {		
		return getConnection( null );
	}

	private Connection getDataSourceConnection( String dataSourceName ) throws SQLException {
		Connection connection = null;
		if( dataSourceName != null ){
			DataSource ds = getDataSource(dataSourceName);
			// A lookup that yields null is logged and raised as an SQLException.
			if (ds == null) {
				SQLException e = new SQLException("DataSource is null");
				LOGGER.error( e );
				throw e;
			}
			connection = ds.getConnection();
		}
		
		return connection;
	}

	private DataSource getDataSource( String dataSourceName ) {
		DataSource ds;
		try {
			ds = (DataSource) getJndiContext().lookup( dataSourceName );
		} catch (NamingException e) {
			// Naming failures are wrapped in an unchecked exception, so callers of getConnection
			// see a RuntimeException, not an SQLException.
			RuntimeException er = new RuntimeException(
					"Error while looking up data source (" + dataSourceName +")", e );
			LOGGER.error( er );
			throw er;
		}
		return ds;
	}
	
}
