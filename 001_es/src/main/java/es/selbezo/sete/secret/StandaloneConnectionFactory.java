/*
 * Gives a JNDI context outside a container by pointing JNDI at a file-system directory named jndi
 * under the user's home and binding a DBCP DataSource reference there under
 * STANDALONE_DATASOURCE_SECRET. The driver, URL, user and password come from PropertiesProvider.
 * The context is built once and cached in jndiContext.
 */
package es.selbezo.sete.secret;

import java.io.File;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

class StandaloneConnectionFactory extends ConnectionFactory {

	@Override
	protected Context getJndiContext() throws NamingException {
		if (jndiContext==null){
			String homeDir = System.getProperty("user.home");
			File fJndi = new File(homeDir, "jndi");
			if (!fJndi.exists()) {
				fJndi.mkdir();
			}
			String path = fJndi.toURI().getPath();
			path = "file://" + path;

			// Usar el sistema de archivos de referencia
			System.setProperty("java.naming.factory.initial",
					"com.sun.jndi.fscontext.RefFSContextFactory");
			System.setProperty("java.naming.provider.url", path);

			// Enlazando la fuente de datos
			jndiContext = new InitialContext();
			Reference ref = new Reference("javax.sql.DataSource",
					"org.apache.commons.dbcp.BasicDataSourceFactory", null);
			ref.add(new StringRefAddr("driverClassName",
					PropertiesProvider.getSecretDriverClass()));
			ref.add(new StringRefAddr("url", 
					PropertiesProvider.getSecretUrlPrefix()
					+ PropertiesProvider.getSecretDatabase()));
			ref.add(new StringRefAddr("username",
					PropertiesProvider.getSecretUserValue()));
			ref.add(new StringRefAddr("password",
					PropertiesProvider.getSecretPasswordValue()));
			// rebind replaces any binding already stored under that name.
			jndiContext.rebind(
					STANDALONE_DATASOURCE_SECRET,
					ref);
			jndiContext = new InitialContext();
		}
		return jndiContext;
	}
}
