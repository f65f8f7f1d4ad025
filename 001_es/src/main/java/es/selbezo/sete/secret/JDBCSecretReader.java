/*
 * Reads every hashCode from a named table into a set of BigInteger values, using the inherited
 * connection handling. read first counts the rows to size the HashSet, then reuses the same
 * statement for the full query. It closes everything before returning or rethrowing.
 */
package es.selbezo.sete.secret;

import com.teldemex.wcf.controller.RequestContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;

public class JDBCSecretReader extends JDBCBase{
		
	
	public JDBCSecretReader(String dataSourceName, RequestContext context) {
		super(dataSourceName, context);
	}

	public Collection<BigInteger> read(String tableName) throws SQLException {
		
		// Initial capacity used when the count query returns no row or no connection is available.
		int size=1000;
		if(tableName==null){
			tableName="error";
			LOGGER.error("En nombre de la tabla es nulo");
			throw new SQLException("Se necesita un nombre de tabla");
		}
		
		String sqlCount="SELECT  count( hashCode) FROM "+tableName;
		Connection conection=null;
		Statement statement=null;
		ResultSet result=null;
		SQLException err=null;
		try {
			conection=getConnection();
			statement=null;
			result=null;
			// With no connection, both queries are skipped and an empty set is returned.
			if(conection!=null){
				statement=conection.createStatement();
				
				result=statement.executeQuery(sqlCount);
				
				if(result.next())
					size=result.getInt(1);
			}
		} catch (SQLException e) {
			err=e;
		} finally{
			
			if (result != null){
				try {
					result.close();
					result = null;
				} catch (Exception e) {}
			}
			// On a failed count, the statement and connection are closed here, because the second
			// block is never reached.
			if(err!=null){
				close(statement, conection);
				throw err;
			}

		}
				
		Collection<BigInteger> hashList=new HashSet<BigInteger>(size);
				
		String sql = new StringBuilder().append("SELECT hashCode FROM ").
				append(tableName).
				append(" ORDER BY ").
				append("hashCode").
				toString();
		
		
		try {
			if (conection!=null) {
	            
				result = statement.executeQuery(sql);
            	while (result.next()){
            		// Values pass through BigDecimal after trimming, so " 42 " and "42.9" both
            		// become 42, with the fraction truncated.
            		hashList.add(new BigDecimal(result.getString(1).trim()).toBigInteger());
            	}
			}		
			
		} catch (SQLException e) {
			err=e;
		} finally{
			if (result != null){
				try {
					result.close();
				} catch (Exception e) {}
			}
			if (statement != null) {
				try {
	                statement.close();
				} catch (Exception e) {}
	   		}
	    	if (conection != null) {
	    		try {
	    			conection.close();
	    		} catch (Exception e) {}
	       	}
	    	if(err!=null)
	    		throw err;
		}
		return hashList;
	}





}
