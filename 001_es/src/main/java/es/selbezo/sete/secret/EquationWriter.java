/*
 * Builds linear equations of the form "total = sum of parts" over the cells of one scheme and cube
 * read from a database table, and hands them to JcspWriter to write an .ecu file. write() reads
 * the cells and then handles one measure at a time. For each measure it first creates missing
 * intermediate ancestor cells through MDX queries and inserts them into the table, then attaches
 * each cell to the total found by replacing its saturable members with their parents.
 * writeEquations checks every equation and logs failing ones to a ".ecu.error" file; when minorado
 * is set it also pulls hidden cells from the cube and marks small ones primary. allCspCells,
 * allCellsCurrentMeasure and equations are shared state that these steps mutate in order, and
 * close() discards them.
 */
package es.selbezo.sete.secret;

import com.teldemex.jpivot.mondrian.MondrianModel;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.model.Result;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 
 * @brief Realiza escritura de ecuaciones 
 *
 */
class EquationWriter extends JDBCCellWriter {
	
	/**
	 * Matches the "][" boundary between member names in a signature; printEquationError uses it to
	 * put a tab between members.
	 */
	private final static Pattern pattern = Pattern.compile("\\]\\[");
	private static final String TAB="\t";
	/**
	 * Shared formatter for the error message in writeEquations: no grouping, unlimited integer
	 * digits and at least 20 decimals, so 0.5 prints as 0.50000000000000000000.
	 */
	private final static NumberFormat NF = NumberFormat.getInstance();

	static {
		NF.setGroupingUsed(false);
		NF.setMaximumIntegerDigits(Integer.MAX_VALUE);
		NF.setMinimumFractionDigits(20);
	}

	protected String estad;
	protected String scheme;
	protected String cube;
	//si es true, el valor cero se considera secreto
	boolean ceroEsSecreto;
	
	/**
	 * Measures the database read is restricted to; null reads every measure (see createSQL).
	 */
	protected Set<String> medidas;
	protected String cspName;

	/**
	 * When true, writeEquations tries to balance non-zero equations by adding hidden cube cells
	 * and inserts those cells into the table. Defaults to false.
	 */
	private boolean minorado;
	/**
	 * Passed unchanged to the JcspWriter that writes the equation file.
	 */
	private boolean evitarTotales;
	/**
	 * 
	 * @brief Cada fila representa una ecuación.
	 *	Las celdas Contenidas en la misma fila son las que intervienen en dicha ecuación
	 */
	private List<List<CellInfo>> equations = new ArrayList<List<CellInfo>>();
	/**
	 * Error log for the current run; created in write and closed both there and in close.
	 */
	private OutWriter fWriterErr;

	/**
	 * Measure being processed by the loop in write. allCellsCurrentMeasure holds its cells,
	 * including ancestors added by populateAncestors, and getCellInfo(String) searches only that
	 * list.
	 */
	protected String measure;
	protected List<CellInfo> allCellsCurrentMeasure;
	/**
	 * Every cell of the scheme and cube; it grows with created ancestors and hidden cells, so
	 * later cube queries do not return them again as new.
	 */
	protected List<CellInfo> allCspCells;
	/**
	 * Largest cell value seen in write, truncated to int.
	 */
	int maxVal=0;
	
	/**
	 * Sets the cell table key (estad), the cube coordinates, the measure filter and the suffix
	 * used in output file names.
	 */
	EquationWriter(OlapModel olapModel, String estad, String scheme,
			String cube, int limit, String cspName, Set<String> medidas) {
		this(olapModel, limit);
		this.cspName = cspName;
		this.medidas = medidas;
		this.estad = estad;
		this.scheme = scheme;
		this.cube = cube;
	}
	
	EquationWriter(OlapModel olapModel, String estad, String scheme,
			String cube, int limit, boolean ceroEsSecreto, String cspName, Set<String> medidas) {
		this(olapModel,estad,scheme,cube,limit,cspName,medidas);
		this.ceroEsSecreto = ceroEsSecreto;
	}
	
	/**
	 * Passes only the model and limit to JDBCCellWriter; the other fields stay null until a public
	 * constructor sets them.
	 */
	protected EquationWriter(OlapModel olapModel, int limit){
		super(null,olapModel,null,null,limit,null,null);
	}
	/**
	 * Retorna true si las ecuaciones tiene que minorarse
	 * @return the minorado
	 */
	public boolean isMinorado() {
	    return minorado;
	}

	/**
	 * Si es true las ecuaciones se minoran
	 * @param minorado the minorado to set
	 */
	public void setMinorado(boolean minorado) {
	    this.minorado = minorado;
	}

