/*
 * Writes the numeric cells of an OLAP query result into a table as INSERT statements, one row per
 * distinct signature hash. write first calls initializeVars, which binds the per-table set of
 * stored hashes and the pattern map to the HTTP session. The first time a table is seen in the
 * session, initializeVars also loads every hashCode from it. Each cell is then filtered, turned
 * into eleven Column values and an INSERT string. The strings are grouped into lists of
 * BATCH_SIZE, and writeBatch runs one list per transaction.
 */
package es.selbezo.sete.secret;

import com.teldemex.jpivot.mondrian.MondrianModel;
import com.teldemex.jpivot.mondrian.MondrianQueryAdapter;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.model.Result;
import com.teldemex.wcf.controller.RequestContext;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDBCCellWriter extends AbtractWriter {

	protected SignatureProvider sp;
	protected String tableName;
	protected int limit=SecretConst.DEFAULT_LIMIT;
	protected Set<String> measuresWithSecrets;
	protected Set<String> exclusion;
	protected Map<String, Pattern> mapKeysPatterns=new HashMap<String, Pattern>();
	/**
	 * Keyed by table name; each set holds the signature hashes already in that table or queued
	 * during this session, and repeated writes skip cells whose hash is here.
	 */
	protected Map<String, Set<BigInteger>> writesCels=new HashMap<String, Set<BigInteger>>();


	
	
	public JDBCCellWriter(RequestContext context,
			OlapModel olapModel, 
			String dataSourceName, 
			String tableName, 
			int limit, 
			Set<String> measuresWithSecret,
			Set<String> exclusion) {
		super(olapModel, dataSourceName, context);
		if(olapModel!=null)
			this.sp =  new SignatureProvider(olapModel);
		this.tableName = tableName;
		this.limit = limit;
		this.measuresWithSecrets = measuresWithSecret;
		this.exclusion=exclusion;
	}
	
	
	private void initializeVars(){
		if(context!=null){
			String writesCelsSessionKey=this.getClass().getName()+"_writesCels";
			if(context.getSession().getAttribute(writesCelsSessionKey)!=null){
				writesCels=(Map<String, Set<BigInteger>>)context.getSession().getAttribute(writesCelsSessionKey);
			}else{
				context.getSession().setAttribute(writesCelsSessionKey, writesCels);
			}
			String mapKeysPatternsSessionKey=this.getClass().getName()+"_mapKeysPatterns";
			if(context.getSession().getAttribute(mapKeysPatternsSessionKey)!=null){
				mapKeysPatterns=(Map<String, Pattern>)context.getSession().getAttribute(mapKeysPatternsSessionKey);
			}else{
				context.getSession().setAttribute(mapKeysPatternsSessionKey, mapKeysPatterns);
			}
			// The empty set is registered before loading, and populateCellsInDatabase fills that
			// same set object.
			if(!writesCels.containsKey(tableName)){
				writesCels.put(tableName, new HashSet<BigInteger>());
				populateCellsInDatabase(tableName);
			}
		}
	}

	
	private void populateCellsInDatabase(String table){
		Set<BigInteger> hashCodes=writesCels.get(table);
		// Each stored hashCode is read as text and parsed as a BigInteger; on an SQL error the
		// method logs and returns, and the finally block closes resources either way.
		String sql="SELECT hashCode FROM "+table;
		ResultSet resultSet = null;        
		Statement stmt=null;
		Connection connection=null;
	    try {
	        connection = getConnection();
	        stmt=connection.createStatement();
	        resultSet = stmt.executeQuery(sql);
        	while (resultSet.next()){
        		hashCodes.add(new BigInteger(resultSet.getString(1)));
        	}
	    } catch (SQLException e) {
	        LOGGER.error(e);
	        return;
	    }finally{
	    	close(resultSet, stmt, connection);
	    }
		
	}
	

	@Override
	public String write() throws Exception {
		
		initializeVars();
			
		Result result=olapModel.getResult();

		
        // Only Mondrian models are handled; for any other model, or a null result, nothing is
        // written and null is returned.
        if(result!=null && olapModel instanceof MondrianModel){
			MondrianModel  momModel=(MondrianModel)olapModel;
    		String scheme = ((MondrianQueryAdapter)momModel.getQueryAdapter()).getMonQuery().
					getConnection().getSchema().getName();
    		
    		String cube=((MondrianQueryAdapter)momModel.getQueryAdapter()).getMonQuery().getCube().getName();
    		

        	if(LOGGER.isInfoEnabled())
    			LOGGER.info("Escribiendo celdas");
        	
        	@SuppressWarnings("rawtypes")
			Iterator it=result.getCells().iterator();
        	
        	List<List<String>> allbatchs= new ArrayList<List<String>>();
    		List<String> batchs=new ArrayList<String>();
        	
			while(it.hasNext()){
				
				Cell cell=(Cell)it.next();
				if(cell.isNull()||!(cell.getValue() instanceof Number))
					continue;
				
				//Obtenemos la información necesaria sobre la celda
				SecretInfo sInfo=sp.getSecretInfo(scheme, cube, cell, exclusion);
				
				//Si no hay información sobre la celda o ya está grabada no la grabamos
				if(sInfo==null)
					continue;
				if(writesCels.get(tableName).contains(Util.bigHashCode(sInfo.getSignature())))
					continue;
				
				//Creamos el array con los datos que insertaremos en el objeto.
				Column[] columns=new Column[COL_NAMES.length];
				
				// Only measures whose name fully matches one of the configured patterns are
				// written; others are logged and skipped.
				if(!isMeasuresWithSecret(mapKeysPatterns, measuresWithSecrets, sInfo.getMeasure())){
					LOGGER.info("No se encuentra la medida: " +sInfo.getMeasure());
					continue;
				}
				
				if(LOGGER.isDebugEnabled())
					LOGGER.debug("Se grabara la medida: " +sInfo.getMeasure());
				
				
				columns[0]=new Column(COL_NAMES[0], Column.Type.CHAR, Util.bigHashCode(sInfo.getSignature()).toString());
				columns[1]=new Column(COL_NAMES[1], Column.Type.VARCHAR, Util.escape(sInfo.getSignature()));
				columns[2]=new Column(COL_NAMES[2], Column.Type.VARCHAR,Util.escape(sInfo.getMeasure()));

				if(cell.getValue() != null && cell.getValue() instanceof Number){
					Number n=(Number)cell.getValue();
					// The hidden flag set just below is 1 for values in (0, limit]. With limit 3,
					// a value of 2.0 gives 1, while 0 or 4.0 fall through to the default of 0.
					columns[3]=new Column(COL_NAMES[3], Column.Type.NUMERIC,Double.valueOf(n.doubleValue()));
					
					 //Marcamos si la celda es oculta
					 if(n.doubleValue()>0 && n.doubleValue() <=limit)
					 	columns[4]=new Column(COL_NAMES[4],
					 			Column.Type.NUMERIC,
					 			Integer.valueOf(1));
				}
				
				//Si en vez de un numero hay null el valor queda a NULL.
				if(columns[3]==null){
					columns[3]=new Column(COL_NAMES[3], Column.Type.NUMERIC,null);
					if(LOGGER.isInfoEnabled())
						LOGGER.info("Celda puesta a cero: "+sInfo.getHasChildren());
				}
				
				//si la celda no es oculta
				if(columns[4]==null)
					columns[4]=new Column(COL_NAMES[4],
							Column.Type.NUMERIC,
							Integer.valueOf(0));
				
				
				columns[5]=new Column(COL_NAMES[5], Column.Type.VARCHAR,sInfo.getHasChildren());
				columns[6]=new Column(COL_NAMES[6], Column.Type.VARCHAR,Util.escape(scheme));
				columns[7]=new Column(COL_NAMES[7], Column.Type.VARCHAR,Util.escape(sInfo.getCube()));
				columns[8]=new Column(COL_NAMES[8], Column.Type.VARCHAR,Util.escape(sInfo.getFormula()));
				columns[9]=new Column(COL_NAMES[9], Column.Type.VARCHAR,Util.escape(sInfo.getMeasuresAsString()));
				// The last column is always written as 0.
				columns[10]=new Column(COL_NAMES[10], Column.Type.NUMERIC, Integer.valueOf(0));
				
				
				//generamos la sentencia
				BigInteger idColumn=new BigInteger((String)columns[0].value);
				if(!writesCels.get(tableName).contains(idColumn)){
					writesCels.get(tableName).add(idColumn);
					batchs.add(createInsertStatement(tableName, columns));
					// A list is moved to allbatchs when it reaches BATCH_SIZE, so 2,500 statements
					// become lists of 1,000, 1,000 and 500.
					if(batchs.size()%BATCH_SIZE==0){
						allbatchs.add(batchs);
						batchs=new ArrayList<String>();
					}
				}
			}
			
			if(!batchs.isEmpty()){
				allbatchs.add(batchs);
			}
			
        	// The logged size is that of the last list only: 500 in that example, or 0 when the
        	// count is an exact multiple.
        	if(LOGGER.isInfoEnabled())
    			LOGGER.info("Escribiendo batchs, tamanio: "+batchs.size());
				
			// Each list is a separate transaction, so an exception from writeBatch ends write with
			// the earlier lists already committed.
			for(List<String> commands:allbatchs){
				writeBatch(commands);
			}
		
        }
		return null;

	}
	
	
	
	/**
	 * A name matches when the first match found by a key's pattern spans the whole name; a pattern
	 * matching only "Imp" inside "Importe" does not count. Keys whose pattern is null are skipped,
	 * and a null or empty name, or an empty key set, gives false.
	 */
	protected boolean isMeasuresWithSecret(Map<String, Pattern> mapKeys, Set<String> keys, String name) {

		if (name!=null && name.length()>0) {
			for (String key : keys) {
				Pattern pattern = Util.getPattern(mapKeys, key);
				if(pattern!=null){
					Matcher matcher = pattern.matcher(name);
					if(matcher.find()){
						if(name.length()==(matcher.end()-matcher.start())){
							return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	protected void updateDeleteStatement(String name, Column[] columns,
			StringBuilder sb) {
		// Builds a DELETE ... IN list across calls that share one builder, and an empty builder
		// gets the prefix. After values 12 and 34 the builder holds "DELETE FROM t WHERE hashCode
		// IN ('12' , '34' "; the closing parenthesis is not added here.
		boolean firstCall=sb.length()==0;
		
		if(firstCall){
			sb.append("DELETE FROM ");
			sb.append(name);
			sb.append(" WHERE hashCode IN (");
		}
		
		
		if(!firstCall)
			sb.append(", ");

		sb.append("'");
		sb.append(columns[0].value);
		sb.append("' ");
		
	}

	/**
	 * Emits column names and then values in array order, so every element must be non-null.
	 * NUMERIC values go in bare, VARCHAR and CHAR values go in single quotes, and null becomes
	 * NULL; a NUMERIC 5 and a VARCHAR x give "INSERT INTO t ( a,b ) VALUES(5,'x' )". Values are
	 * appended as given, and write passes most text through Util.escape beforehand.
	 */
	protected String createInsertStatement(String name, Column[] columns) {
		StringBuilder sb=new StringBuilder();
		// Prepare a statement to insert a record
		sb.append("INSERT INTO ").append(name).append(" ( ");
		
		for (int i=0;i<columns.length;i++) {
	        String column=columns[i].name;
			if (i > 0)
				sb.append(",");
			sb.append(column);
		}
		sb.append(" ) VALUES(");
		
		for (int i=0;i<columns.length;i++) {
	        Column column=columns[i];
			if (i > 0)
				sb.append(",");
			switch (column.type) {
			case NUMERIC:
				if (column.value!=null){
					sb.append(column.value);
				}else{
					sb.append("NULL");
				}
				break;
			case VARCHAR:
				if (column.value!=null){
					sb.append("'"+column.value+"'");
				}else{
					sb.append("NULL");
				}
				break;
			case CHAR:
				if (column.value!=null){
					sb.append("'"+column.value+"'");
				}else{
					sb.append("NULL");
				}
				break;
			default:
				break;
			}
		}
		sb.append(" )");
		return sb.toString();
	}
	

}
