package es.selbezo.sete.accessibility;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
*
* Clase que produce un archivo word a partir de una tabla HTML a través de DOCBOOK.
* Cada tabla es convertida en DocBook que usaremos para obtener un FO que alimentará componentes que generan
* un Word.
*/
public class PoiTransformer extends DocBookTransformer {

   
	 /** Constructor por defecto de la clase.*/
    public PoiTransformer(){
      super();
    }
    
    public static void main(String args[]){
		String  src ="<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n";
		src += "<b>No existen datos para el cruce seleccionado</b>";
		try{
			// This input has no <table, so process takes the path that only renames paragraphs and
			// reparses the text.
			String recu = transform(src);
			System.out.println(recu);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
     
    /**
    * Constructor de la clase.
    * @param tableSetting Cadena Docbook con el contenido a poner antes de la tabla: para setear texto, anchuras de columnas..
    */
    public PoiTransformer(String tableSetting){
      super(tableSetting);
     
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
		PoiTransformer dt;
		try{
			dt = new PoiTransformer(tableSetting);
			// A PoiTransformer is built here so that the overridden createTable runs. The
			// inherited static transform would build a DocBookTransformer instead.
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
	* Método para transformar una tabla html en su equivalente Docbook. <br/>
	*/
	@Override
	protected void createTable(){
		
		// Unlike DocBookTransformer.createTable, this adds no col elements, ignores
		// docTablaSetting and keeps sub and sup as they are.
		List<Element> lTrs = getChildNodesByTagName(table, "tr");
		int size = lTrs.size();
		for (int i = 0; i < size; i ++) {
			Element eTr = lTrs.get(i);
			// Alineación de Ths.
			List<Element> lThs      = getChildNodesByTagName(eTr, "th");
			for (int j= lThs.size() - 1; j >= 0 ; j --) {
				Element eTh = lThs.get(j);
				// Same rule as the parent class: header rows above numRowsCabeceraHorizontal are
				// centered, and every th without valign gets middle.
				if (i < numRowsCabeceraHorizontal){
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
    	for ( int i = nDiv.getLength() - 1; i > -1; i--){
     	    Element eDiv = (Element)nDiv.item(i);
     	    // Class and style are read before the div is removed, because they cannot be read from
     	    // it afterwards.
     	    String aClass = eDiv.getAttribute("class");
     	    String aStyle = eDiv.getAttribute("style");
     	    String txtDiv = eDiv.getTextContent();
     	    Element eParent = (Element)eDiv.getParentNode();
           
     	    // nl is live but is only read until the div is found. A node appears once among its
     	    // parent's children, so at most one replacement happens.
     	    NodeList nl = eParent.getChildNodes();
     	    Text nodeText = docTabla.createTextNode(txtDiv);
     	    for (int j = nl.getLength()- 1 ; j > -1 ; j--){
         	   if (eDiv.equals(nl.item(j))){
        		  eParent.insertBefore(nodeText, eDiv);
         		  eParent.removeChild(eDiv);
         		  // The div's class and style move to the parent, which keeps the block's
         		  // formatting on the cell. When one parent holds several divs, the backward walk
         		  // handles the first div last, so its values win.
         		  if (aClass.length() > 0){
         			 eParent.setAttribute("class", aClass);
         		  }
         		  if (aStyle.length() > 0){
         			  eParent.setAttribute("style", aStyle);
         		  }
         	   }
     	    }
      }
      
    	if (table.getAttribute("id").length() > 0){
    		table.removeAttribute("id"); 
    	}
      
    	// Linked images para hrefs .
    	  // Eliminamos todos los Linked images.
        removChild(table, "img");
        // lThs is read after the img removal above, and its length is taken only once. Removing a
        // or img inside a th does not remove any th, so size stays valid.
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
				String txt = eTh.getTextContent();
				// The whole text replaces every child, so the text beside the links is not kept twice.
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
}