	/**
	 * Construye la consulta de las celdas del esquema y cubo indicados.
	 * Si medidas es null no se filtra por medida.
	 */
	protected String createSQL(String estad, String scheme, String cube, Set<String> medidas){
		// Selects every column in COL_NAMES order, filtered on scheme (column 6) and cube (column
		// 7) and ordered by measure (column 2). With two measures a and b the filter is "( col2
		// ='a' OR col2 ='b' )", in the set's iteration order. Every value passes through quote
		// first.
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<COL_NAMES.length;i++) {
			if(i==0){
				sb.append("SELECT distinct(");
				sb.append(COL_NAMES[0]);
				sb.append(") ");
			}else{
				sb.append(COL_NAMES[i]);
			}
			if(i<COL_NAMES.length-1){
				sb.append(",");
			}
			sb.append(" ");
		}
		sb.append(" FROM ");		
		String tableCells = Util.getAllCellsTableName(estad);
		sb.append(tableCells);
		sb.append(" where ");
		sb.append(COL_NAMES[6]);
		sb.append(" ='"+quote(scheme)+"'");
		sb.append(" AND ");
		sb.append(COL_NAMES[7]);
		sb.append(" ='"+quote(cube)+"'");
		if(medidas!=null){
			sb.append(" AND ");
			if(medidas.size()==1){
				sb.append(COL_NAMES[2]);
				sb.append(" ='"+quote(medidas.iterator().next())+"'");
			}else{
				sb.append(" ( ");
				String [] aMedias = medidas.toArray(new String[medidas.size()]);
				for(int i =0;i<aMedias.length;i++){
					sb.append(COL_NAMES[2]);
					sb.append(" ='"+quote(aMedias[i])+"'");
					if(i<aMedias.length-1){
						sb.append(" OR ");
					}
				}
				sb.append(" ) ");
			}
		}
		sb.append(" ORDER BY "+COL_NAMES[2]+" ");
		return sb.toString();	
	}

	// duplica las comillas simples para usar el valor dentro de un literal SQL
	private static String quote(String s) {
		// Example: it's becomes it''s; null is returned as null.
		return s == null ? null : s.replace("'", "''");
	}
	
	
	/**
	 * Returns null at once when the query finds no cells. Otherwise measures are processed in
	 * order of first appearance. Each cell of a measure is expanded into its candidate totals
	 * twice: first to create missing ancestor cells, then, with those ancestors in place, to
	 * attach the cell to its total's equation. After all measures, primary flags are copied onto
	 * equation cells and the whole equation list goes to one JcspWriter. Always returns null.
	 */
	@Override
	public String write() throws Exception {

		allCspCells = readCellInfos(estad, scheme, cube, medidas);
		long nRows = allCspCells.size();
		if (nRows == 0) {
			return null;
		}

		// maxVal starts at 0, so when every value is zero or negative it stays 0.
		for(CellInfo ci : allCspCells) {
			if( maxVal < ci.valor ) {
				maxVal = (int) ci.valor;
			}
		}
		
		// Path is the equations file name plus ".error"; nothing is created on disk until the
		// first write to it.
		fWriterErr = new OutWriter(getEquationsOut(estad, cspName, true));		
		
		Map<String, List<String>> map = null;
		List<String> distinctMeasures = new ArrayList<String>();
		// A list with contains keeps the measures in the order they first appear in the result,
		// which createSQL sorts by measure.
		for(CellInfo ci : allCspCells) {
			if(! distinctMeasures.contains(ci.medida)) {
				distinctMeasures.add(ci.medida);
			}
		}
			
		for(String m : distinctMeasures) {

			this.measure = m;
			//load info for current measure (this.measure) on this.allCellsCurrentMeasure
			allCellsCurrentMeasure = new ArrayList<CellInfo>();
			for(CellInfo ci : allCspCells) {
				if(m.equals(ci.medida)) {
					allCellsCurrentMeasure.add(ci);
				}
			}
			// counter keeps running across both phases so the progress display does not restart.
			int counter = 1;
			
			System.out.println("\nConstruyendo ecuaciones para las distintas medidas.");
			// Se generan los ancestros de las celdas que no tienen padre.
			for(int i=0;i<allCellsCurrentMeasure.size();i++){
				CellInfo cellInfo = allCellsCurrentMeasure.get(i);
				map = getMapCandidatosTotales(cellInfo);
				
				Iterator<String> it = map.keySet().iterator();
				if(it.hasNext()) Util.visualizaTrabajo(counter++);
				
				while (it.hasNext()) {
					String candidato = it.next();
					List<String> members = map.get(candidato);
					populateAncestors(candidato, members, cellInfo);
				}
			}
			
			// Se generan las ecuaciones
			for(int i=0;i<allCellsCurrentMeasure.size();i++){
				CellInfo cellInfo = allCellsCurrentMeasure.get(i);
				map = getMapCandidatosTotales(cellInfo);
				
				Iterator<String> it = map.keySet().iterator();
				if(it.hasNext()) Util.visualizaTrabajo(counter++);
				
				while (it.hasNext()) {
					String candidato = it.next();
					List<String> members = map.get(candidato);
					updateEquations(candidato, members, cellInfo);
				}
			}		
			
			writeEquations(maxVal, fWriterErr);
		}
		fWriterErr.closeWriter();
		
		// Copies primary flags from allCspCells onto equal cells inside the equations before the
		// file is written.
		updatePrimaryCellsOnEquations();
		
		boolean splitEquations = false;
		/**
		 * En caso de NO haber ecuaciones disjuntas generamos un solo archivo
		 */
		if(!splitEquations){
			// All equations go into one Group with id 1, indexed from 0 in list order.
			Group gr = new Group(1);
			int index = 0;
			for (List<CellInfo> list : equations) {
				gr.add(index++,list);
			}
			// The output keeps the equations file name and folder, e.g. E__S__C__x.ecu.
			File fOld = getEquationsOut(estad, cspName, false);
			File folder = fOld.getParentFile();
			new JcspWriter(olapModel, gr, new File(folder,fOld.getName()), limit, evitarTotales).write();	
		}
		else{
		//Si hay ecuaciones disjuntas generamos un archivo iterandolo de 1 en 1
			List<Group> grupos = SplitDiscovered.split(equations);
			for (Group gr : grupos) {
				File fOld = getEquationsOut(estad, cspName, false);
				File folder = fOld.getParentFile();
				String name = fOld.getName();
				name = name.substring(0,name.length()-".ecu".length());
				name = name+"_A"+gr.getId()+".ecu";
				new JcspWriter(olapModel, gr, new File(folder,name), limit, evitarTotales).write();	
			}	
		}
		return null;
	}

	/**
	 * The name is getBaseNameOut plus ".ecu", with ".error" appended for the log. For example,
	 * estad E, scheme S, cube C and suffix x give E__S__C__x.ecu and E__S__C__x.ecu.error inside
	 * SecretConst.FOLDER_EQUATIONS, which is created if absent.
	 */
	File getEquationsOut(String impuesto, String csSufix, boolean error) {
		String name = getBaseNameOut(impuesto,csSufix)+".ecu";
		if(error){
			name =name+".error";
		}
		
		File folderEcuation = new File(SecretConst.FOLDER_EQUATIONS);
		
		if(!folderEcuation.exists()){
			folderEcuation.mkdirs();
		}
		return new File(folderEcuation,name);
	}

	/**
	 * Each part is followed by "__", and a null scheme or cube leaves its slot empty; a null estad
	 * becomes "error_", so the name begins "error___".
	 */
	private String getBaseNameOut(String impuesto) {
		String name = impuesto;
		if (name == null) {
			name = "error_";
		}
		name = name + "__";
		if (scheme != null) {
			name = name + scheme;
		}
		name = name + "__";
		if (cube != null) {
			name = name + cube;
		}
		name = name + "__";
		return name;
	}

	private String getBaseNameOut(String impuesto, String csSufix) {
		return getBaseNameOut(impuesto) + csSufix;
	}

	/**
	 * For each non-empty subset of the cell's saturable positions, builds the signature obtained
	 * by replacing the members at those positions with their parents, and maps it to the list of
	 * parents used. With saturables [0,2] and members A,B,C the bitmask j runs 1..3: 1 gives
	 * pA+B+C, 2 gives A+B+pC, and 3 gives pA+B+pC. Signatures are plain concatenations of members,
	 * the form compared in getCellInfo(String). An empty map means the cell has no saturable
	 * members.
	 */
	private Map<String, List<String>> getMapCandidatosTotales(CellInfo cellInfo) {
		Map<String, List<String>> result = new HashMap<>();
		List<Integer> saturables = cellInfo.getSaturables(olapModel);
		int nSaturable = saturables.size();
		if (nSaturable > 0) {
			int nPow = (int) Math.pow(2, nSaturable);
			for (int j = 1; j < nPow; j++) {
				StringBuilder sb = new StringBuilder();
				int lastPosMember = 0;
				List<String> members = new ArrayList<>();
				for (int k = 0; k < nSaturable; k++) {
					// Bit k of j selects saturables.get(k); the members between the last chosen
					// position and this one are copied unchanged.
					if (((int) Math.pow(2, k) & j) != 0) {
						int posMember = saturables.get(k);
						for (int z = lastPosMember; z < posMember; z++) {
							String previous = cellInfo.getMember(z);
							sb.append(scape(previous));
						}
						String member = cellInfo.getMember(posMember);
						String parent = super.getParentUniqueName(member);
						// A saturable member must have a parent; a missing one stops the whole
						// write.
						if (parent == null) {
							throw new RuntimeException("getParentUniqueName return null for: " + member);
						}
						members.add(parent);
						sb.append(scape(parent));
						lastPosMember = posMember + 1;
					}
				}
				int size = cellInfo.getMembersCount();
				// Copies the members after the last replaced position.
				for (int z = lastPosMember; z < size; z++) {
					String postMember = cellInfo.getMember(z);
					sb.append(scape(postMember));
				}
				result.put(sb.toString(), members);
			}
		}
		return result;
	}

	/**
	 * Prints one line per equation with the bigHashCode of each cell, the total first.
	 */
	void printEcuations() {
		Iterator<List<CellInfo>> it = equations.iterator();
		System.out.println("Hay " + equations.size() + " ecuaciones.");
		while (it.hasNext()) {
			System.out.println();
			List<CellInfo> equation = it.next();
			for (CellInfo ci : equation) {
				System.out.print("\t" + ci.bigHashCode());
			}
		}
		System.out.println();
	}
	
	/**
	 * Prints, for each cell, only the member names that start with one of the given dimension
	 * variables, followed by autoCreate, value and bigHashCode.
	 */
	void printEcuation(List<CellInfo> equation, List<String> dimEquationVariables){
		System.out.println();
		for (CellInfo ci : equation) {
			String[] names = Patterns.patternSeparator.split(ci.signature, 0);
			for(int i=0;i<names.length;i++) {
				String name = CellInfo.getEnclosedName(names[i]);
				for(String var : dimEquationVariables){
					if(name.startsWith(var)){	
						System.out.print(name+"\t");
					}
				}			
			}
			System.out.println(ci.autoCreate+"\t"+ci.valor+"\t"+ci.bigHashCode());
		}
		System.out.println();
	}

	/**
	 * Writes and checks each equation in turn. With minorado set, an unbalanced equation is
	 * extended with hidden cube cells that are not yet among the known cells, some of them are
	 * marked primary, and the equation is checked again. Every hidden cell collected is inserted
	 * at the end with autoCreate 1.
	 */
	private void writeEquations(int maxVal, OutWriter writerErr) throws Exception {
		Iterator<List<CellInfo>> it = equations.iterator();
		int counter = 1;	
		Set<CellInfo> allCellsPendientes = new HashSet<CellInfo>();
		String msg = "\nEscribiendo ecuaciones";
		if (minorado) {
			msg = msg + " y minorados (si procede).";
		}
		System.out.println(msg);
		while (it.hasNext()) {
			Util.visualizaTrabajo(counter++);
			double totalVal = 0;
			List<CellInfo> equation = it.next();
			try {
				// The returned total is tested below with Util.isCero; an exception logs the
				// equation and skips it.
				totalVal = Util.writerEquation(null, equation);
			} catch (Exception e) {
				printEquationError(totalVal, equation, e.getLocalizedMessage());
				// si se ha producido un error se pasa a la siguiente ecuacion
				continue;
			}
			// Only equations whose total is non-zero are extended, and only when minorado is set.
			if (!Util.isCero(totalVal) && minorado) {
				printEquationError(totalVal, equation, "Creando ecuaci\u00c3\u00b3n minorada");
				// The dimension variables are the parents of the members where some term differs
				// from the total; if no member differs, nothing can be added.
				List<String> dimEquationVariables = getDimEquationVariables(equation);
				if (!dimEquationVariables.isEmpty()) {
					// The first term, not the total, supplies the slicer members of the
					// hidden-cell query.
					CellInfo cRef = equation.get(1);
					List<CellInfo> hiddenCells = getEquationHiddenCellList(dimEquationVariables, cRef);
					// Several hidden cells are marked primary together only when their sum is
					// below limit. With limit 10, values 3 and 4 (sum 7) are marked, but values 6
					// and 5 (sum 11) are not.
					if (hiddenCells.size() > 1) {
						double total = 0;
						for (CellInfo ci : hiddenCells) {
							total = total + ci.getValor();
						}
						if ((total < limit)) {
							// se marcan como primarios
							for (CellInfo ci : hiddenCells) {
								//si valor==0 no se marcan como primarios
								if(ci.valor > 0) {
									ci.primario = 1;
								}
							}
						}
					} else if (hiddenCells.size() == 1) {
						// una sola celda oculta con valor hasta el limite se marca como primaria
						CellInfo ci = hiddenCells.get(0);
						//si valor==0 no se marcan como primarios
						if (ci.valor > 0 && ci.valor <= limit) {
							// Here limit itself qualifies (valor <= limit), whereas the
							// several-cell case needs a sum strictly below limit.
							ci.primario = 1;
						}
					}
					// A set keeps a cell reached from several equations to a single entry. When a
					// repeated cell is primary, removing it and adding it again replaces the
					// stored element with this instance, so the set keeps the one that carries the
					// primary flag.
					for (CellInfo ch : hiddenCells) {
						if (!allCellsPendientes.contains(ch)) {
							allCellsPendientes.add(ch);
						} else {
							if (ch.primario == 1) {
								if (allCellsPendientes.remove(ch)) {
									allCellsPendientes.add(ch);
								}
							}
						}
					}

					// The hidden cells become extra terms and the total is recomputed; a failure
					// here moves on without writing to the error log.
					equation.addAll(hiddenCells);
					try {
						totalVal = Util.writerEquation(null, equation);
					} catch (Exception e) {
						// si se ha producido un error se pasa a la siguiente ecuacion
						continue;
					}
				}
			}

			// An equation that is still non-zero is logged, with a message saying whether
			// extension was attempted.
			if (!Util.isCero(totalVal)) {
				if (minorado) {
					msg = "Despues de a\u00c3\u00b1adir celdas el Total sigue siendo erroneo (totalVal='" + NF.format(totalVal) + "') \n";
				} else {
					msg = "Total erroneo \n";
				}
				printEquationError(totalVal, equation, msg);
			}
		}
		// Hidden cells join allCspCells so that later hidden-cell queries in this run leave them
		// out.
		if (minorado) {
			allCspCells.addAll(allCellsPendientes);
			writerToDDBB(allCellsPendientes, 1);				
		} 
	}

	/**
	 * Marca como primarias (primario==1) las celdas de las ecuaciones
	 * cuya celda equivalente en allCspCells es primaria.
	 */
	private void updatePrimaryCellsOnEquations() {
		// Matching uses indexOf, so it relies on CellInfo equality; flags are only raised, never
		// cleared.
		Iterator<List<CellInfo>> it = equations.iterator();
		while (it.hasNext()) {
			List<CellInfo> equation = it.next();
			for (CellInfo ci : equation) {
				int index = allCspCells.indexOf(ci);
				if (index > -1) {
					CellInfo ci0 = allCspCells.get(index);
					if (ci0.primario == 1 && ci.primario!=1) {
						ci.primario = 1;
					}
				}
			}
		}
	}

	/**
	 * Builds one INSERT per cell into the estad cell table, filling columns 0 to 10 in COL_NAMES
	 * order with scheme and cube taken from this writer, and sends them together through
	 * writeBatch. autoCreate is 1 for hidden cells from writeEquations and 2 for ancestors from
	 * populateAncestors.
	 */
	private void writerToDDBB(Set<CellInfo> listCells, int autoCreate) throws Exception {
		List<String> batchs = new ArrayList<String>();

		for(CellInfo ci:listCells){
			AbtractWriter.Column[] columns = new AbtractWriter.Column[COL_NAMES.length];

			columns[0] = new AbtractWriter.Column(COL_NAMES[0],AbtractWriter.Column.Type.CHAR,ci.bigHashCode().toString());
			columns[1] = new AbtractWriter.Column(COL_NAMES[1],AbtractWriter.Column.Type.VARCHAR,Util.escape(ci.getSignature()));
			columns[2] = new AbtractWriter.Column(COL_NAMES[2],AbtractWriter.Column.Type.VARCHAR,Util.escape(ci.medida));
			columns[3] = new AbtractWriter.Column(COL_NAMES[3],AbtractWriter.Column.Type.NUMERIC,Double.valueOf(ci.getValor()));
			columns[4] = new AbtractWriter.Column(COL_NAMES[4],AbtractWriter.Column.Type.NUMERIC,Integer.valueOf(ci.primario));
			columns[5] = new AbtractWriter.Column(COL_NAMES[5],AbtractWriter.Column.Type.VARCHAR,ci.totales);
			columns[6] = new AbtractWriter.Column(COL_NAMES[6],AbtractWriter.Column.Type.VARCHAR,Util.escape(scheme));
			columns[7] = new AbtractWriter.Column(COL_NAMES[7],AbtractWriter.Column.Type.VARCHAR,Util.escape(cube));
			columns[8] = new AbtractWriter.Column(COL_NAMES[8],AbtractWriter.Column.Type.VARCHAR,Util.escape(ci.formula));
			columns[9] = new AbtractWriter.Column(COL_NAMES[9],AbtractWriter.Column.Type.VARCHAR,Util.escape(ci.measuresInFormula));
			columns[10] = new AbtractWriter.Column(COL_NAMES[10],AbtractWriter.Column.Type.NUMERIC,Integer.valueOf(autoCreate));

			batchs.add(createInsertStatement(Util.getAllCellsTableName(estad), columns));
		}
		LOGGER.info("Escribiendo batchs, tamanio: " + batchs.size());
		writeBatch(batchs);		
	}

	/**
	 * Queries the cube for the children of every dimension variable, crossjoined when there are
	 * several, sliced on the reference cell's other members. Returns the resulting cells that are
	 * not already in allCspCells. Query errors are printed and give an empty or partial list.
	 */
	private List<CellInfo> getEquationHiddenCellList(List<String> dimEquationVariables, CellInfo cell) {
		List<CellInfo> cellInfosHidden = new ArrayList<CellInfo>();
		String mdxQuery = "SELECT {";
		String tmp = "";
		int size = dimEquationVariables.size();

		if (size == 1) {
			mdxQuery = mdxQuery + dimEquationVariables.get(0) + ".Children ";
		} else {
			// With variables A, B and C the loop yields
			// Crossjoin(Crossjoin(A.Children,B.Children),C.Children); the first pass uses two
			// variables and advances i itself.
			for (int i = 0; i < size; i++) {
				if (i == 0) {
					tmp = "Crossjoin(" + dimEquationVariables.get(0) + ".Children," + dimEquationVariables.get(1) + ".Children)";
					i++;
				} else {
					tmp = " Crossjoin(" + tmp + "," + dimEquationVariables.get(i) + ".Children) ";
				}
			}
			mdxQuery = mdxQuery + tmp;
		}

		mdxQuery = mdxQuery + " } ON COLUMNS FROM [" + cube + "] WHERE (";

		// Members whose parent is one of the variables are left out, since the crossjoin already
		// ranges over that position; the trailing comma is removed below.
		for (String member : cell.members) {
			if (!dimEquationVariables.contains(cell.getParentMember(member))) {
				mdxQuery = mdxQuery + member + ",";
			}
		}
		if(mdxQuery.endsWith(",")) {
			mdxQuery = mdxQuery.substring(0, mdxQuery.length()-1);
		}
		mdxQuery = mdxQuery + ")";

		try {
			Result olapResult = Util.runQuery((MondrianModel) olapModel, mdxQuery);
			List<CellInfo> cellInfos = getCellInfoList(olapResult);
			for(CellInfo ci : cellInfos) {
				if (!allCspCells.contains(ci)) {
					cellInfosHidden.add(ci);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cellInfosHidden;

	}

	/**
	 * Turns each non-null numeric cell of an MDX result into a CellInfo through SignatureProvider,
	 * skipping cells without SecretInfo and cells equal to one already collected. peso is 1 for
	 * positive values and 0 otherwise; primario starts at 0.
	 */
	private List<CellInfo> getCellInfoList(Result result) {
		List<CellInfo> cellInfos = new ArrayList<CellInfo>();

		SignatureProvider sp = new SignatureProvider(olapModel);
		CellInfo ci;
		if(result != null){
			Iterator<?> it = result.getCells().iterator();
			while(it.hasNext()) {
				Cell cell = (Cell) it.next();
				if(!cell.isNull() && cell.getValue() != null && (cell.getValue() instanceof Number)){
					SecretInfo sInfo = sp.getSecretInfo(scheme, cube, cell,Collections.<String>emptySet());
					if(sInfo != null){
						ci = new CellInfo();
						ci.bigHashCode = Util.bigHashCode(sInfo.getSignature());
						ci.signature = sInfo.getSignature();
						ci.medida = sInfo.getMeasure();		
						ci.valor = 0;
						ci.primario = 0;
						if(cell.getValue()!=null && cell.getValue() instanceof Number){
							Number n = (Number) cell.getValue();
							ci.valor = n.doubleValue();
							if(ci.valor>0) {
								ci.peso=1;
							}else {
								ci.peso=0;
							}
						}
						ci.scheme = scheme;
						ci.cube =sInfo.getCube();
						ci.formula =	sInfo.getFormula();
						ci.measuresInFormula = sInfo.getMeasuresAsString();
						if(!cellInfos.contains(ci)){
							cellInfos.add(ci);
						}
					}
				}
			}
		}

		return cellInfos;
	}

	/**
	 * Compares every term with the total at index 0, position by position, and collects without
	 * duplicates the getParentMember value at each position where they differ. Expects a non-empty
	 * equation.
	 */
	private List<String> getDimEquationVariables (List<CellInfo> equation) {
		List<String> dims = new ArrayList<String>();
		int size = equation.size();
		CellInfo cRef = equation.get(0);
		int nDim = cRef.getMembersCount();
		for (int i = 1; i < size; i++) {
			CellInfo ci = equation.get(i);
			for(int j=0;j<nDim;j++) {
				if(! ci.getMember(j).equals(cRef.getMember(j))){
					if(! dims.contains(ci.getParentMember(j))) {
						dims.add(ci.getParentMember(j));
					}
				}	
			}
		}
		return dims;
	}

	/**
	 * Writes the message (or a default one), then the total, then each cell as [bigHashCode->
	 * valor=v] with coefficient (-1) for the total and (1) for the terms. Finally each signature
	 * goes on its own line with its members separated by tabs.
	 */
	private void printEquationError(double totalVal, List<CellInfo> equation, String message) throws IOException {
		if (message != null) {
			fWriterErr.write("\n" + message);
		} else {
			fWriterErr.write("\nEcuacion erronea  error:");
		}
		fWriterErr.write(totalVal + " :");
		CellInfo first = null;
		StringBuilder sbErr = new StringBuilder();
		for (CellInfo ci : equation) {
			sbErr.append('[');
			sbErr.append(ci.bigHashCode());
			sbErr.append("->");
			sbErr.append(" valor=");
			sbErr.append(ci.valor);
			sbErr.append(']');

			if (first == null) {
				sbErr.append(" (-1) ");
				first = ci;
			} else {
				sbErr.append(" (1) ");
			}
		}
		
		fWriterErr.write(sbErr.toString());
		sbErr = new StringBuilder();
		for (CellInfo ci : equation) {
			sbErr.append("\n\t");
			String sigNature = pattern.matcher(ci.getSignature()).replaceAll("]\t[");
			sbErr.append(sigNature);
		}
		sbErr.append("\n FIN ECUACION \n");
		fWriterErr.write(sbErr);

	}

	/**
	 * Acts only when the candidate total is missing from the current measure. For each saturable
	 * position it walks up the parent chain of that member, collecting signatures that have no
	 * cell, until it reaches a signature with exactly one existing cell. The collected
	 * intermediates are fetched from the cube only when such an existing ancestor was reached; new
	 * ones join both cell lists and are inserted with autoCreate 2. Returns the number added, and
	 * a database failure aborts with a RuntimeException.
	 */
	private int populateAncestors(String candidato, List<String> members, CellInfo cellInfo) {
		List<CellInfo> totalCellInfo = getCellInfo(candidato);

		if (totalCellInfo.size() == 0) {
			List<Integer> saturables = cellInfo.getSaturables(olapModel);
			int nSaturable = saturables.size();
			if (nSaturable > 0) {
				Set<CellInfo> ancestros = new HashSet<>();
				for (int k = 0; k < nSaturable; k++) {
					int posMember = saturables.get(k);
					String postSignature = "";
					String prevSignature = "";
					for (int z = 0; z < posMember; z++) {
						prevSignature = prevSignature + cellInfo.getMember(z);
					}
					int size = cellInfo.getMembersCount();
					for (int z = (posMember + 1); z < size; z++) {
						postSignature = postSignature + cellInfo.getMember(z);
					}
					String member = cellInfo.getMember(posMember);
					String parent = super.getParentUniqueName(member);
					boolean existeAncestro = false;
					List<String> ancestrosTmp = new ArrayList<String>();
					// Example: member m has parents p1 then p2, and only the cell at p2 exists.
					// p1's signature is collected, the loop stops at p2, and p1 is queried. If no
					// level exists, the chain ends at null and nothing is fetched.
					while (parent != null) {
						String parentSignature = prevSignature + parent + postSignature;
						List<CellInfo> parentCellInfo = getCellInfo(parentSignature);
						if (parentCellInfo.size() == 1) {
							parent = null;
							existeAncestro = true;
						} else {
							ancestrosTmp.add(parentSignature);
							parent = super.getParentUniqueName(parent);
						}
					}
					if (existeAncestro) {
						List<CellInfo> ancestorCellInfos = getAncestorCellList(ancestrosTmp);
						if (ancestorCellInfos.size() > 0) {
							ancestros.addAll(ancestorCellInfos);								
						}
					}
				}

				int ancestros_size = ancestros.size();
				if (ancestros_size > 0) {
					try {
						allCspCells.addAll(ancestros);
						allCellsCurrentMeasure.addAll(ancestros);
						writerToDDBB(ancestros, 2);
					} catch (Exception e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}
					return ancestros_size;
				}
			}
		}
		return 0;
	}

	/**
	 * Two matching total cells are an error; with one, the cell is attached to that total's
	 * equation; with none, nothing happens. Always returns 0.
	 */
	private int updateEquations(String candidato, List<String> members, CellInfo cellInfo) {
		List<CellInfo> totalCellInfo = getCellInfo(candidato);
		if (totalCellInfo.size() > 1) {
			throw new RuntimeException((new StringBuilder())
					.append(" Para la celda id=: ")
					.append(cellInfo.bigHashCode())
					.append(" se encontraron '")
					.append(totalCellInfo.size())
					.append("' celdas con total.")
					.append(" Solo se esperaba una.")
					.toString());
		}
		if (totalCellInfo.size() == 1) {
			updateEquations(totalCellInfo.get(0), cellInfo, members);
			return 0;
		}
		
		return 0;
	}

	/**
	 * Looks at the equations headed by this total. If the cell is already a term of one of them,
	 * nothing changes. Otherwise it joins the first equation whose first term is a sibling per
	 * isHermano, and failing that a new equation [total, cell] is started. One total can therefore
	 * head several equations, one per sibling group.
	 */
	private void updateEquations(CellInfo totalCellInfo, CellInfo cellInfo, List<String> saturados) {
		Iterator<List<CellInfo>> itEquations = equations.iterator();
		Set<List<CellInfo>> ecuacionesInvolucradas = new HashSet<>();
		while (itEquations.hasNext()) {
			List<CellInfo> equation = itEquations.next();
			if (totalCellInfo.bigHashCode().equals(equation.get(0).bigHashCode())) {
				ecuacionesInvolucradas.add(equation);
			}
		}

		Iterator<List<CellInfo>> it = ecuacionesInvolucradas.iterator();
		while (it.hasNext()) {
			List<CellInfo> equation = it.next();
			int size = equation.size();
			for (int i = 1; i < size; i++) {
				if (equation.get(i).bigHashCode().equals(cellInfo.bigHashCode())) {
					return;
				}
			}
		}
		it = ecuacionesInvolucradas.iterator();
		while (it.hasNext()) {
			List<CellInfo> equation = it.next();
			if (isHermano(equation.get(1), cellInfo, saturados)) {
				equation.add(cellInfo);
				return;
			}
		}
		List<CellInfo> equation = new ArrayList<>();
		equation.add(totalCellInfo);
		equation.add(cellInfo);
		equations.add(equation);
	}

	/**
	 * Walks both member lists in step up to the shorter one. At every position where they differ,
	 * the parent of the reference member must be in saturados; identical member lists count as
	 * siblings.
	 */
	boolean isHermano(CellInfo totalCellInfo, CellInfo cellInfo, List<String> saturados) {
		Iterator<String> itTotal = totalCellInfo.getMembersIterator();
		Iterator<String> it = cellInfo.getMembersIterator();
		while (it.hasNext() && itTotal.hasNext()) {
			String mTotal = itTotal.next();
			String m = it.next();
			if (! mTotal.equals(m)) {
				String mTotalParent = super.getParentUniqueName(mTotal);
				if (!saturados.contains(mTotalParent)) {
					return false;
				}
			}
		}
		return true;
	}

	private String scape(String s) {
		return s;
	}

	/**
	 * Runs createSQL and converts each row with getCellInfo(ResultSet). The result set, statement
	 * and connection are closed in every case, and SQL errors are printed and rethrown.
	 */
	protected List<CellInfo> readCellInfos(String estad, String scheme, String cube, Set<String> medidas) throws SQLException  {
		String sql = createSQL(estad,scheme, cube, medidas);
		List<CellInfo> list = new ArrayList<>();
		Connection connection = getConnection();
		Statement stmt = null;
		ResultSet resultSet = null;
		try {
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			int counter = 1;
			System.out.println("Leyendo celdas de la base de datos.");
			while (resultSet.next()) {
				Util.visualizaTrabajo(counter++);
				CellInfo cellInfo = getCellInfo(resultSet);
				if (cellInfo != null) {
					list.add(cellInfo);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}finally{
			close(resultSet, stmt, connection);
		}
		return list;
	}

	/**
	 * Linear scan of allCellsCurrentMeasure that compares signatures exactly; null gives an empty
	 * list. Callers treat sizes 0, 1 and more differently.
	 */
	private List<CellInfo> getCellInfo(String signature) {
		List<CellInfo> totalCellInfo = new ArrayList<>();
		if (signature != null) {
			for (CellInfo ci : allCellsCurrentMeasure) {
				if (signature.equals(ci.getSignature())) {
					totalCellInfo.add(ci);
				}
			}
		}
		return totalCellInfo;
	}
	
	/**
	 * Reads the columns by position 1..COL_NAMES.length, which matches the column order createSQL
	 * selects. A null resultSet gives null.
	 */
	protected CellInfo getCellInfo(ResultSet resultSet) throws SQLException {
		CellInfo cellInfo = null;
		if (resultSet != null) {
			cellInfo = new CellInfo();
			for (int i = 1; i <= COL_NAMES.length; i++) {
				switch (i) {
				case 1:
					// Parsed through BigDecimal, so a fractional text form such as "123.0" becomes
					// 123; surrounding spaces are trimmed first.
					cellInfo.bigHashCode = new BigDecimal(resultSet.getString(i).trim()).toBigInteger();
					break;
				case 2:
					cellInfo.signature = resultSet.getString(i);
					break;
				case 3:
					cellInfo.medida = resultSet.getString(i);
					break;
				case 4:
					// The stored value also becomes peso, whereas getCellInfoList sets peso to 0
					// or 1.
					cellInfo.valor = resultSet.getDouble(i);
					cellInfo.peso = resultSet.getDouble(i);
					break;
				case 5:
					cellInfo.primario = resultSet.getInt(i);
					break;
				case 6:
					cellInfo.totales = resultSet.getString(i);
					break;
				case 7:
					cellInfo.scheme = resultSet.getString(i);
					break;
				case 8:
					cellInfo.cube = resultSet.getString(i);
					break;
				case 9:
					cellInfo.formula = resultSet.getString(i);
					break;						
				case 10:
					cellInfo.measuresInFormula = resultSet.getString(i);
					break;						
				case 11:
					cellInfo.setAutoCreate(resultSet.getInt(i));
				default:
					break;
				}
			}
		}

		return cellInfo;
	}

	/**
	 * Builds a set of tuples, one per signature, turning "][" into "],[" so [D1].[a][D2].[b]
	 * becomes ([D1].[a],[D2].[b]). Returns the resulting cells not yet in allCspCells. Unlike
	 * getEquationHiddenCellList, any query error becomes a RuntimeException.
	 */
	private List<CellInfo> getAncestorCellList(List<String> ancestorSignatures) {
		List<CellInfo> cellInfosAncestor = new ArrayList<CellInfo>();
		String mdxQuery = "SELECT {";
		boolean first=true;

		for(String signature : ancestorSignatures) {
			if(first){
				mdxQuery = mdxQuery + "(";
				first =false;
			}else{
				mdxQuery = mdxQuery + ",(";
			}
			mdxQuery = mdxQuery + signature.replace("][","],[") + ")";
		}
		mdxQuery = mdxQuery + "} ON COLUMNS FROM [" + cube + "]";

		try {
			Result olapResult = Util.runQuery((MondrianModel) olapModel, mdxQuery);
			List<CellInfo> cellInfos = getCellInfoList(olapResult);
			for(CellInfo ci : cellInfos) {
				if (!allCspCells.contains(ci)) {
					cellInfosAncestor.add(ci);
				}
			}
			return cellInfosAncestor;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drops the shared lists and closes the error log; write cannot run on this object afterwards.
	 */
	public void close() {
		allCspCells = null;
		medidas = null;
		equations=null;
		allCellsCurrentMeasure=null;
		if (fWriterErr != null) {
			fWriterErr.closeWriter();
		}
	}
	
	/**
	 * Opens its file lazily on the first write, so no file appears if nothing is logged.
	 * FileWriter opens without append, so reopening after closeWriter starts the file over.
	 */
	class OutWriter {
		private File fOut;
		private PrintWriter writer = null;

		OutWriter(File fOut) {
			this.fOut = fOut;
		}

		PrintWriter getWriter() throws IOException {
			if(writer==null){
				writer = new PrintWriter(new FileWriter(fOut));
			}
			return writer;
		}
		void closeWriter(){
			if(writer!=null){
				writer.close();
				writer=null;
			}
		}
		void write(String line) throws IOException {
			PrintWriter w = getWriter();
			if(w!=null && line != null){
				w.println(line);
			}
		}
		void write(StringBuilder sb) throws IOException {
			PrintWriter w = getWriter();
			if(w!=null && sb != null){
				w.print(sb.toString());
			}
		}
	}

	public void setEvitarTotales(boolean evitarTotales) {
		this.evitarTotales = evitarTotales;
	}

}
