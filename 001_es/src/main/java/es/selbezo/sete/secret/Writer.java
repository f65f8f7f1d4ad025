/*
 * Declares one operation, write, producing a String and possibly throwing.
 */
package es.selbezo.sete.secret;

public interface Writer {

	public String write() throws Exception;
	
}
