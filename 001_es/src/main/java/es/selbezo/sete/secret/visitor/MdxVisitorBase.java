/*
 * Classifies the expression of a calculated measure in three ways, tried in this order: a
 * reference to a stored measure, a tuple of one stored measure and other members, or a linear
 * formula over stored measures. Every visit method passes its node to analyse, which runs
 * analyseExp once, on the first visit and only when a measure was given. Calls on the query, an
 * axis or a formula pass null, and if one of these comes first the single analysis finds nothing
 * and isOK stays false. The linear case builds Term lists through linear, number and scale, then
 * renders them with Term.append. Read the results through the getters after the visit.
 */
package es.selbezo.sete.secret.visitor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mondrian.mdx.DimensionExpr;
import mondrian.mdx.HierarchyExpr;
import mondrian.mdx.LevelExpr;
import mondrian.mdx.MdxVisitor;
import mondrian.mdx.MemberExpr;
import mondrian.mdx.NamedSetExpr;
import mondrian.mdx.ParameterExpr;
import mondrian.mdx.ResolvedFunCall;
import mondrian.mdx.UnresolvedFunCall;
import mondrian.olap.Exp;
import mondrian.olap.Formula;
import mondrian.olap.Id;
import mondrian.olap.Literal;
import mondrian.olap.Member;
import mondrian.olap.Query;
import mondrian.olap.QueryAxis;

/**
 * Analiza la expresion de una medida calculada desde su raiz (la primera visita):
 * <ul>
 * <li>referencia a una medida almacenada: esa medida es la embebida;</li>
 * <li>tupla (medida, miembros...): la medida almacenada es la embebida y los demas miembros
 * forman la tupla;</li>
 * <li>formula lineal de medidas almacenadas (+, -, coeficientes numericos, numero/numero): la
 * embebida es la propia medida calculada y la formula queda como "[A]+2[B]-1/4[A]".</li>
 * </ul>
 * Las medidas calculadas que aparecen se siguen; cualquier otra cosa deja isOK() a false.
 */
public class MdxVisitorBase implements MdxVisitor {

	/** Medida calculada analizada; null en el visitante que no hace nada. */
	private final Member measure;
	/**
	 * Set before the first analysis, so every later visit returns at once without touching the
	 * results.
	 */
	private boolean visited = false;
	private boolean ok = false;
	private Member embebed;
	/**
	 * Holds the non-measure members of an accepted tuple; it is cleared whenever a tuple is
	 * rejected, so it is empty on failure.
	 */
	private final List<Member> tuple = new ArrayList<Member>();
	/**
	 * Stays null unless the linear-formula branch succeeds, which is what containsFormula tests.
	 */
	private String formula;
	/**
	 * Keeps each measure name once, in order of first appearance, even when the formula repeats a
	 * measure.
	 */
	private final List<String> measuresInFormula = new ArrayList<String>();

	MdxVisitorBase(Member measure) {
		this.measure = measure;
	}

	public boolean isOK() {
		return ok;
	}

	public Member getEmbebed() {
		return embebed;
	}

	public List<Member> getTuple() {
		return tuple;
	}

	public boolean containsFormula() {
		return formula != null;
	}

	public String getFormula() {
		return formula;
	}

	/**
	 * Una entrada por medida de la formula, "\"[Nombre]\"".
	 */
	public List<String> getMeasuresInFormula() {
		return measuresInFormula;
	}

	/** La expresion entera se analiza en la primera visita. */
	public boolean shouldVisitChildren() {
		return false;
	}

	private Object analyse(Exp exp) {
		if (measure != null && !visited) {
			visited = true;
			analyseExp(exp);
		}
		return null;
	}

