/*
 * Turns the sheet metadata held by the Contexto into an XML DOM, with one hoja element per sheet
 * carrying its title, tree paths and hierarchy codes. It also builds an HTML fragment with one
 * table per hierarchy. The static build entry point creates a one-shot instance, and the private
 * build must fill the document field before write or copyMetadatosJs read it. When fout is set,
 * the XML is written to that file. When fout is null, the metadata.js, metadatos.html and
 * variables.html templates in the working directory are copied to the output folder, with the XML,
 * the tables and the theme stylesheet path spliced in.
 */
package es.selbezo.sete.jgenerator;

import es.selbezo.sete.util.TreeNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetadataBuilder {
	/**
	 * Destination for the raw XML; a null value selects the template-copy mode instead.
	 */
	private File fout;
	private Contexto contexto;
	/**
	 * The metadata XML, filled by build and read afterwards by write and copyMetadatosJs.
	 */
	private Document document;

	private MetadataBuilder(Contexto contexto, File fout) {
		this.fout = fout;
		this.contexto = contexto;
	}

	static void build(Contexto contexto, File fout) throws ParserConfigurationException, TransformerException, IOException {
		new MetadataBuilder(contexto, fout).build();
	}

	private void build() throws ParserConfigurationException, TransformerException, IOException {
		
		document = createDocument();
		Element eEstadistica = document.createElement("estadistica");
		document.appendChild(eEstadistica);
		Element eHoja;
		Element eTitle;
		Element ePath;
		CDATASection data;
		List<Metadata> metadatos = contexto.getMetadatos();
		for (Metadata meta : metadatos) {
			eHoja = document.createElement("hoja");
			if(meta.getIdHoja()!=null){
				eHoja.setAttribute("id", meta.getIdHoja());
				// Declaring id as an ID attribute lets getElementById find the sheet; sheets with
				// no id simply lack the attribute.
				eHoja.setIdAttribute("id", true);
			}
			if(meta.getHref()!=null){
				eHoja.setAttribute("href", meta.getHref());
			}
			eTitle = document.createElement("titulo");
			// Titles and paths go into CDATA so markup characters stay literal. Their single
			// quotes are escaped beforehand because the serialized XML ends up inside a
			// single-quoted JavaScript string.
			data = document.createCDATASection(escape(meta.getTitle()));
		
			eTitle.appendChild(data);
			eHoja.appendChild(eTitle);
			List<String> paths = meta.getTreePaths();
			if (!paths.isEmpty()) {
				for (int i = 0; i < paths.size(); i++) {
					String path = escape(paths.get(i));
					ePath = document.createElement("path");
					data = document.createCDATASection(path);
					ePath.appendChild(data);
					eHoja.appendChild(ePath);
				}
			}
			eEstadistica.appendChild(eHoja);
			
			// Hierarchy elements are appended after the sheet is attached to the root, which is
			// fine because the DOM is live; inside each hoja the order is titulo, then paths, then
			// hierarchy elements.
			for (String hier : meta.getHierarchies()) {
				Element eHier = document.createElement("hierarchy");
				eHier.setTextContent(hier);
				eHoja.appendChild(eHier);
			}
		}
		
		Document varDoc = createTableVariables();
		if (fout != null) {
			write();
		} else {
			copyMetadatosJs();
			// metodos para copiar los metadatos.html y variables.html
			copyMetadatosHtml();
			copyVariablesMetadatosHtml(varDoc);
		}
	}

	/**
	 * Prefixes every single quote with a backslash, so l'Estat becomes l\'Estat; null passes
	 * through as null.
	 */
	private String escape(String s) {
		if (s != null) {
			return s.replace("'", "\\'");
		}
		return null;
	}

	/**
	 * @throws ParserConfigurationException
	 */
	private Document createTableVariables() throws ParserConfigurationException {
		Document varDoc = createDocument();
		Element eRoot = varDoc.createElement("div");
		eRoot.setAttribute("class", "include");
		eRoot.setAttribute("style", "text-align: left");
		varDoc.appendChild(eRoot);

		// Two orderings are kept: hiersSorted is alphabetical and fixes each table id, while hiers
		// is sorted in place and fixes the display order.
		List<String> hiers = Metadata.getAllHierarchies();
		// ordenador por codigo(para asignar los ids)
		List<String> hiersSorted = new ArrayList<String>(hiers);
		Collections.sort(hiersSorted);
		// ordenador por numero de descendientes
		Collections.sort(hiers, new HierComparator());
		for (String hier : hiers) {
			TreeNode<String> hierTree = Metadata.getHierarchyTree(hier);
			Element eSpan = varDoc.createElement("span");
			eSpan.setAttribute("class", "include_1");
			eSpan.setAttribute("style", "vertical-align:top;margin-top: 1em;margin-bottom: 1em");
			eRoot.appendChild(eSpan);
			Element eTable = varDoc.createElement("table");
			eTable.setAttribute("class", "include");
			eTable.setAttribute("style", "border-style:none");
			// The id comes from the alphabetical position, not the display position: with
			// hierarchies B, A and C, the table for B gets dim1 wherever the descendant sort
			// places it.
			eTable.setAttribute("id", "dim" + hiersSorted.indexOf(hier));
			eSpan.appendChild(eTable);

			populate(hierTree, varDoc, eTable);
		}
		return varDoc;
	}

	// util para ordenar por numero de descentientes
	// no se comprueba nada xq no son posibles null aqui
	public static class HierComparator implements Comparator<String> {
		@Override
		public int compare(String h1, String h2) {
			// Ascending by descendant count, so smaller hierarchies are displayed first.
			// Collections.sort is stable, so equal counts keep their earlier relative order.
			return new Integer(Metadata.getHierarchyTree(h1).getDescendantsCount())
				.compareTo(new Integer(Metadata.getHierarchyTree(h2).getDescendantsCount()));
		}
	}

	/**
	 * Writes the tree in pre-order as a flat list of one-cell rows in the same table: each node
	 * gets its own tr/th, then its children follow. A root with children A and B, where B has
	 * child B1, yields rows root, A, B, B1; depth shows only through getStyle.
	 */
	private void populate(TreeNode<String> nParent, Document doc,
			Element eParent) {
		int size = nParent.getChildCount();
		Element eTr = doc.createElement("tr");
		eParent.appendChild(eTr);
		Element eTh = doc.createElement("th");
		String style = getStyle(nParent);
		eTh.setAttribute("style", style);
		eTh.setTextContent(nParent.getData());
		eTr.appendChild(eTh);

		for (int i = 0; i < size; i++) {
			TreeNode<String> n = nParent.get(i);
			populate(n, doc, eParent);
		}
	}

	/**
	 * Depth 1 gets the column-heading colour and centred text, and depth 2 the even-cell colour,
	 * left aligned. Deeper nodes add left padding of depth minus one em, so depth 4 gives
	 * padding-left:3em. The colour values are appended right after a #.
	 */
	private String getStyle(TreeNode<String> nParent) {
		StringBuffer sb = new StringBuffer();
		if (nParent.getDepth() == 1) {
			sb.append("background-color:#"
					+ Setting.getInstance().getEstilos()
							.get("th.column-heading-span"));
		} else {
			sb.append("background-color:#"
					+ Setting.getInstance().getEstilos().get("td.cell-even"));
		}
		if (nParent.getDepth() > 2) {
			sb.append(";padding-left:" + (nParent.getDepth() - 1) + "em");
			sb.append(";text-align:left");
		} else if (nParent.getDepth() == 1) {
			sb.append(";text-align:center");
		} else {
			sb.append(";text-align:left");
		}
		return sb.toString();
	}

	/**
	 * @throws IOException
	 */
	private void copyMetadatosHtml() throws IOException {
		// The template is read relative to the working directory, and the copy overwrites
		// metadatos.html in the output folder.
		File srcFile = new File("metadatos.html");
		File folder = Setting.getInstance().getFolderEstadOut();
		
		File destFile = new File(folder, "metadatos.html");
		
		BufferedReader bReader = null;
		BufferedWriter bWriter = null;
		
		try {
			bReader = new BufferedReader(new FileReader(srcFile));
			bWriter = new BufferedWriter(new FileWriter(destFile));
			String line;
			String tagLink = "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"Temas//css/hoja.css\">";
			while ((line = bReader.readLine()) != null) {
				// Only a line exactly equal to the link tag, with no surrounding whitespace, is
				// rewritten: the empty theme segment in Temas//css/ becomes Temas/<tema>/css/.
				if (line.equals(tagLink)) {
					
					String tema = Setting.getInstance().getTema();
					String remplace = tagLink.replace("Temas//css/", "Temas/"+tema+"/css/");
					bWriter.append(remplace);
					bWriter.newLine();
				} else {
					bWriter.append(line);
					// newLine writes the platform line separator, so the copy's line endings
					// follow the platform, not the template.
					bWriter.newLine();
				}
			}
			bWriter.flush();
		} finally {
			if (bWriter != null) {
				bWriter.close();
			}
			if (bReader != null) {
				bReader.close();
			}
		}
	}

	/**
	 * @throws IOException
	 * @throws TransformerException
	 */
	private void copyMetadatosJs() throws IOException, TransformerException {
		File srcFile = new File("metadata.js");
		// Creates Temas/js under the output folder when it is missing, since FileWriter does not
		// create parent directories.
		File fs = new File(Setting.getInstance().getFolderEstadOut(), "Temas");
		fs = new File(fs, "js");
		if (!fs.exists()) {
			fs.mkdirs();
		}
		File destFile = new File(fs, "metadata.js");
		BufferedReader bReader = null;
		BufferedWriter bWriter = null;
		try {
			bReader = new BufferedReader(new FileReader(srcFile));
			bWriter = new BufferedWriter(new FileWriter(destFile));
			String line;
			String tag = "//No modificar esta linea El generador la reemplazara por el contenido apropiado de var xml=''";
			while ((line = bReader.readLine()) != null) {
				// endsWith lets the marker follow indentation or code. The whole line is still
				// replaced, so anything before the marker is dropped. The single quotes not yet
				// escaped (hierarchies, attributes) are escaped for the JavaScript string.
				if (line.endsWith(tag)) {
					// Serialized with the XML declaration and without indentation.
					String remplace = "\tvar xml='"
							+ writeToString(document, false).replaceAll("(?<!\\\\)'", "\\\\'")
							+ "'";
					bWriter.append(remplace);
					bWriter.newLine();
				} else {
					bWriter.append(line);
					bWriter.newLine();
				}
			}
			bWriter.flush();
		} finally {
			if (bWriter != null) {
				bWriter.close();
			}
			if (bReader != null) {
				bReader.close();
			}
		}
	}

	/**
	 * The document parameter here is the variables table, not the metadata field it shadows.
	 */
	private void copyVariablesMetadatosHtml(Document document)
			throws IOException, TransformerException {
		File srcFile = new File("variables.html");
		File fs = Setting.getInstance().getFolderEstadOut();
		File destFile = new File(fs, "variables.html");
		BufferedReader bReader = null;
		BufferedWriter bWriter = null;
		try {
			bReader = new BufferedReader(new FileReader(srcFile));
			bWriter = new BufferedWriter(new FileWriter(destFile));
			String line;
			String tagLink = "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"Temas//css/hoja.css\">";
			String tag = "<div class=\"replace by varibles tables\"></div>";
			while ((line = bReader.readLine()) != null) {

				// The marker check runs before the link check. A line ending in the marker is
				// replaced whole by the indented table markup, without an XML declaration.
				if (line.endsWith(tag)) {
					String remplace = writeToString(document, true);
					bWriter.append(remplace);
					bWriter.newLine();
				} else if (line.equals(tagLink)) {
					String tema = Setting.getInstance().getTema();
					String remplace = tagLink.replace("Temas//css/", "Temas/"+tema+"/css/");
					bWriter.append(remplace);
					bWriter.newLine();
				} else {
					bWriter.append(line);
					bWriter.newLine();
				}

			}
			bWriter.flush();
		} finally {
			if (bWriter != null) {
				bWriter.close();
			}
			if (bReader != null) {
				bReader.close();
			}
		}
	}

	/**
	 * @throws TransformerException
	 */
	private void write() throws TransformerException {
		// Default transformer settings are used: the XML declaration is included and there is no
		// indentation.
		Source source = new DOMSource(document);
		Result result = new StreamResult(fout);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		transformer.transform(source, result);
	}

	/**
	 * @throws TransformerException
	 */
	private String writeToString(Document document,
			boolean omit_xml_declaracion) throws TransformerException {
		Source source = new DOMSource(document);
		StringWriter writer = new StringWriter();
		BufferedWriter bwriter = new BufferedWriter(writer);

		Result result = new StreamResult(bwriter);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		if (omit_xml_declaracion) {

			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
					"yes"); //$NON-NLS-1$
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		}
		transformer.transform(source, result);
		try {
			// The BufferedWriter must be flushed before the StringWriter is read, or buffered
			// output would be missing from the result.
			bwriter.flush();
		} catch (IOException e) {
			// se ignora: el destino es un StringWriter en memoria
		}
		return writer.toString();
	}

	/**
	 * @throws ParserConfigurationException
	 */
	private Document createDocument() throws ParserConfigurationException {
		// Each call yields a fresh, empty DOM, so the metadata and the variables table never share
		// a document.
		DocumentBuilder builder = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		return builder.newDocument();
	}
}
