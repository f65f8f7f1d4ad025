/*
 * Builds three CREATE INDEX statements on the all-cells table named from the -e value. Each one
 * runs through the inherited writeBatch as a one-element list, so it executes on its own and
 * commits separately. A failure in one index is printed, and the next index is still attempted.
 * main parses the option and calls write once; write reads nothing back and returns null.
 */
package es.selbezo.sete.secret;

import java.util.ArrayList;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

public class IndexCreator extends AbtractWriter{


	private String estad;
	
	/**
	 * Passes no model, data source name or context to the parent. With a null context,
	 * JDBCBase.existTable caches nothing.
	 */
	IndexCreator(String estad){
		super(null, null, null);
		this.estad=estad;
	}

	@Override
	public String write() throws Exception {
		long time0=System.currentTimeMillis();
		StringBuilder sb=new StringBuilder();
		// Composite index over the first, seventh and eighth COL_NAMES entries, in that order.
		sb.append("CREATE INDEX index_hashCode_cheme_cube ON ");
		sb.append(Util.getAllCellsTableName(estad));
		sb.append(" (");
		sb.append(COL_NAMES[0]+", ");
		sb.append(COL_NAMES[6]+", ");
		sb.append(COL_NAMES[7]+" )");
		System.out.println("Creando el indice: "+sb.toString());
		List<String> batch=new ArrayList<String>();
		batch.add(sb.toString());
		try {
			writeBatch(batch);
			long time1=System.currentTimeMillis();
			System.out.println(getMsgTime(time1, time0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		time0=System.currentTimeMillis();
		sb=new StringBuilder();
		sb.append("CREATE INDEX index_bigHashCode ON ");
		sb.append(Util.getAllCellsTableName(estad));
		sb.append(" (");
		sb.append(COL_NAMES[0]+" )");
		System.out.println("Creando el indice: "+sb.toString());
		// The same list is reused, so it is cleared to send only the new statement; with one
		// element, writeBatch takes its plain execute path.
		batch.clear();
		batch.add(sb.toString());
		try {
			writeBatch(batch);
			long time1=System.currentTimeMillis();
			System.out.println(getMsgTime(time1, time0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		time0=System.currentTimeMillis();
		sb=new StringBuilder();
		sb.append("CREATE INDEX index_Signature ON ");
		sb.append(Util.getAllCellsTableName(estad));
		sb.append(" (");
		sb.append(COL_NAMES[1]+" )");
		System.out.println("Creando el indice: "+sb.toString());
		batch.clear();
		batch.add(sb.toString());
		try {
			writeBatch(batch);
			long time1=System.currentTimeMillis();
			System.out.println(getMsgTime(time1, time0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		LOGGER.info("");
		return null;
	}
	

	/**
	 * Integer division drops the remainder, so an index that takes 2,500 ms is reported as 2
	 * seconds.
	 */
	private String getMsgTime(long time1, long time0) {
		return "Tiempo creando el indice:"+((time1-time0)/1000)+" Segundos";
	}

	public static void main(String[] args) {
		
		String estad=null;
		
		OptionParser parser = new OptionParser();
		parser.accepts( "e" ).withRequiredArg( ).ofType( String.class );
		OptionSet options = parser.parse( args );
		
		estad=Util.getStringValue(options, "e", getHelpMessage());
		

		
		// This catch only sees exceptions that escape write; the failure of each index is already
		// caught and printed inside write.
		try {
			new IndexCreator(estad).write();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	   static String getHelpMessage() {

			StringBuilder sb=new StringBuilder();
			sb.append("\nUso:");
			sb.append("\n\tGeneraIndices.bat -e nombreEstadistica");
			sb.append("\n\t'nombreEstadistica' requerido el nombre de la estadistica");

			sb.append("\n\nEjemplo de uso para 'irpf 2008':");
			sb.append("\n\tGeneraIndices.bat  -e irpf_2008");
			
			return sb.toString();
	}
	
	
	

}