	/**
	 * A calculated measure reached here is replaced by its own expression and analysed again, so a
	 * chain of calculated aliases ends at a stored measure, a tuple or a formula.
	 */
	private void analyseExp(Exp exp) {
		if (exp instanceof MemberExpr && ((MemberExpr) exp).getMember().isMeasure()) {
			Member m = ((MemberExpr) exp).getMember();
			if (m.isCalculated()) {
				analyseExp(m.getExpression());
			} else {
				embebed = m;
				ok = true;
			}
		} else if (isCall(exp, "()") && ((ResolvedFunCall) exp).getArgCount() > 1) {
			Member m = null;
			for (Exp arg : ((ResolvedFunCall) exp).getArgs()) {
				if (!(arg instanceof MemberExpr)) {
					tuple.clear();
					return;
				}
				Member mArg = ((MemberExpr) arg).getMember();
				if (mArg.isMeasure()) {
					m = mArg;
				} else {
					tuple.add(mArg);
				}
			}
			if (m != null && !m.isCalculated()) {
				embebed = m;
				ok = true;
			} else {
				tuple.clear();
			}
		} else {
			// Terms are neither combined nor reduced. For example, [A]+2*[B]-[A]/4 gives A 1/1, B
			// 2/1 and A -1/4, the formula "[A]+2[B]-1/4[A]" and the names "[A]" and "[B]". The
			// calculated measure itself becomes the embedded one.
			List<Term> terms = linear(exp);
			if (terms != null) {
				StringBuilder sb = new StringBuilder();
				for (Term t : terms) {
					t.append(sb);
					String name = "\"[" + t.measure.getName() + "]\"";
					if (!measuresInFormula.contains(name)) {
						measuresInFormula.add(name);
					}
				}
				formula = sb.toString();
				embebed = measure;
				ok = true;
			}
		}
	}

	/**
	 * Terminos de una expresion lineal en medidas almacenadas, o null si no lo es.
	 */
	private static List<Term> linear(Exp exp) {
		if (exp instanceof MemberExpr) {
			Member m = ((MemberExpr) exp).getMember();
			if (!m.isMeasure()) {
				return null;
			}
			if (m.isCalculated()) {
				return linear(m.getExpression());
			}
			List<Term> terms = new ArrayList<Term>();
			terms.add(new Term(BigDecimal.ONE, BigDecimal.ONE, m));
			return terms;
		}
		// A bare literal or any other non-call has no measure, so a constant term makes the whole
		// expression non-linear.
		if (!(exp instanceof ResolvedFunCall)) {
			return null;
		}
		Exp[] args = ((ResolvedFunCall) exp).getArgs();
		if (isCall(exp, "()") && args.length == 1) {
			return linear(args[0]);
		}
		if (isCall(exp, "-") && args.length == 1) {
			return scale(linear(args[0]), BigDecimal.ONE.negate(), BigDecimal.ONE);
		}
		if (args.length != 2) {
			return null;
		}
		// Each side is a list built fresh by the recursion, so appending the right list to the
		// left one is local. For "-", the right side's coefficients are negated first.
		if (isCall(exp, "+") || isCall(exp, "-")) {
			List<Term> left = linear(args[0]);
			List<Term> right = linear(args[1]);
			if (left == null || right == null) {
				return null;
			}
			left.addAll(isCall(exp, "-") ? scale(right, BigDecimal.ONE.negate(), BigDecimal.ONE) : right);
			return left;
		}
		// Dividing by p/q multiplies the coefficient by q/p. For [A]/(3/2), n1 is {3,2}, giving
		// 2/3[A]. A zero divisor is rejected.
		BigDecimal[] n1 = number(args[1]);
		if (isCall(exp, "/") && n1 != null && n1[0].signum() != 0) {
			return scale(linear(args[0]), n1[1], n1[0]);
		}
		// Only a product with a number on one side is accepted. A product of two measures falls
		// through to null.
		if (isCall(exp, "*")) {
			if (n1 != null) {
				return scale(linear(args[0]), n1[0], n1[1]);
			}
			BigDecimal[] n0 = number(args[0]);
			if (n0 != null) {
				return scale(linear(args[1]), n0[0], n0[1]);
			}
		}
		return null;
	}

