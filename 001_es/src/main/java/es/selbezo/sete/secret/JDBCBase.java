/*
 * Shared JDBC plumbing in which each operation opens its own connection from ConnectionFactory by
 * data source name and closes it before returning. existTable answers from database metadata
 * whether a table exists, and when a request context is present it memoises answers in a map kept
 * in the HTTP session. writeBatch runs a list of SQL strings as one transaction. The close
 * overloads release resources and swallow close errors.
 */
package es.selbezo.sete.secret;

import com.teldemex.wcf.controller.RequestContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JDBCBase {

	protected static Logger LOGGER = Logger.getLogger(JDBCBase.class);
	protected static int BATCH_SIZE=1000;
	protected String dataSourceName;
	/**
	 * existTable replaces this with the map held in the session, so entries put here persist for
	 * the same class across instances within one session.
	 */
	protected Map<String, Boolean>tablesMap=new HashMap<String, Boolean>();
	protected RequestContext context;
	
	
	protected JDBCBase(String dataSourceName, RequestContext context){
		this.dataSourceName=dataSourceName; 
		this.context=context;
	}

	protected Connection getConnection() throws SQLException {
		return ConnectionFactory.getConnection(dataSourceName);
	}
	
	public RequestContext getContext() {
		return context;
	}

	public void setContext(RequestContext context) {
		this.context = context;
	}

	/**
	 * Turns each letter into a bracket class holding both cases and copies other characters
	 * unchanged; for example, "Ab_1" becomes "[Aa][bB]_1".
	 */
	protected String getPatternCaseInsensitive(String namePattern) {
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<namePattern.length();i++){
			char c=namePattern.charAt(i);
			if(Character.isLetter(c)){
				sb.append('[');
				sb.append(c);
				if(Character.isUpperCase(c))
					sb.append(Character.toLowerCase(c));
				else
					sb.append(Character.toUpperCase(c));
				sb.append(']');
			}else{
				sb.append(c);
			}			
		}
		
		return sb.toString();
	}


	protected boolean existTable(String name) throws SQLException {
		
		// The key uses the runtime class name, so each subclass keeps its own cache in the
		// session.
		String sessionKeyTablesMap=this.getClass().getName()+"_tablesMap";
		if(context!=null){
			if(context.getSession().getAttribute(sessionKeyTablesMap)!=null){
				tablesMap=(Map<String, Boolean>)context.getSession().getAttribute(sessionKeyTablesMap);
			}else{
				context.getSession().setAttribute(sessionKeyTablesMap, tablesMap);
			}
			if (tablesMap.containsKey(name)) {
				return tablesMap.get(name).booleanValue();
			}
		}
		
		boolean result=false;
		// This call sits outside the try, so a failure to obtain a connection propagates as
		// SQLException instead of yielding false.
		Connection connection=getConnection();
		ResultSet resultSet = null;      
		try {              
			DatabaseMetaData meta = connection.getMetaData();              
			// Tables in every catalog and schema are scanned, and names compare
			// case-insensitively, so "CELLS" satisfies a request for "cells".
			resultSet = meta.getTables(null, null, "%", new String[] {"TABLE"});               
			String table;
			while (resultSet.next()) {                      
				table = resultSet.getString("TABLE_NAME");                  
				if(table == null || !table.equalsIgnoreCase(name))                        
					continue;                      
				result= true;           
				break;              
			}          
	
		} catch (Exception e) {              
			e.printStackTrace();          
		} finally {              
			if (resultSet != null) {                      
				try {                              
					resultSet.close();                      
				} catch (Exception ignore) {}              
			}              
			this.close(null, connection);        
		}  
		if (context != null) {

			tablesMap.put(name, result);
		}
		return result;
	}


	/**
	 * Returns the size of the list, not the rows affected. A failure is rolled back and thrown.
	 */
	protected int writeBatch(List<String> batch) throws SQLException {
		int batchSize=batch.size();
		if(batchSize==0)
			return 0;

		Connection connection=null;
		Statement stmt=null;
		try{
			connection=getConnection();
			connection.setAutoCommit(false);
			stmt = connection.createStatement();
			// A single statement skips batching and the update-count check.
			if(batchSize==1){
				stmt.execute(batch.get(0));
			}else{
				for (int i = 0; i < batchSize; i++) {
					stmt.addBatch(batch.get(i));
				}
				// If executeBatch throws, the failure is rethrown and the batch rolled back below.
				int[] updateCounts=new int[0];
				try {
					updateCounts =stmt.executeBatch();
				} catch (SQLException e) {
					LOGGER.debug("BatchUpdateException in SQL batch: ",e);
					throw e;
				}
				
				int updates = 0;
				for (int i = 0; i < updateCounts.length; i++) {
					if(updateCounts[i]==0)
						LOGGER.debug("Error in SQL batch: "+ batch.get(i));
					updates += updateCounts[i];
				}
				

				// Counts are summed and compared with the statement count, so each statement is
				// expected to touch at least one row. Three inserts with counts 1, 0 and 1 sum to
				// 2 and log an error, but the batch is still committed.
				if (updates < batchSize) {
					LOGGER.error("Failed to execute batch: " + batchSize +
							" versus " + updates);
				}
				
				LOGGER.debug("Se escribieron: "+batch.size()+" celdas");
			}
			// Turning auto-commit back on commits the open transaction under JDBC rules, so this
			// is the commit point for the whole list.
			connection.setAutoCommit(true);
			
		}catch (SQLException e) {
			LOGGER.error(e.getLocalizedMessage(), e);
			if(connection!=null){
				try {
					connection.rollback();
					// Errors while rolling back are ignored so that the original exception is the
					// one rethrown.
					connection.setAutoCommit(true);
				} catch (SQLException e2) {}
			}
			throw e;
		}finally{
			close(stmt, connection);
		}			

		return batchSize;
	}
	/**
	 * Closes in reverse order of opening; any argument may be null, and close failures are
	 * swallowed.
	 */
	public void close(ResultSet resultSet,Statement stmt,Connection connection){
		if(resultSet != null){
			try {
				resultSet.close();
			} catch (SQLException e) {}
		}
		
		close(stmt, connection);
	}
	
	public void close(Statement stmt,Connection connection){
		  if(stmt != null){
	           try {
				stmt.close();
			} catch (SQLException e) {}
		  }
		  if(connection != null){
	           try {
				connection.close();
			} catch (SQLException e) {}
		  }
	}
}
