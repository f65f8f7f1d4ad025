package es.selbezo.sete.statichtmltranslator.db;

import es.selbezo.sete.statichtmltranslator.TranslatorConst;

import java.io.File;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Contexto JNDI en el sistema de archivos (carpeta "jndi" del usuario) con el
 * datasource de las traducciones. La url se puede cambiar con la propiedad del
 * sistema "translator.url"; por defecto es TranslatorConst.URL.
 */
class StandaloneConnectionFactory extends ConnectionFactory {

	/** Propiedad del sistema con la url de la base de datos de traducciones. */
	static final String URL_PROPERTY = "translator.url";

	@Override
	protected Context getJndiContext() throws NamingException {
		if (jndiContext == null) {
			File fJndi = new File(System.getProperty("user.home"), "jndi");
			if (!fJndi.exists()) {
				fJndi.mkdir();
			}
			// Usar el sistema de archivos de referencia
			System.setProperty("java.naming.factory.initial",
					"com.sun.jndi.fscontext.RefFSContextFactory");
			System.setProperty("java.naming.provider.url", "file://" + fJndi.toURI().getPath());

			// Los subcontextos del nombre (java:comp/env/jdbc) deben existir antes del enlace
			jndiContext = new InitialContext();
			Context ctx = jndiContext;
			String[] parts = TranslatorConst.DATASOURCE_LANG.split("/");
			for (int i = 0; i < parts.length - 1; i++) {
				try {
					ctx = (Context) ctx.lookup(parts[i]);
				} catch (NameNotFoundException e) {
					ctx = ctx.createSubcontext(parts[i]);
				}
			}

			// Enlazando la fuente de datos
			Reference ref = new Reference("javax.sql.DataSource",
					"org.apache.commons.dbcp.BasicDataSourceFactory", null);
			ref.add(new StringRefAddr("driverClassName", TranslatorConst.DRIVER_CLASS));
			ref.add(new StringRefAddr("url", System.getProperty(URL_PROPERTY, TranslatorConst.URL)));
			ref.add(new StringRefAddr("username", TranslatorConst.USER_VALUE));
			ref.add(new StringRefAddr("password", TranslatorConst.PASSWORD_VALUE));
			jndiContext.rebind(TranslatorConst.DATASOURCE_LANG, ref);
			jndiContext = new InitialContext();
		}
		return jndiContext;
	}
}
