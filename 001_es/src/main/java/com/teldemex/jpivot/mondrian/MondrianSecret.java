package com.teldemex.jpivot.mondrian;

import com.teldemex.jpivot.core.ExtensionSupport;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.jpivot.olap.navi.Secret;
import com.teldemex.jpivot.olap.navi.SignatureHandle;
import com.teldemex.wcf.controller.RequestContext;

import es.selbezo.sete.secret.JDBCSecretReader;
import es.selbezo.sete.secret.SecretConst;
import es.selbezo.sete.secret.Signature;
import es.selbezo.sete.secret.SignatureProvider;
import es.selbezo.sete.secret.TableNameManagement;
import es.selbezo.sete.secret.Util;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Tells whether a cell is secret: a cell is secret when its signature (or an
 * equivalent one built from the configured pairs) is in the secrets table of
 * its cube.
 *
 */
public class MondrianSecret extends ExtensionSupport implements Secret {

	private static Logger logger = Logger.getLogger(MondrianSecret.class);

	private boolean extendedContext = true;
	private SignatureProvider sProvider;
	private TableNameManagement tableNameManagement;
	private String scheme;
	private String cube;
	private List<String> cubes = new ArrayList<String>();
	private String table;
	private Map<String, String> tablesMap = new HashMap<String, String>();
	// map Id<-->pair
	private Map<String, String> pairsPattern;
	private Map<String, Map<String, String>> mapPairsPattern = new HashMap<String, Map<String, String>>();
	private Map<String, Pattern> mapPattern = new HashMap<String, Pattern>();
	private List<Map<String, String>> memberPairs;
	private Map<String, List<Map<String, String>>> mapMemberPairs = new HashMap<String, List<Map<String, String>>>();
	private Set<String> exclusions;
	private RequestContext context;
	// map tabla<-->lista de secretos
	private Map<String, Collection<BigInteger>> mapSecretos = new HashMap<String, Collection<BigInteger>>();

	public MondrianSecret() {
		setId(ID);
	}

	public boolean isSecret(Cell cell, SignatureHandle h) {
		boolean isSecret = false;
		if (sProvider == null)
			sProvider = new SignatureProvider(getModel());

		if (h != null)
			h.setSignature(null);
		if (scheme != null && cube != null && sProvider != null) {
			Signature sig = sProvider.getSignature(scheme, cube, cell, exclusions);
			if (sig != null && (exclusions == null || !exclusions.contains(sig.getMeasure()))) {
				if (h != null)
					h.signature = sig;
				Collection<BigInteger> secrets = mapSecretos.get(tablesMap.get(sig.getCube()));
				String sigPatternApplied = "";
				if (secrets!= null) {
					isSecret = secrets.contains(sig.getBigHashCode());
					if (!isSecret) { // buscar estructuras equivalentes
										// sustituyendo medidas
						// pairs: identificador de medida --> equivalente sin la
						// medida en el texto.
						// comprobar si sustituyendo incluimos el secreto
						if (pairsPattern != null && !pairsPattern.isEmpty()) {
							sigPatternApplied = sig.getSignature();
							for (String sMeasurePat : pairsPattern.keySet()) {
								// buscar si el nombre de medida cumple el
								// patron
								// compilar el patron
								// Get the Pattern
								Pattern p = Util.getPattern(mapPattern, sMeasurePat);
								if (p != null) {
									// init the matcher
									Matcher m = p.matcher(sig.getMeasure());
									// search for the next sequence of input
									// that matches the pattern
									if (m.find()) {
										// hay una subcadena del nombre de la
										// medida que encaja
										if (sig.getMeasure().length() == (m.end() - m.start())) {
											// COMPROBAR SI EL SECRETO
											// CORRESPONDIENTE ESTA EN EL MAPA
											
											String newMeasure = m.replaceAll(pairsPattern.get(sMeasurePat));
											sigPatternApplied = sigPatternApplied.replace("[" + sig.getMeasure() + "]",
													"[" + newMeasure + "]");

											Signature equivalentSig = new Signature(sigPatternApplied, newMeasure,
													sig.getCube());
											isSecret = secrets.contains(equivalentSig.getBigHashCode());
											if (isSecret)
												break;
											else
												sigPatternApplied = sig.getSignature();
										}
									}
								}
							}
						}
						// si no hay equivalencias entre medidas mirar por
						// teerminos en el texto, reemplazando keys por values
						if (!isSecret && memberPairs != null && !memberPairs.isEmpty()) {
							boolean coincidencia = true;
							sigPatternApplied = sig.getSignature();
							Map<String, String> coincidencias = null;
							// comprobar si buscamos los keys en la firma
							for (Map<String, String> sMemberPatternMap : memberPairs) {
								coincidencia = true;
								for (String key : sMemberPatternMap.keySet()) {
									if (sigPatternApplied.contains(key)) {
									} else {
										coincidencia = false;
										break;
									}
								}
								if (coincidencia) {
									coincidencias = sMemberPatternMap;
									break;
								}
							}
							if (coincidencia) // se han encontrado todos los
												// keys
							{
								// reemplazar cada key por su values
								Iterator it = coincidencias.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry pairs = (Map.Entry) it.next();
									if (pairs.getValue() != null)
										sigPatternApplied = sigPatternApplied.replace((String) pairs.getKey(),
											(String) pairs.getValue());
								}
								isSecret = secrets.contains(Util.bigHashCode(sigPatternApplied));
							}
							return isSecret;
						}
					}
				}
			}
		}

