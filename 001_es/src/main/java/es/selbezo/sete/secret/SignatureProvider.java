/*
 * Builds a text key for one cell of a Mondrian-backed pivot result by joining the unique names of
 * the cell's context member on each cube dimension, and returns it with the measure and cube names
 * as a SecretInfo or Signature. initialize reads the cube's dimensions and the member tree, and
 * each public entry point reruns it whenever the scheme or cube differs from the last successful
 * one. A calculated measure's expression is walked by a visitor, which may supply an embedded base
 * measure and a tuple of members that override signature entries on the same dimension. For a
 * RolapVirtualCubeMeasure the key is rebuilt over the dimensions of the measure's own cube. The
 * signature list and the exclusion set are instance state that every call reuses.
 */
package es.selbezo.sete.secret;

import com.teldemex.jpivot.mondrian.MondrianCell;
import com.teldemex.jpivot.mondrian.MondrianModel;
import com.teldemex.jpivot.mondrian.MondrianQueryAdapter;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.jpivot.olap.model.OlapException;
import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.model.Result;
import com.teldemex.jpivot.olap.navi.MemberTree;
import com.teldemex.jpivot.olap.query.MdxOlapModel;

import es.selbezo.sete.secret.visitor.MdxVisitorBase;
import es.selbezo.sete.secret.visitor.MdxVisitorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mondrian.olap.Cube;
import mondrian.olap.Dimension;
import mondrian.olap.Member;
import mondrian.rolap.RolapVirtualCubeMeasure;

import org.apache.log4j.Logger;

/**
 * Proveedor de la firma de la celda
 */
public class SignatureProvider {
	private static Logger LOGGER = Logger
			.getLogger(SignatureProvider.class);

	private OlapModel olapModel;
	private MemberTree mt;
	private String scheme;
	private String cube;

	/**
	 * Dimensions of the queried cube. Null when initialization failed or no cube was found, and
	 * the private builders then return null.
	 */
	private List<Dimension> rDims;
	/**
	 * Reused buffer holding one member per entry of rDims, in rDims order; each builder clears it
	 * at the start.
	 */
	private List<Member> signature = new ArrayList<Member>();
	/**
	 * Measure names for which getSecretInfo returns null and getSignature walks the expression
	 * with the dummy visitor instead.
	 */
	private Set<String> exclusions = new HashSet<String>();

	/**
	 * A failed initialize is ignored here and leaves rDims null until a later call with a new
	 * scheme or cube initializes again.
	 */
	public SignatureProvider(OlapModel olapModel) {
		this.olapModel = olapModel;
		try {
			initialize();
		} catch (OlapException e) { 	}
	}

	public OlapModel getOlapModel() {
		return olapModel;
	}

	/**
	 * rDims is reset first so that any throw below leaves it null. The model must have a result
	 * and be a MondrianModel, and its query adapter is cast to MondrianQueryAdapter.
	 */
	private void initialize() throws OlapException {
		rDims = null;

		Result result = olapModel.getResult();
		if (result == null) {
			throw new OlapException("Result is null");
		}

		if (!(olapModel instanceof MondrianModel)) {
			String msg = "La instancea de olapModel no es MondrianModel";
			throw new OlapException(msg);
		}

		// Member tree that hasChildren uses; it is set only by this method.
		mt = (MemberTree) olapModel.getExtension("memberTree");

		MondrianModel momModel = (MondrianModel) olapModel;
		Cube rCube = ((MondrianQueryAdapter) momModel
				.getQueryAdapter()).getMonQuery().getCube();

		if (rCube != null) {
			rDims = ((MondrianQueryAdapter) momModel.getQueryAdapter())
					.getSchemaReader().getCubeDimensions(rCube);
		}
	}

