package es.selbezo.sete.secret.visitor;

import mondrian.olap.Member;

/**
 * Crea los visitantes que analizan la expresion de una medida calculada.
 */
public class MdxVisitorFactory {

	/**
	 * Visitante de la expresion de la medida calculada measure.
	 */
	public static MdxVisitorBase getVisitor(Member measure) {
		return new MdxVisitorBase(measure);
	}

	/**
	 * Visitante que no hace nada: isOK() es siempre false.
	 */
	public static MdxVisitorBase getVisitorDummy() {
		return new MdxVisitorBase(null);
	}
}