		return isSecret;

	}

	public boolean isExtendedContext() {
		return extendedContext;
	}

	public void setExtendedContext(boolean extendedContext) {
		this.extendedContext = extendedContext;
	}

	// session maps
	private void initializeVars(RequestContext context) {
		String mapPairPatternSessionKey = this.getClass().getName() + "_mapPairsPattern";
		if (context.getSession().getAttribute(mapPairPatternSessionKey) instanceof Map) {
			this.mapPairsPattern = (Map<String, Map<String, String>>) context.getSession()
					.getAttribute(mapPairPatternSessionKey);
		} else {
			context.getSession().setAttribute(mapPairPatternSessionKey, this.mapPairsPattern);
		}
		String mapPatternessionKey = this.getClass().getName() + "_mapPattern";
		if (context.getSession().getAttribute(mapPatternessionKey) instanceof Map) {
			this.mapPattern = (Map<String, Pattern>) context.getSession().getAttribute(mapPatternessionKey);
		} else {
			context.getSession().setAttribute(mapPatternessionKey, this.mapPattern);
		}
		String mapMemberPairsSessionKey = this.getClass().getName() + "_mapMemberPairs";
		if (context.getSession().getAttribute(mapMemberPairsSessionKey) instanceof Map) {
			this.mapMemberPairs = (Map<String, List<Map<String, String>>>) context.getSession()
					.getAttribute(mapMemberPairsSessionKey);
		} else {
			context.getSession().setAttribute(mapMemberPairsSessionKey, this.mapMemberPairs);
		}
		String mapSecretosSessionKey = this.getClass().getName() + "_mapSecretos";
		if (context.getSession().getAttribute(mapSecretosSessionKey) instanceof Map) {
			this.mapSecretos = (Map<String, Collection<BigInteger>>) context.getSession()
					.getAttribute(mapSecretosSessionKey);
		} else {
			context.getSession().setAttribute(mapSecretosSessionKey, this.mapSecretos);
		}
	}

	public void update(RequestContext context) {
		this.context = context;
		if (context == null) {
			logger.error("Update context is null..  hasCode: " + this.hashCode());
			return;
		}
		if (context.getSession() == null) {
			logger.error("Update context.getSession() is null..  hasCode: " + this.hashCode());
			return;
		}
		initializeVars(context);
		MondrianModel momModel = (MondrianModel) getModel();
        String estad = Util.getStadName(context);
		String table = null;
		if (context != null && context.getSession() != null && estad != null) {
			this.scheme = ((MondrianQueryAdapter) momModel.getQueryAdapter()).getMonQuery().getConnection().getSchema()
					.getName();
			// cubes
			this.cubes = Util.getCubes(momModel);
			this.cube = this.cubes.isEmpty() ? null : this.cubes.get(0);

			if (this.scheme != null && this.cube != null) {
				tablesMap.clear();
				for (int i = cubes.size() - 1; i > -1; i--) {
					String cube = cubes.get(i);
					String pairSKeyPattern = Util.getKeyForPairsPattern(estad, scheme, cube);
					String valuePairsPattern = Util.getContextNoNullAttribute(context, pairSKeyPattern);
					try {
						table = getTableSecret(estad, scheme, cube);
						tablesMap.put(cube, table);
					} catch (SQLException e) {
						populatePairPattern(null, null);
						throw new RuntimeException(e);
					}
					String secretTable = getSecrets(table);
					if (secretTable != null) {
						
						populatePairPattern(valuePairsPattern, pairSKeyPattern);
						String keyExclusion = Util.getKeyForExclusion(estad, scheme, cube);
						String valueExclusions = Util
								.getContextNoNullAttribute(context, keyExclusion);
						// get the member pair
						String keyMemberPair = Util.getKeyForMemberPair(estad, scheme, cube);
						String valueMemberPair = Util
								.getContextNoNullAttribute(context, keyMemberPair);
						populateMemberPair(valueMemberPair, keyMemberPair);
						this.exclusions = Util.getKeys(valueExclusions);
					} else {
						populatePairPattern(null, null);
						populateMemberPair(null, null);
					}
				}
			}
		}
	}

	/**
	 * gets the db table for the scheme
	 * 
	 * @param stat
	 * @param scheme
	 * @param cube
	 * @return the table name
	 * @throws SQLException
	 */
	private String getTableSecret(String stat, String scheme, String cube) throws SQLException {
		String table = null;

		if (tableNameManagement == null)
			tableNameManagement = new TableNameManagement(SecretConst.DATASOURCE_SECRET, this.context);
		table = tableNameManagement.getDbName(stat, scheme, cube,false);
		return table;
	}

	private Map<String, String> populatePairPattern(String allPairPattern, String pairSKeyPattern) {
		if (allPairPattern == null || pairSKeyPattern == null) {
			pairsPattern = null;
		} else {
			if (!this.mapPairsPattern.containsKey(pairSKeyPattern)) {
				this.mapPairsPattern.put(pairSKeyPattern, Util.getMapPairPattern(allPairPattern));
			}
			pairsPattern = this.mapPairsPattern.get(pairSKeyPattern);
		}
		return pairsPattern;
	}

	private List<Map<String, String>> populateMemberPair(String allMemberPairs, String keyMemberPair) {
		if (allMemberPairs == null || allMemberPairs.length() <= 0 || keyMemberPair == null) {
			memberPairs = null;
		} else {
			if (!this.mapMemberPairs.containsKey(keyMemberPair)) {
				this.mapMemberPairs.put(keyMemberPair, Util.getMapMemberPair(allMemberPairs));
			}
			memberPairs = this.mapMemberPairs.get(keyMemberPair);
		}
		return memberPairs;
	}

	/**
	 * gets the secrets from the db. It is optimized for avoiding accessing
	 * several times the db system. This method saves the name of the last
	 * processed table and it does not read it if it is requested again. A table
	 * that cannot be read is neither saved nor kept in the map.
	 * 
	 * @param table
	 * @return the table, or null if there is none
	 */
	private String getSecrets(String table) {
		Collection<BigInteger> secretos = null;
		if ((table == null) || table.equals(this.table)) {
			if (table == null)
				secretos = null;
		} else {
			if(this.mapSecretos.containsKey(table)){
				secretos = this.mapSecretos.get(table);
				if (logger.isInfoEnabled())
					logger.info("Cargada la tabla de map: " + table);
			}else{
				JDBCSecretReader sReader = new JDBCSecretReader(SecretConst.DATASOURCE_SECRET,this.context);
				try {
					if (logger.isInfoEnabled())
						logger.info("Leyendo la tabla: " + table);
					secretos = sReader.read(table);
					this.mapSecretos.put(table, secretos);
					if (logger.isInfoEnabled())
						logger.info("La lista contiene " + secretos.size() + " secretos.");
				} catch (Exception e) {
					logger.info("Fallo lleyendo la tabla secretos: " + e.getLocalizedMessage());
					// Nothing is kept for the table, so the next call reads it again.
					return table;
				}
			}
		}
		// save the table
		this.table = table;
		return this.table;
	}
}