	/**
	 * Returns null if any argument is null. this.scheme starts null, so the first call always
	 * initializes. The exclusion set is replaced only when scheme or cube changes, so passing a
	 * new set with the same scheme and cube keeps the old one.
	 */
	public SecretInfo getSecretInfo(String scheme, String cube,
			Cell cell, Set<String> exclusion) {

		if ((scheme == null) || (cube == null) || (cell == null)) {
			return null;
		}

		if ((!scheme.equals(this.scheme)) || (!cube.equals(this.cube))) {
			try {
				this.initialize();
				// Scheme and cube are recorded only after initialize succeeds, so a failed call is
				// retried on the next call.
				this.scheme = scheme;
				this.cube = cube;
				if (exclusion != null) {
					this.exclusions = exclusion;
				} else {
					this.exclusions = new HashSet<String>();
				}
			} catch (OlapException e) {
				// A null rDims makes the private getSecretInfo return null.
				rDims = null;
				SignatureProvider.LOGGER.error(e);
			}
		}

		return getSecretInfo(cell);
	}

	/**
	 * Returns null for a cell that is not a MondrianCell, has no Mondrian cell, or has an excluded
	 * measure. The children string holds one "[true]" or "[false]" per dimension, and it is always
	 * false for the measure.
	 */
	private SecretInfo getSecretInfo(Cell cell) {
		StringBuilder sbHasChildren = new StringBuilder();
		if ((rDims != null) && (cell != null)) {
			if (cell instanceof MondrianCell) {
				MondrianCell monCell = (MondrianCell) cell;
				mondrian.olap.Cell rCell = monCell.getMonCell();

				Member measure = null;
				MdxVisitorBase visitor = null;

				if (rCell != null) {
					signature.clear();
					for (final Dimension rDim : rDims) {
						Member rM = rCell.getContextMember(rDim.getHierarchy());
						if (rDim.isMeasures()) {

							// Returns before the signature is complete, so the buffer is left
							// partly filled until the next call clears it.
							if (exclusions.contains(rM.getName())) {
								return null;
							}

							visitor = MdxVisitorFactory.getVisitor(rM);
							// A stored measure is used as it is. For a calculated one, the
							// visitor's embedded measure replaces it only when the visitor reports
							// OK.
							if (!rM.isCalculated()) {
								measure = rM;
							} else {
								rM.getExpression().accept(visitor);
								if ((visitor.isOK())
										&& (visitor.getEmbebed() != null)) {
									measure = visitor.getEmbebed();
								} else {
									measure = rM;
								}
							}

							signature.add(measure);
							sbHasChildren.append("[false]");
						} else {
							signature.add(rM);
							sbHasChildren.append("["
									+ Boolean.toString(hasChildren(rM)) + "]");
						}
					}


					// visitor is the one made for the measures dimension. Each tuple member
					// replaces the first signature entry on its dimension, at the same index, so
					// the size never changes; e.g. [Time].[2020], [Region].[All], [Measures].[X]
					// with tuple [Region].[North] becomes [Time].[2020], [Region].[North],
					// [Measures].[X].
					if ((visitor != null)&&(visitor.isOK())
							&&(visitor.getEmbebed() != null)&&(!visitor.getTuple().isEmpty()) ){
						int size = signature.size();
						for (Member mTuple : visitor.getTuple()) {
							for (int i=0; i<size; i++) {
								Member mSignature = signature.get(i);
								if (mTuple.getDimension().equals(mSignature.getDimension())){
									signature.remove(i);
									signature.add(i,mTuple);
									break;
								}
							}
						}
						// The children flags describe the members now in the signature.
						sbHasChildren = new StringBuilder();
						for (Member m : signature) {
							sbHasChildren.append("[" + Boolean.toString(
									!m.getDimension().isMeasures() && hasChildren(m)) + "]");
						}
					}



					StringBuilder sb = new StringBuilder();
					String formula = null;
					List<String> measuresInFormula = Collections.<String> emptyList();
					String cubeName = cube;

					// The key follows the dimension order of the measure's cube. The measures slot
					// gets the virtual measure's unique name; a dimension matched by unique name
					// gets the signature member; any other dimension gets its all member, or the
					// default member when there is none. cubeName becomes that cube's name.
					if (measure instanceof RolapVirtualCubeMeasure) {
						RolapVirtualCubeMeasure vM = (RolapVirtualCubeMeasure) measure;
						mondrian.olap.Dimension[] realDims = vM.getCube()
								.getDimensions();
						Map<String, Member> vDims = new HashMap<String, Member>();
						for (Member m : signature) {
							vDims.put(m.getDimension().getUniqueName(), m);
						}
						// The children flags are rebuilt so they line up with the realDims order.
						sbHasChildren = new StringBuilder();
						for (int i = 0; i < realDims.length; i++) {
							if (realDims[i].isMeasures()) {
								sb.append(vM.getUniqueName());
								sbHasChildren.append("[false]");
								measure = vM;
								cubeName = vM.getCube().getName();
							} else if (vDims.containsKey(realDims[i]
									.getUniqueName())) {
								Member m = vDims.get(realDims[i]
										.getUniqueName());
								sb.append(m.getUniqueName());
								sbHasChildren.append("["
										+ Boolean.toString(hasChildren(m))
										+ "]");
							} else {
								Member m = realDims[i].getHierarchy()
										.getAllMember();
								if (m == null) {
									m = realDims[i].getHierarchy()
											.getDefaultMember();
								}
								sb.append(m.getUniqueName());
								sbHasChildren.append("["
										+ Boolean.toString(hasChildren(m))
										+ "]");
							}
						}
					} else {
						// Unique names are concatenated with no separator.
						for (Member m : signature) {
							sb.append(m.getUniqueName());
						}

						// A formula and its measures are reported only outside the virtual-cube
						// branch, and only when the visitor found one.
						if ((visitor != null)&&(visitor.isOK())
								&&(visitor.getEmbebed() != null)&&(visitor.containsFormula())) {
							formula = visitor.getFormula();
							measuresInFormula = new ArrayList<String>();
							for (String me : visitor.getMeasuresInFormula()) {
								// Drops the first and last character of each name; for example,
								// "\"[Sales]\"" becomes "[Sales]".
								String measureName = me.substring(1,me.length() - 1);
								measuresInFormula.add(measureName);
							}
						}

					}


					return new SecretInfo(sb.toString(), measure.getName(),
							sbHasChildren.toString(), cubeName, formula,measuresInFormula);

				}
			}
		}
		return null;
	}

