package es.selbezo.sete.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utilidades con DOM para el conversor HTML a Excel
 */
public final class DomUtil {

  /**
   * Static utilities only, so the class cannot be instantiated.
   */
  private DomUtil() {
  }

  /**
   * Funcion que nos permite obtener los Elements de los hijos que sean del tipo tagName
   */
  public static List<Element> getChildNodesByTagName(Element e, String tagName) {
    // Returns direct children only, never deeper descendants. The tag match compares the node name
    // exactly and is case-sensitive.
    List<Element> result = new ArrayList<Element>();
    NodeList child = e.getChildNodes();
    for (int i = 0; i < child.getLength(); i++) {
      if (child.item(i).getNodeType() == Node.ELEMENT_NODE) {
        Element eChild = (Element) child.item(i);
        if (tagName.equals(eChild.getNodeName())) {
          result.add(eChild);
        }
      }
    }
    return result;
  }

  /**
   * Obtiene la propiedad <code>colspan</code> de una celda (Element)
   * 
   * @param defaultValue
   *          Valor por defecto en caso de no estar presente este atributo
   * @return <code>colspan</code> de la celda (Element)
   */
  public static int getColSpan(Element e, int defaultValue) {
    return getSpan(e, "colspan", defaultValue);
  }

  /**
   * Obtiene la propiedad <code>rowspan</code> de una celda (Element)
   * 
   * @param defaultValue
   *          Valor por defecto en caso de no estar presente este atributo
   * @return <code>rowspan</code> de la celda (Element)
   */
  public static int getRowSpan(Element e, int defaultValue) {
    return getSpan(e, "rowspan", defaultValue);
  }

  /**
   * Funcion que obtiene el valor del atributo attribute (tipo Integer: spanning en rows/columnas)
   */
  public static int getSpan(Element e, String attributename, int defaultValue) {
    int value = defaultValue;
    // DOM getAttribute returns "" for a missing attribute, so a missing and an empty attribute
    // both give defaultValue. A non-numeric value throws NumberFormatException.
    if (e.getAttribute(attributename).length() > 0) {
      value = Integer.parseInt(e.getAttribute(attributename));
    }
    return value;
  }

  /**
   * Crea un <code>Documento</code> desde un <code>File</code>
   */
  public static Document createDocument(File file) throws IOException,
      ParserConfigurationException, SAXException {
    URL fileURL = file.toURI().toURL();
    InputStream in = fileURL.openStream();
    try {
      DocumentBuilderFactory factory = getFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse(in);
    } finally {
      in.close();
    }
  }

  // Desabilitamos la carga de DTDs y entidades externas
  private static DocumentBuilderFactory getFactory() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // Non-validating, so parsing does not depend on a DTD being reachable.
    factory.setValidating(false);
    return factory;
  }
}
