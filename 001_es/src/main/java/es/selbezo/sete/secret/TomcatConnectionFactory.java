/*
 * Uses the container's default InitialContext, created on the first call and cached in
 * jndiContext.
 */
package es.selbezo.sete.secret;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

class TomcatConnectionFactory extends ConnectionFactory {

	@Override
	protected Context getJndiContext() throws NamingException {
		if (jndiContext == null) {
			jndiContext = new InitialContext();
		}
		return jndiContext;
	}
}