	/**
	 * Uses the same reinitialize-on-change rule as getSecretInfo, but here exclusions is assigned
	 * before initialize, so it changes even when initialize fails.
	 */
	public Signature getSignature(String scheme, String cube, Cell cell,Set<String> exclusion) {
		if ((scheme == null) || (cube == null) || (cell == null)) {
			return null;
		}

		if ((!scheme.equals(this.scheme)) || (!cube.equals(this.cube))) {
			if (exclusion!=null){
				exclusions =exclusion;
			} else {
				exclusions = new HashSet<String>();
			}
			try {
				initialize();
				this.scheme = scheme;
				this.cube = cube;
			} catch (OlapException e) {
				rDims = null;
				SignatureProvider.LOGGER.error(e);
			}
		}
		return getSignature(cell);
	}

	/**
	 * The cell is cast straight to MondrianCell. An excluded measure does not stop the build; it
	 * only gets the dummy visitor. A calculated non-measure member is replaced by its hierarchy's
	 * default member.
	 */
	private Signature getSignature(Cell cell) {
		MondrianCell monCell = (MondrianCell) cell;
		monCell.getMonCell();

		String measureName = null;
		Member measure = null;

		String cubeName = cube;

		if ((monCell.getMonCell() != null) && (rDims != null)) {
			signature.clear();

			MdxVisitorBase visitor = null;
			mondrian.olap.Cell rCell = monCell.getMonCell();
			for (final Dimension rDim : rDims) {
				Member rM = rCell.getContextMember(rDim.getHierarchy());
				if (rDim.isMeasures() == true) {

					if (exclusions.contains(rM.getName())) {
						visitor = MdxVisitorFactory.getVisitorDummy();
					} else {
						visitor = MdxVisitorFactory.getVisitor(rM);
					}
					if (rM.isCalculated() == false) {
						signature.add(rM);
						measureName = rM.getName();
						measure = rM;
					} else {
						rM.getExpression().accept(visitor);
						if ((visitor.isOK()) && (visitor.getEmbebed() != null)) {
							measureName = visitor.getEmbebed().getName();
							signature.add(visitor.getEmbebed());
							measure = visitor.getEmbebed();
						} else {
							signature.add(rM);
							measureName = rM.getName();
							measure = rM;
						}
					}
				} else {
					if (rM.isCalculated() == false) {
						signature.add(rM);
					} else {
						signature.add(rM.getHierarchy().getDefaultMember());
					} // La medida sí puede ser calculada
				}
			}

			// Applies the same same-dimension tuple override as getSecretInfo, without requiring
			// an embedded measure.
			if ((visitor.isOK()) && !visitor.getTuple().isEmpty()) {
				int size = signature.size();
				for (Member mTuple : visitor.getTuple()) {
					for (int i = 0; i < size; i++) {
						Member mSignature = signature.get(i);
						if (mTuple.getDimension().equals(mSignature.getDimension())) {
							signature.remove(i);
							signature.add(i, mTuple);
							break;
						}
					}
				}
			}

			StringBuilder sb = new StringBuilder();
			if (measure instanceof RolapVirtualCubeMeasure) {
				RolapVirtualCubeMeasure vM = (RolapVirtualCubeMeasure) measure;
				cubeName = vM.getCube().getName();
				mondrian.olap.Dimension[] realDims = vM.getCube()
						.getDimensions();
				Map<String, Member> vDims = new HashMap<String, Member>();
				for (Member m : signature) {
					vDims.put(m.getDimension().getUniqueName(), m);
				}
				for (int i = 0; i < realDims.length; i++) {
					if (realDims[i].isMeasures()) {
						sb.append(vM.getUniqueName());
						measure = vM;
					} else if (vDims
							.containsKey(realDims[i].getUniqueName())) {
						Member m = vDims.get(realDims[i].getUniqueName());
						sb.append(m.getUniqueName());
					} else {
						Member m = realDims[i].getHierarchy().getAllMember();
						if (m == null) {
							m = (realDims[i].getHierarchy().getDefaultMember());
						}
						sb.append(m.getUniqueName());
					}
				}
			} else {
				// The measure entry is written from measureName, e.g. "Sales" gives
				// "[Measures].[Sales]", while other members use their unique names.
				for (Member m : signature) {
					if (m.getDimension().isMeasures()) {
						sb.append("[Measures].[" + measureName + "]");
					} else {
						sb.append(m.getUniqueName());
					}
				}
			}
			return new Signature(sb.toString(), measureName,cubeName);
		}

		return null;
	}


	/**
	 * Finds the pivot member with the same unique name, throws RuntimeException if there is none,
	 * and returns true when the member tree gives it at least one child. mt must be set by
	 * initialize first.
	 */
	protected boolean hasChildren(Member m) {
		com.teldemex.jpivot.olap.model.Member pMember = ((MdxOlapModel) olapModel)
				.lookupMemberByUName(m.getUniqueName());
		if (pMember == null) {
			throw new RuntimeException("Member: " + m.getUniqueName()
					+ " no found");
		}
		com.teldemex.jpivot.olap.model.Member[] ms = mt
				.getChildren(pMember);
		return ms.length > 0 ? true : false;
	}



}
