package es.selbezo.sete.secret;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Grupo de ecuaciones.
 */
class Group {
	/** Numeros para las formulas. .*/
	private static NumberFormat NF_FLOAT = NumberFormat.getInstance(Locale.ENGLISH);
	static {
		NF_FLOAT.setGroupingUsed(false);
		NF_FLOAT.setMaximumFractionDigits(340);
	}

	/** Relacion de ecuaciones normalizadas de un grupo.*/
	private	Map<Integer, List<CellInfo>> equations = new HashMap<Integer, List<CellInfo>>();
	
	/** Referencias de todas las celdas contenidas en las ecuaciones de un grupo.*/
	private Set<CellInfo> allCells;
	
	/** Identificador del grupo.*/
	private int id;
	
	/**
	 * Crea un nuevo grupo de ecuaciones.
	 * @param id identificador del grupo.
	 */
	Group(int id){
		this.id = id;
		// allCells has an initial capacity of 1000.
		allCells = new HashSet<CellInfo>(1000); 
	}
	
	/**
	 * Identificador del grupo.
	 * @return identificador del grupo.
	 */
	public int getId(){
		return id;
	}
	
	/**
	 * Obtiene el máximo valor de las celdas
	 * contenidas en el grupo.
	 * @return valor máximo de las celdas contenidas en el grupo.
	 */
	public int getMaxValue(){
		// Starts at 0, so all-negative or empty groups return 0. Values are truncated to int.
		int maxVal = 0;
		for (CellInfo ci : allCells){
			if (ci.getValor() > maxVal) maxVal = (int) ci.getValor();
		}		
		return maxVal;
	}
	
	/**
	 * Obtiene el menor número de totales ("true" en la lista de totales)
	 * de las celdas contenidas en el agrupamiento.
	 * <p> Si ninguna celda tiene lista de totales devuelve 100.
	 *  
	 * @return número mínimo de totales.
	 */
	public int getMinTotales() {
		int minTotales = 100;
		for (CellInfo ci : allCells){
			String listaTotales = ci.getTotales();
			if (listaTotales != null) {
				// Counts "true" by splitting, keeping trailing empty pieces. For example,
				// "true,false,true" splits into 3 pieces, which counts as 2.
				String[] separandoTrue = listaTotales.split("true", -1);
				if (minTotales > separandoTrue.length - 1) {
					minTotales = separandoTrue.length - 1;
				}
			}
		}
		
		return minTotales;
	}

	/**
	 * Todas las celdas del grupo.
	 * @return conjunto de todas la celdas del grupo.
	 */
	public Set<CellInfo> getAllCells(){
		return allCells;
	}
	
	/**
	 * Ecuaciones del grupo.
	 * @return lista de ecuaciones del grupo.
	 */
	public Collection<List<CellInfo>> getEquation(){
		return equations.values();
	}
	
	/**
	 * Número total de ecuaciones en el grupo antes de comprobar su validez.
	 * @return número total de ecuaciones en el grupo.
	 */
	public int getAllEcuationsCount(){
		return equations.size();
	}
	
	/**
	 * Número de ecuaciones válidas, contando además la ecuación
	 * de la formula de cada ecuación válida que la tenga.
	 * @return número de ecuaciones válidas.
	 */
	public int getValidEcuationsCount(){
		int counter = 0;
		for (Iterator<List<CellInfo>> it = equations.values().iterator(); it.hasNext();){
			List<CellInfo> equation = it.next();
			// Each valid equation counts 1, plus 1 more when its formula yields a normalized
			// equation.
			if (Util.isValid(equation)){
				++counter;
				CellInfo first = equation.get(0);
				if (first.formula != null && first.formula.length() > 0){
					if (getCalculateEquation(first) != null) {
						//Se incluye la normalización de la formula.
						++counter;
					}
				}
			}
		}
		return counter;
	}
	
	/**
	 * Obtiene la expresión normalizada de una formula.
	 * @param first la primera celda del grupo. Serviria cualquiera.
	 * @return cadena con la forma normalizada.
	 */
	String getCalculateEquation (CellInfo first){
		String rawFormula = first.formula;
		rawFormula = expandDiv(rawFormula);
		
		//Devolvemos una ecuación normalizada
		StringBuilder result = new StringBuilder();
		
		//0  3 : eqXXX (1) eqYYYY (1) eqZZZZ (2) 
		int measuresCount = normalize(result, first, rawFormula);
		
		// For the formula "[A]+2[B]" the count is 3 (the cell plus two measures), giving "0 3 :
		// hCell (1) hA (1) hB (+2) ".
		String prefix = "0 " + Integer.toString(measuresCount) + " : ";
		result.insert(0, prefix);
		
		return result.toString();
	}

