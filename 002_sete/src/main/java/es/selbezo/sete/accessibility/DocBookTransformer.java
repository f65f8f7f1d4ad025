package es.selbezo.sete.accessibility;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
* Clase que produce un archivo DOCBOOK a partir de una tabla HTML.
*/
public class DocBookTransformer extends AccessibilityTransformer {
	/** Documento Docbook con el contenido para poner antes de la tabla.  Para poder setear texto antes de la tabla, anchuras de columnas..*/
    protected Document docTablaSetting;
	private File fTest  = new File("testFiles/table4_DocBook.xml");

    /**
    * Constructor por defecto de la clase.
    * */
    public DocBookTransformer(){
      super();
      buildingDocBook = true;
    }
    /**
    * Constructor de la clase.
    * @param tableSetting Cadena Docbook con el contenido a poner antes de la tabla: para setear texto, anchuras de columnas..
    */
    public DocBookTransformer(String tableSetting){
      this();
      if (tableSetting != null){
    	  try{
    		  // A setting that fails to parse leaves docTablaSetting null, and the table is built
    		  // as if none were given.
    		  docTablaSetting = createDocument(tableSetting);
    	  }catch(Exception e){ }
      }
    }
     
     
	/**
	* Método principal para realizar pruebas. 
	* Toma un archivo de la carpeta testFiles/ y genera los archivos de prueba.
	* @param args Argumentos de entrada.
	*/
	public static void main(String args[]){
		DocBookTransformer transformer = new DocBookTransformer();
		try{
			transformer.createTestFiles(transformer.fTest, MODE_CREATE_TEST_HTML);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	*  Método para probar la transformación según el modo de trabajo de la clase. 
	* @param f Archivo a probar.
	* @param modeCreateTestHtml  Indica si se crea un archivo HTML o XML.
	* @see es.selbezo.sete.accessibility.AccessibilityTransformer#createTestFiles(File, boolean)
	*/
	@Override
	public void createTestFiles(File f, boolean modeCreateTestHtml) throws IOException, ParserConfigurationException, 
	                                                                             SAXException, TransformerException, AccessibilityException{
		String strDoc = FileUtils.readFileToString(f);
		String result = process(strDoc); // Transformación de la tala.
		// This drops a four-character extension: table4_DocBook.xml becomes
		// table4_DocBook_out_DocBook.html or table4_DocBook_out_DocBook.xml.
		String name = f.getName().substring(0, f.getName().length() - 4);
		if (modeCreateTestHtml )
			name +="_out_DocBook.html";
		else
		    name +="_out_DocBook.xml";
		  
		File fResul = new File(f.getParent(), name);
		FileUtils.writeStringToFile(fResul, result);
		// Probamos si genera un documento válido.
		 File fout = new File(fTest.getParentFile(), "libro.xml");
		  if (fout.exists()){
			  fout.delete();
		  }
		  // The encoding matches the ISO-8859-1 declaration that testDocBook writes.
		  FileUtils.writeStringToFile(fout, testDocBook(result), "ISO-8859-1", false );
	}
	/**
	* Método que a partir de una tabla de entrada en Docbook genera un 
	* documento Docbook válido que usaremos para hacer una transformación 
	* a FO, HTML...
	*
	* @param strTable Cadena con la tabla Docbook a incluir en el documento.
	* @return Tabla convertida en documento DocBook.
	*/
	private String testDocBook(String strTable){
      // Wraps the table in a minimal DocBook 5 book, chapter and section so it can be processed as
      // a complete document.
      return   	  "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n" +
				  "<book xmlns=\"http://docbook.org/ns/docbook\" xmlns:xi=\"http://www.w3.org/2001/XInclude\" " +
				  "lang=\"es\" xml:id=\"estadistica\" version=\"5.0\"><title>Test</title>\n<chapter role=\"landscape\" xml:id=\"carpeta1\">" +
				  "<title>Test</title><titleabbrev>Test</titleabbrev>\n<section  xml:id=\"hoja01\">\n" +
				  "<title>title</title>\n" +
				  strTable + "\n</section>\n" +
				  "</chapter>" +
				  "</book>";
	}
	/**
	* Permite transformar una cadena con formato de tabla HTML en su traducción a Docbook.
	* @param strDoc  Cadena de interés a transformar. 
	* @return Una cadena que puede ser una tabla Docbook.
	* @throws ParserConfigurationException Si ocurre un error de configuración. 
	* @throws SAXException 	Si se produce un error SAX.
	* @throws IOException Si se produce un error de lectura.
	* @throws TransformerException Si se produce un error de transformación. 
	* @throws AccessibilityException Si se produce un error de Accesibilidad que no debería ocurrir. 
	*/
	public static String transform(String strDoc) throws ParserConfigurationException, SAXException, IOException, TransformerException, AccessibilityException{
		return transform(strDoc, null);
	}
	/**
	* Permite transformar una cadena con formato de tabla HTML en su traducción a Docbook.
	* @param strDoc  Cadena de interés a transformar. 
	* @param tableSetting Cadena Docbook con el contenido a poner antes de la tabla:
	*                     para setear texto, anchuras de columnas..
	* @return Una cadena que puede ser una tabla Docbook.
	* @throws ParserConfigurationException Si ocurre un error de configuración. 
	* @throws SAXException 	Si se produce un error SAX.
	* @throws IOException Si se produce un error de lectura.
	* @throws TransformerException Si se produce un error de transformación. 
	* @throws AccessibilityException Si se produce un error de Accesibilidad que no debería ocurrir. 
	*/
	public static String transform(String strDoc, String tableSetting) throws ParserConfigurationException, 
	                     SAXException, IOException, TransformerException, AccessibilityException {
		DocBookTransformer dt;
		try{
			// AccessibilityException and runtime exceptions also propagate unchanged.
			dt = new DocBookTransformer(tableSetting);
			return dt.process(strDoc);
		}catch (ParserConfigurationException e){
			throw e;
		}catch (SAXException e){
			throw e;
		}catch (IOException e){
			throw e;
		}catch (TransformerException e){
			throw e;
		}
	}
	/**
	* Transformación de las tablas de una página HTML en su equivalente DocBook.
	* @param content Cadena al Código HTML a transformar.
	* @return String con las tablas en DocBook.
	*/
	@Override
	public String process(String content) throws ParserConfigurationException, SAXException, IOException, TransformerException, AccessibilityException {
		// MODE_CREATE_TEST_HTML is static, so every call of process switches it off for all
		// instances.
		MODE_CREATE_TEST_HTML = false;
		MODE_TEST             = false;
		buildingDocBook  = true;
		int start, done, end;
        
		// Only the exact forms <TABLE and </TABLE> are lowered so that indexOf finds them. Mixed
		// case such as <Table is not matched.
		String text = content.replaceAll("<TABLE", "<table"); // A minúsculas.
		text = text.replaceAll("</TABLE>", "</table>");
        StringBuilder result = new StringBuilder(text.length() + 1024);
        start = text.indexOf("<table");
        end = -1;
        done = 0;
        boolean insertPageBreak = false;
        while (start > -1 ){
           end = getEndTagTable(text, start);
           if (end > -1){
        	   // end is where the closing tag starts, so done is the first index after it. For
        	   // example, start 0 and end 42 give done 50, and substring(0, 50) ends with
        	   // </table>.
        	   done = end + "</table>".length();
        	   String table = text.substring(start, done);
               // hrefs is emptied before saveHrefs and again after restoreHrefs, so no entry from
               // one table reaches the next.
               hrefs.clear();
       	       table  = saveHrefs(table, 0);
       	       
               table  = patternBr.matcher( table).replaceAll("<br/>");
               table  = patternBr2.matcher( table).replaceAll("<br/>");
              
      	       table  = patternSpaceHtml.matcher( table).replaceAll("");
      	       // Text matched by patternLess and patternGreater is parked as _lt; and _gt; before
      	       // unescapeHtml and turned back into &lt; and &gt; afterwards. Without this,
      	       // unescapeHtml would turn those entities into raw characters and createDocument
      	       // would fail on them.
      	       table = patternLess.matcher(table).replaceAll("_lt;");
      	       table = patternGreater.matcher(table).replaceAll("_gt;");
      	       table  = StringEscapeUtils.unescapeHtml(table);
    	       // Runs after unescapeHtml, so ampersands that unescaping brings back are escaped
    	       // again before the XML parse.
    	       table = patternAmpersan.matcher(table).replaceAll("&amp;");
    	       table = patternLessRevert.matcher(table).replaceAll("&lt;");
    	       table = patternGreaterRevert.matcher(table).replaceAll("&gt;");
      	       docTabla = createDocument(table);
  			   markup();
  			   createTable();
  			   table = getStrDocument("xml");
               table  = restoreHrefs(table, 0);
               hrefs.clear();
               table = patternBrOK.matcher(table).replaceAll("<?linebreak?>");
               table = patternBrOK1.matcher(table).replaceAll("<?linebreak?>");
               
               if (insertPageBreak){
            	   result.append("\n<?hard-pagebreak?>\n");
               }
              
               result.append(table);
           }else{
              // The whole call fails, and nothing already built for earlier tables is returned.
              throw new AccessibilityException("No se encuentra el cierre de la tabla.");
           }
           start = text.indexOf("<table", end + "</table>".length());
           // start > end only when another table follows. The text between the two tables is
           // searched for the pagebreak comment, and the flag is used when the next table is
           // appended.
           if (start > end){
        	  String interTables =  text.substring(end, start);
              insertPageBreak = interTables.indexOf("<!--pagebreak-->") > -1;
           }else{
        	  insertPageBreak = false;  
           }
          
        }
       
      
        // The result is empty only when the input has no <table.
        if (result.length() == 0){
            // No hay tabla que transformar.
    		// Comprobamos que sólo habría párrafos.
        	text = text.replace("<p>", "<para>");
        	text = text.replace("</p>", "</para>");
        	try{
        		docTabla = createDocument(text);
            	result.append(getStrDocument("xml"));
        	}catch (Exception e){
                result.append(text); //Devolvemos lo mismo.
        	}
        }
        return result.toString();
	}
	
	/**
	* Método para transformar una tabla html en su equivalente Docbook. <br/>
	*/
	protected void createTable(){
		int proporcion =2;
		// Vertical header columns count double. With 4 inner columns and 1 vertical header column,
		// 100/(4+2) gives 16.67: the header gets 33.33% and each inner column 16.67%, 100% in all.
		// With no columns at all the value is Infinity, but nCols is then 0, so no col uses it.
		double colwidth = 100.0/(numColsInternas + numColsCabeceraVertical * proporcion);
        int nCols = numColsInternas + numColsCabeceraVertical;
        
       
        // Si hay docTablaSetting: texto antes de la tabla, anchuras de las columnas..
        
        if (docTablaSetting != null){
        	// This is the first tr anywhere under the table, in document order. If there is none,
        	// item(0) is null and insertBefore appends the col elements at the end instead.
        	Element eFirstTr = (Element)table.getElementsByTagName("tr").item(0);
        	// Elementos Col
        	NodeList colSetting = docTablaSetting.getElementsByTagName("col");
        	for (int i = 0; i < colSetting.getLength(); i++){
        		Node n = colSetting.item(i);
        		// The setting nodes belong to another Document, so they are deep-copied into
        		// docTabla before insertion.
        		table.insertBefore(docTabla.importNode(n, true), eFirstTr);
        	}
        	// Attributos de <table..
        	NodeList nList = docTablaSetting.getElementsByTagName("attributes");
        	if (nList.getLength() > 0){
        		Node eAttribures = nList.item(0);
        		// Only the first attributes element is read. Each of its attributes overwrites the
        		// table attribute of the same name.
        		NamedNodeMap map = eAttribures.getAttributes();
        		if (map != null){
        			for (int i = 0; i < map.getLength(); i++){
        				Node attr = map.item(i);
        				table.setAttribute(attr.getNodeName(), attr.getNodeValue());
        			}
        		}
        	}
        	// fOOTER
        	NodeList lTfoot = docTablaSetting.getElementsByTagName("tr");
        	// A footer row is added only when the setting holds exactly one tr. It goes after all
        	// existing rows; zero or several tr are ignored.
        	if (lTfoot.getLength() == 1){
        		table.appendChild(docTabla.importNode(lTfoot.item(0), true));
        	}
        	
        }
        	
              

        
        // Default widths are generated only when no col is present, so col elements taken from
        // docTablaSetting replace them.
        if (getChildNodesByTagName(table, "col").isEmpty()){
               Element eFirstTr = (Element)table.getElementsByTagName("tr").item(0);
               for (int i = 0; i < nCols; i++){
            	   Element e = docTabla.createElement("col");
                   if (i < numColsCabeceraVertical){
                	   e.setAttribute("width", Double.toString(proporcion * colwidth) + "%");
                       table.insertBefore(e, eFirstTr);
                   }else{
                	   e.setAttribute("width", Double.toString(colwidth) + "%");
                       table.insertBefore(e, eFirstTr);
                   }
               }
       }
   	   
        List<Element> lTrs = getChildNodesByTagName(table, "tr");
		int size = lTrs.size();
		for (int i = 0; i < size; i ++) {
			Element eTr = lTrs.get(i);
			// Alineación de Ths.
			List<Element> lThs      = getChildNodesByTagName(eTr, "th");
			for (int j= lThs.size() - 1; j >= 0 ; j --) {
				Element eTh = lThs.get(j);
				if (i < numRowsCabeceraHorizontal){
					// getAttribute returns an empty string for an absent attribute, so only
					// missing or empty values get defaults. Rows below numRowsCabeceraHorizontal
					// are horizontal header rows and are centered.
					if (eTh.getAttribute("align").length() == 0){
						eTh.setAttribute("align", "center");
					}
					if (eTh.getAttribute("valign").length() == 0){
						eTh.setAttribute("valign", "middle");
					}	
				}else{
				   if (eTh.getAttribute("valign").length() == 0){
					  eTh.setAttribute("valign", "middle");
				   }	
				}
				List<Element> lSub = getChildNodesByTagName(eTh, "sub"); // subíndices
        		  
				// Each sub becomes a DocBook subscript holding only its text. Markup nested inside
				// it is dropped.
				for (Element eSub: lSub){
					String eSubTxt = eSub.getTextContent();
					Element eSubscript = docTabla.createElement("subscript");
					eSubscript.setTextContent(eSubTxt);
					eTh.insertBefore(eSubscript, eSub);
					eTh.removeChild(eSub);
				}
				lSub = getChildNodesByTagName(eTh, "sup"); // superíndices
				for (Element eSup: lSub){
					String eSupTxt = eSup.getTextContent();
					Element eSuperscript = docTabla.createElement("superscript");
					eSuperscript.setTextContent(eSupTxt);
					eTh.insertBefore(eSuperscript, eSup);
					eTh.removeChild(eSup);
				}
        
			}
			
			
			// Alineación de Tds.
			List<Element> lTds      = getChildNodesByTagName(eTr, "td");
			for (int j= lTds.size() - 1; j >= 0 ; j --) {
				Element eTd = lTds.get(j);
				if (eTd.getAttribute("align").length() == 0){
					eTd.setAttribute("align", "right");
				}
				if (eTd.getAttribute("valign").length() == 0){
					eTd.setAttribute("valign", "middle");
				}
			}
						
		}	
		// Transformación de los block en que se encuentran contenidos los P;..
    	NodeList nDiv = table.getElementsByTagName("div");
    	// getElementsByTagName returns a live list, so removing a div shrinks it. Walking
    	// backwards keeps the earlier indices valid, and nested divs are flattened inner first.
    	// Each div becomes one text node with its text content, so markup inside it is lost.
    	for ( int i = nDiv.getLength() - 1; i > -1; i--){
     	    Element eDiv = (Element)nDiv.item(i);
     	    String txtDiv = eDiv.getTextContent();
     	    Element eParent = (Element)eDiv.getParentNode();
           
    	    NodeList nl = eParent.getChildNodes();
     	    Text nodeText = docTabla.createTextNode(txtDiv);
     	    for (int j = nl.getLength()- 1 ; j > -1 ; j--){
         	   if (eDiv.equals(nl.item(j))){
        		  eParent.insertBefore(nodeText, eDiv);
         		  eParent.removeChild(eDiv);
         	   }
     	    }
      }
      
    	if (table.getAttribute("id").length() > 0){
    		table.removeAttribute("id"); 
    	}
      
    	// Linked images para hrefs .
    	  // Eliminamos todos los Linked images.
        removChild(table, "img");
        NodeList lThs = table.getElementsByTagName("th");
		size = lThs.getLength();
		for (int i = 0 ; i < size; i++){
			Element eTh = (Element)lThs.item(i);
			if (eTh.getAttribute("fileref").length() > 0){
				eTh.removeAttribute("fileref");
			}
			if (eTh.getAttribute("href").length() > 0){
				eTh.removeAttribute("href");
			}
			List<Element> lAs =  getChildNodesByTagName(eTh,"a");
			if (!lAs.isEmpty()){
				// txt is the whole cell text, read before the children are removed, and it
				// replaces them as plain text, so the text beside the links is not kept twice.
				String txt = eTh.getTextContent();
				eTh.setTextContent(null);
				Text nodeText = docTabla.createTextNode(txt);
				eTh.appendChild(nodeText);
			}
			List<Element> lImgs = getChildNodesByTagName(eTh, "img");
			if (!lImgs.isEmpty()){
				removChild(eTh,"img");
			}
		}
	}
	
	/**
	* Eliminar nodo (como elemento) de un elemento padre.
	* @param eParent Nodo del que se eliminarán los hijos.
	* @param name Nombre del Tag.
	 */
	protected void removChild(Element eParent, String name){
		//Eliminamos todos los items con nombre indicado. 
	  	List<Element> nChild = getChildNodesByTagName(eParent, name);
	  	for ( int i = nChild.size() - 1; i > -1; i--){
	  		Element e = nChild.get(i);
	  		e.getParentNode().removeChild(e);
	  	}
	}
}
