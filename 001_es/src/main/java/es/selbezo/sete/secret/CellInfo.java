/*
 * Holds one result cell: its signature of member unique names, its measure and value, its weights
 * and its formula data. Equality, hashing and ordering all use bigHashCode. getMap splits the
 * signature and the parallel totales string on first use, filling members and the isAll map. Every
 * member accessor calls getMap first, so they can be used in any order. getSaturables,
 * getFactorPonderacion and getFactorTotal look the members up in an MdxOlapModel to find parents
 * and level depths.
 */
package es.selbezo.sete.secret;

import com.teldemex.jpivot.olap.model.Member;
import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.query.MDXMember;
import com.teldemex.jpivot.olap.query.MdxOlapModel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class CellInfo implements Comparable<CellInfo>{
	
	BigInteger  bigHashCode;
	
	String signature;

	/**
	 * Built once by getMap; later changes to signature or totales do not update it.
	 */
	Map<String,Boolean> mapAll;
	List<String> members;

	String medida;
	double valor;
	double peso;
	int primario;
	
	String totales;
	String scheme;
	String cube;
	
	String formula;
	int autoCreate;
	String measuresInFormula;
	List<String> listaMeasuresInFormula;
	
	boolean isAll(String member){
		if (getMap().containsKey(member)) {
			return getMap().get(member).booleanValue();
		}
		
		return false;
	}

	/**
	 * Splits signature and totales with the same separator and pairs them by position. Each name
	 * is bracketed by getEnclosedName, and each flag loses one outer bracket before
	 * Boolean.parseBoolean, so "[true]" gives true and any other text gives false.
	 */
	private Map<String,Boolean> getMap() {
		
		if (mapAll == null) {
			String name;
			members = new ArrayList<String>();
			mapAll = new HashMap<String,Boolean>();
			
			if (signature != null && totales != null) {
				String[] names, isSum;
				names = Patterns.patternSeparator.split(signature,0);
				isSum = Patterns.patternSeparator.split(totales,0);
				// When the counts differ, members and mapAll both stay empty, so every isAll call
				// returns false.
				if (names.length == isSum.length) {
					for (int i = 0; i < names.length; i++) {						
						name = getEnclosedName(names[i]);
						String value = isSum[i];
						if ('[' == value.charAt(0)) {
							value = value.substring(1);
						}
						if (']' == value.charAt(value.length()-1)) {
							value = value.substring(0, value.length()-1);
						}
						mapAll.put(name, Boolean.parseBoolean(value));
						members.add(name);
					}
				}else {
					System.out.println("----> Error en CellInfo no coincide nombres y su atributo isSum...");
				}
				
			}else if (signature != null){
				String names[];
				names = Patterns.patternSeparator.split(signature,0);
				for (int i = 0; i < names.length; i++) {
					name = getEnclosedName(names[i]);
					members.add(name);
				}
			}
			
		}
		
		return mapAll;
		
	}

	double getPeso() {
		return peso;
	}

	void setPeso(double peso) {
		this.peso = peso;
	}

	Iterator<String> getMembersIterator(){
		getMap();
		return members.iterator();
	}
	
	String getMember(int index) {
		getMap();
		return members.get(index);
	}
	
	
	/**
	 * Permite obtener el miembro padre de un miembro.
	 * Al simplificar el miembro padre debe ser el último del miembro.
	 * Ej: Para GEOGRAÍA.[España].[Todas] su padre será GEOGRAÍA.[España]
	 * @param index
	 * @return
	 */
	String getParentMember(int index) {
		String result = null;
		String member = getMember(index);
		result = getParentMember(member);
		return result;
	}

	/**
	 * Obtiene el padre a partir del miembro
	 * @param member
	 * @return
	 */
	String getParentMember(String member) {
		String result = null;
		if (member != null) {
			result = member;
			// Cuts at the last "].[" and keeps its closing bracket: "[A].[B].[C]" gives "[A].[B]".
			// A single part such as "[A]" is returned unchanged.
			int pos = result
					.lastIndexOf("].[");
			if (pos > -1) {
				result = result.substring(0, pos+1);
			}
		}
		return result;
	}

	/**
	 * Lista de números de miembros que son saturables. Measures no es saturable.
	 * ej: [grupo_cnae09].[AyP] ==> [grupo_cnae09].[A]
	 * 
	 * @param olapModel - transformar los nombres (a padres)
	 * @return devuelve el índice de los miembros saturables sin incl. Measures 
	 */
	List<Integer> getSaturables(OlapModel olapModel) {
		getMap();
		List<Integer> result = new ArrayList<Integer>();
		String uName;
		// pos counts every member, Measures included, so the returned indexes match getMember
		// positions; e.g. members [Measures].[x] and [a].[b], where the model reports a parent for
		// [a].[b], give [1].
		int pos = 0;
		Iterator<String>  it = getMembersIterator();
		while (it.hasNext()) {
			uName = it.next();
			if (!isMeasures(uName)) {
				if (getParentUniqueName(olapModel, uName) != null) {
					result.add(pos);
				}
			}
			pos++;
		}
		return result;
	}
	
	
	int getMembersCount(){
		getMap();
		
		if (members != null) {
			return members.size();
		}
		return 0;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getMedida() {
		return medida;
	}

	public void setMedida(String medida) {
		this.medida = medida;
	}

	public double getValor() {
		return valor;
	}

	public void setValor(double valor) {
		this.valor = valor;
	}

	int getPrimario() {
		return primario;
	}

	void setPrimario(int primario) {
		this.primario = primario;
	}

	String getTotales() {
		return totales;
	}

	void setTotales(String totales) {
		this.totales = totales;
	}

	String getScheme() {
		return scheme;
	}

	void setScheme(String scheme) {
		this.scheme = scheme;
	}

	String getCube() {
		return cube;
	}

	public int isAutoCreate() {
		return autoCreate;
	}

	public void setAutoCreate(int autoCreate) {
		this.autoCreate = autoCreate;
	}

	public List<String> getListaMeasuresInFormula() {
		
		// Computed once: each match of the measure-name pattern in measuresInFormula is added in
		// order, and null or empty text yields an empty list.
		if (listaMeasuresInFormula == null) {		
			listaMeasuresInFormula = new ArrayList<String>();		
			
			if (measuresInFormula != null && measuresInFormula.length() > 0) {			
				final Matcher matchBrachet = Patterns.patternMeasureName
						.matcher(measuresInFormula);
				while (matchBrachet.find()) {
					String name = matchBrachet.group();
					listaMeasuresInFormula.add(name);
				}				
			}
		}
		
		return listaMeasuresInFormula;
	}

	void setCube(String cube) {
		this.cube = cube;
	}

	@Override
	public int compareTo(CellInfo ci) {
		// A null hash or a null argument compares as equal instead of throwing.
		if (this.bigHashCode == null || ci == null) {
			return 0;		
		}
		
		return this.bigHashCode.compareTo(ci.bigHashCode);
		
		
	}

	public BigInteger bigHashCode() {
		return bigHashCode;
	}
	
	public int hashCode() {
		// Delegates to bigHashCode, so bigHashCode must be set; equals compares the same field,
		// which keeps the two consistent.
		return bigHashCode.hashCode();		
	}	

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CellInfo other = (CellInfo) obj;
		if (bigHashCode == null) {
			if (other.bigHashCode != null)
				return false;
		} else if (!bigHashCode.equals(other.bigHashCode))
			return false;
		return true;
	}
	
	private boolean isMeasures(String uName){
		return uName.startsWith("[Measures]");
	}
	
	/**
	 * Nombre miembro padre. Util para poder saturar.
	 * @param olapModel
	 * @param member
	 * @return
	 */
	private String getParentUniqueName(OlapModel olapModel, String member) {
		String result = null;
		if (member != null) {
			Member m = ((MdxOlapModel) olapModel)
					.lookupMemberByUName(member);
			if (m != null){
				return ((MDXMember) m).getParentUniqueName();
			}
		}
		return result;
	}
	
	
	public int getFactorPonderacion(OlapModel olapModel, String member) {
		int result = 0;
		if (member != null) {
			Member m = ((MdxOlapModel) olapModel)
					.lookupMemberByUName(member);
			// The weight is the hierarchy's level count minus the member's root distance, e.g. 4
			// levels and distance 1 give 3.
			int levelCount = m.getLevel().getHierarchy().getLevels().length;
			int currentLevel = m.getRootDistance();
			result = levelCount - currentLevel;
		}
		return result;
	}	
	
	/**
	 * Adds only a missing leading '[' or trailing ']': "AyP" becomes "[AyP]", and null or empty
	 * strings are returned as they are.
	 */
	public static String getEnclosedName(String name) {
		if (name != null && name.length() > 0) {
			if ('[' != name.charAt(0)) {
				name = '['+name;
			}
			if (']' != name.charAt(name.length() - 1)) {
				name = name + ']';
			}
		}
		return name;
	}

	/**
	 * Sums getFactorPonderacion over all non-Measures members, so members nearer the root add more
	 * to the total.
	 */
	public int getFactorTotal(OlapModel olapModel) {
		getMap();
		int result = 0;
		Iterator<String> it = getMembersIterator();
		while (it.hasNext()) {
			final String uName = it.next();
			if (!isMeasures(uName)) {
				result = result + getFactorPonderacion(olapModel, uName);
			}
		}
		
		return result;
	}	
	
	
}
