/*
 * Command-line entry point that loads secret-result data into the database and can also export an
 * Excel report. main parses the options and checks that the solutions folder exists. It then runs
 * the load through ResultSecretsToDBWriter and, when -excel is given, builds a report with
 * GeneraExcelReport in an excelReports folder. A failed load is printed but does not stop main, so
 * the Excel step still runs.
 */
package es.selbezo.sete.secret;

import es.selbezo.sete.secret.report.GeneraExcelReport;

import java.io.File;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.log4j.Logger;

public class CargaResultadosSecreto {
	
	static final Logger LOGGER = org.apache.log4j.Logger.getLogger(CargaResultadosSecreto.class);
	
	private boolean resetDatabase;
	
	private void cargaResultadosSecreto(String estadName, boolean reset,
		int limit, boolean excel) {
		
		resetDatabase=reset;
		// The writer is created with the statistic name and limit, and the reset flag is set
		// before write is called.
		ResultSecretsToDBWriter writer = new ResultSecretsToDBWriter(estadName, 
			limit);
		writer.setReset(resetDatabase);
		try {

			writer.write();
			
		} catch (final Exception e) {
			// Errors are only printed; the finally block closes the writer after both success and
			// failure.
			e.printStackTrace();
			return;
		}finally {
			writer.close();
		}
	}

	/**
	 * 
	 * ProgramaGenera los datos de la tabla en modo batch
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		final long t0 = System.currentTimeMillis();
		
		boolean reset=false;
		String estadName=null;	
		boolean excel = false;
		int limit = SecretConst.DEFAULT_LIMIT;
		
		OptionParser parser = new OptionParser();
		parser.accepts("h");
		parser.accepts("?");
		// -l and -e take a required argument; arguments that do not match these options make parse
		// throw.
		parser.accepts("l").withRequiredArg().ofType(Integer.class);
		parser.accepts("e").withRequiredArg().ofType(String.class);
		parser.accepts("reset");
		parser.accepts("excel");
		
		OptionSet options = parser.parse(args);
		
		
		if (options.has("h") || options.has("?")) {
			System.out.println(getHelpMessage());
			System.exit(0);
		}
		
		if (options.has("reset")) {
			reset=true;
		}
		
		  // -e is mandatory: without it the help text is printed and the process exits with status
		  // 1.
		  if (options.has("e") && options.hasArgument("e")) {
		      estadName = (String)options.valueOf("e");
		  }else {
			System.out.println("\nSe necesita el nombre de una estadistica. Ej. iva_2011 \n");
			System.out.println(getHelpMessage());
			System.exit(1);
		}
		  
		  // Without -l the limit stays at SecretConst.DEFAULT_LIMIT.
		  if (options.has("l") && options.hasArgument("l")) {
		      limit = (Integer)options.valueOf("l");
		  }
		  

		  if (options.has("excel") ) {
			  excel = true;
		  }

		final File f = new File(SecretConst.FOLDER_SOLUTIONS);
		// The solutions folder is checked before any database work starts.
		if(! (f.exists() && f.isDirectory()) ){ 
			System.out.println("\nSe necesita una carpeta llamada '" + SecretConst.FOLDER_SOLUTIONS + "'.\n");
			System.out.println(getHelpMessage());
			System.exit(1);	
		}
		System.out.println("Cargando resultados en la base de datos...");
		
		CargaResultadosSecreto cargaResultadosSecreto = new CargaResultadosSecreto();
		cargaResultadosSecreto.cargaResultadosSecreto(estadName, reset, limit, excel);
		
		// generar el excel
		if(excel) {
			final File folderOut = new File("excelReports");
			if(! folderOut.exists()) {
				folderOut.mkdir();
			}
			GeneraExcelReport generaExcelReport = new GeneraExcelReport();
			// The report base name is the statistic name plus "_Informe_Completo", e.g.
			// iva_2011_Informe_Completo.
			generaExcelReport.buildFinalReports(estadName, limit, folderOut, estadName+ "_Informe_Completo" );
		}
		// Integer division truncates, so 2500 ms is reported as 2 seconds.
		final long time = (System.currentTimeMillis() - t0) / 1000;
		
		System.out.println("Terminado en: " + time + " Segundos.");
	}
        
	
	 private static String getHelpMessage() {
	        StringBuilder sb = new StringBuilder();
	        sb.append("Uso:\n\tCargaResultadosSecreto.bat -e sociedades_2010 [-reset] [-l 3] -excel");
	        sb.append("\n IMPORTANTE:");
	        sb.append("\n\tSe necesita una carpeta con el nombre '" + SecretConst.FOLDER_SOLUTIONS + "' que contenga las" +
	        		" soluciones de las ecuaciones.");
	        sb.append("\n\t[-reset] opcional: su valor por defecto es false.");
	        sb.append("\n\t[-excel] opcional: su valor por defecto es false.");
	        sb.append("\n\t[-l] opcional: su valor por defecto es 6.");
	        sb.append("\n\t-e nombre de la estadistica. Ej: sociedades_2010 ");
	        sb.append("\n\nEjemplo de uso:");
	        sb.append("\n\tCargaResultadosSecreto.bat");
	        return sb.toString();
	    }

}