	/**
	 * Expande los coeficientes con división en números reales.
	 * @param rawFormula formulas tal y como se almacena en SIPTOAL.
	 * @return formula con coeficientes expandidos en coma flotante.
	 */
	private String expandDiv(String rawFormula) {
		String expandedFormula = rawFormula;
		
		//Creo un mapa con todas las secuencias con divisiones encontradas 
		// en la formula. Para evitar repetir múltiples  veces los cálculos.
		Map<String, String> map = new HashMap<String, String>();
		// Each matched token with text on both sides of '/' is replaced by its quotient, e.g.
		// "1/4" becomes "0.25". Other tokens stay unchanged.
		Matcher matchBrachet = Patterns.patternNumber.matcher(rawFormula);
		while (matchBrachet.find()){
			String div = matchBrachet.group();
			//Se calcula la división una vez por cada div y se guarda en el mapa
			if (!map.containsKey(div)){
				int pos = div.indexOf('/');
				if (pos > -1 && pos < div.length() - 1){
					String sNumerador = div.substring(0, pos);
					String sDivisor = div.substring(pos+1);
					BigDecimal numerador = new BigDecimal(sNumerador);
					BigDecimal divisor = new BigDecimal(sDivisor);
					// DECIMAL128 allows quotients such as 1/3 that have no exact decimal form. A
					// zero divisor throws ArithmeticException.
					BigDecimal value = numerador.divide(divisor, MathContext.DECIMAL128);
					// NF_FLOAT has no grouping and keeps every decimal of the double, so 1/3 gives
					// "0.3333333333333333" and 5000/2 gives "2500".
					map.put(div, NF_FLOAT.format(value.doubleValue()));
				}
			}
		}		
		
		//Ahora sustituimos cada div por su valor.
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();){
			String key = it.next();
			String value =  map.get(key);
			// The key is used as a regex, so dots are escaped to match literally; it only matches
			// a whole token, so "1/4" leaves "11/4" alone.
			key = key.replace(".", "\\.");
			expandedFormula = expandedFormula.replaceAll("(?<![0-9.])" + key + "(?![0-9.])", value);
		}
		
		return expandedFormula;
	}

	/**
	 * Formula con las variables normalizadas con hashCode.<br>
	 * <br> <i>eqXXX (a1) eqYYYY (a2) eqZZZZ (a3)</i> <br>
	 * donde eqXXX es el hashCode de la celda y ai su coeficiente.  
	 * @param result formula normalizada.
	 * @param ci la primera celda del grupo.
	 * @param formula expresión con las formas tal y como se almacena en SIPTOAL.
	 * @return el número total de medidas/variables incluidas en la formula original. 
	 */
	private int normalize(StringBuilder result, CellInfo ci,  String formula){
		int measuresCount = 0;
		// The first term is always the cell itself, with coefficient 1.
		result.append(Util.bigHashCode(ci.getSignature()));
		result.append(" (1) ");
		++measuresCount;
		
		int size = formula.length();
		StringBuilder coef = new StringBuilder();
		StringBuilder measure = new StringBuilder();
		
		boolean isCoef = true;//Sirve para identificar si estoy leyendo los coeficiente de la formulas o no.
		// A coefficient made only of signs gets a 1 appended, so "-[B]" becomes (-1).
		boolean hasNumbers = false;//True si el coeficiente tiene numero.
		for (int i = 0; i < size; i++){
			char c = formula.charAt(i);
			
			switch(c){
			case '[':
				//Empieza el nombre de la medida. 
				isCoef = false; 
				//Re-inicio la cadena de la medida 
				measure = new StringBuilder();
				break;
			
			case ']':
				//Acaba el nombre de la medida y comienzan los coeficientes de la siguiente.
				++measuresCount;
				isCoef = true;
				break;
			}
			
			// ']' goes into measure, so measure holds "[name]", the same form that is replaced in
			// the signature below.
			if (isCoef && c != ']'){
				coef.append(c);
				if (hasNumbers == false && Character.isDigit(c) == true){
					hasNumbers = true;
				}
			}else{
				measure.append(c);
			}
			
			if (c == ']') {
				String mSignature = ci.getSignature();
				//La firma de la celda contiene su medida; se sustituye por la medida de la formula.
				mSignature =  mSignature.replace("[" + ci.medida + "]", measure.toString());
				result.append(Util.bigHashCode(mSignature).toString());
				result.append(" (");
				if (!hasNumbers) {
					//Coeficiente uno.
					coef.append('1');
				}
				result.append(coef.toString());
				result.append(") ");
				hasNumbers = false;
				coef = new StringBuilder();
			}
		}
		
		return measuresCount;
	}
	
	
	/**
	 * Número de celdas distintas incluidas en todas las ecuaciones del grupo.
	 * @return número de celdas distintas incluidas en todas las ecuaciones del grupo.
	 */
	public int getCellsCount(){
		return allCells.size();
	}
	
	/**
	 * True si existe la ecuación de indice index.
	 * @param index
	 * @return
	 */
	public boolean containsEquation(int index){
		return equations.containsKey(index);
	}
	
	/**
	 * True si una celda es parte de las ecuaciones del grupo.
	 * @param ci
	 * @return
	 */
	public boolean contains(CellInfo ci){
		if (this.allCells != null) return this.allCells.contains(ci);
		return false;
	}

	/**
	 * True si una nueva relación de ecuaciones puede ser incluida en el grupo.
	 * <p> No puede estar ya incluida la ecuación indice ni la misma
	 * lista de ecuaciones.
	 * @param index indice de la ecuación añadida.
	 * @param list ecuaciones relacionadas con el índice index, agrupación.
	 * @return
	 */
	public boolean canAdd(Integer index, List<CellInfo> list){
		// containsValue compares lists element by element across all equations.
		return (equations.containsKey(index) == false && equations.containsValue(list) == false);
	}
	
	/**
	 * Intenta introducir una ecuación al grupo.
	 *  
	 * @param index indice de la ecuación.
	 * @param list agrupamiento.
	 * @return  True si se ha añadido.
	 */
	public boolean add(Integer index, List<CellInfo> list){
		if (canAdd(index, list)){
			equations.put(index, list);
			// allCells is a set, so a cell shared by several equations is counted once.
			allCells.addAll(list);
			return true;
		}
		return false;
	}
	
}