	/**
	 * Numero literal, negado o dividido por otro: {numerador, denominador}; null si no lo es.
	 */
	private static BigDecimal[] number(Exp exp) {
		// The literal's text is parsed as a BigDecimal, which keeps the exact decimal value.
		if (exp instanceof Literal && ((Literal) exp).getValue() instanceof Number) {
			return new BigDecimal[] { new BigDecimal(((Literal) exp).getValue().toString()), BigDecimal.ONE };
		}
		if (!(exp instanceof ResolvedFunCall)) {
			return null;
		}
		Exp[] args = ((ResolvedFunCall) exp).getArgs();
		if (args.length == 1 && (isCall(exp, "()") || isCall(exp, "-"))) {
			BigDecimal[] n = number(args[0]);
			if (n != null && isCall(exp, "-")) {
				n[0] = n[0].negate();
			}
			return n;
		}
		// Computes (p0/q0)/(p1/q1) as p0*q1 over q0*p1 without reducing it. For example,
		// (1/2)/(3/4) gives {4,6}.
		if (args.length == 2 && isCall(exp, "/")) {
			BigDecimal[] n0 = number(args[0]);
			BigDecimal[] n1 = number(args[1]);
			if (n0 != null && n1 != null && n1[0].signum() != 0) {
				return new BigDecimal[] { n0[0].multiply(n1[1]), n0[1].multiply(n1[0]) };
			}
		}
		return null;
	}

	private static boolean isCall(Exp exp, String name) {
		return exp instanceof ResolvedFunCall && name.equals(((ResolvedFunCall) exp).getFunName());
	}

	/**
	 * Passes null through, so callers can chain a failed sub-result; otherwise it multiplies the
	 * coefficients in place.
	 */
	private static List<Term> scale(List<Term> terms, BigDecimal num, BigDecimal den) {
		if (terms != null) {
			for (Term t : terms) {
				t.num = t.num.multiply(num);
				t.den = t.den.multiply(den);
			}
		}
		return terms;
	}

	/** Coeficiente num/den de una medida almacenada. */
	private static class Term {
		BigDecimal num;
		BigDecimal den;
		final Member measure;

		Term(BigDecimal num, BigDecimal den, Member measure) {
			this.num = num;
			this.den = den;
			this.measure = measure;
		}

		/** Escribe "+2[B]", "-1/4[A]", o "[A]" / "-[A]" al principio. */
		void append(StringBuilder sb) {
			// The sign can sit on either the numerator or the denominator, so the product of the
			// two signs decides it. The first term gets no leading '+'.
			boolean negative = num.signum() * den.signum() < 0;
			if (negative) {
				sb.append('-');
			} else if (sb.length() > 0) {
				sb.append('+');
			}
			// stripTrailingZeros turns 2.0 into 2, and toPlainString turns the stripped 1E+1 back
			// into "10".
			BigDecimal n = num.abs().stripTrailingZeros();
			BigDecimal d = den.abs().stripTrailingZeros();
			// A denominator other than 1 always prints as a fraction, so 2/4 stays "2/4". A plain
			// coefficient of 1 is left out, giving "[A]".
			if (d.compareTo(BigDecimal.ONE) != 0) {
				sb.append(n.toPlainString()).append('/').append(d.toPlainString());
			} else if (n.compareTo(BigDecimal.ONE) != 0) {
				sb.append(n.toPlainString());
			}
			sb.append('[').append(measure.getName()).append(']');
		}
	}

	public Object visit(Query query) {
		return analyse(null);
	}

	public Object visit(QueryAxis queryAxis) {
		return analyse(null);
	}

	public Object visit(Formula formula) {
		return analyse(null);
	}

	public Object visit(UnresolvedFunCall call) {
		return analyse(call);
	}

	public Object visit(ResolvedFunCall call) {
		return analyse(call);
	}

	public Object visit(Id id) {
		return analyse(id);
	}

	public Object visit(ParameterExpr parameterExpr) {
		return analyse(parameterExpr);
	}

	public Object visit(DimensionExpr dimensionExpr) {
		return analyse(dimensionExpr);
	}

	public Object visit(HierarchyExpr hierarchyExpr) {
		return analyse(hierarchyExpr);
	}

	public Object visit(LevelExpr levelExpr) {
		return analyse(levelExpr);
	}

	public Object visit(MemberExpr memberExpr) {
		return analyse(memberExpr);
	}

	public Object visit(NamedSetExpr namedSetExpr) {
		return analyse(namedSetExpr);
	}

	public Object visit(Literal literal) {
		return analyse(literal);
	}
}
