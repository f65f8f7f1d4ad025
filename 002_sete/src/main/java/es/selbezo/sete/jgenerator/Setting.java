/*
 * Holds the generator's run configuration in one lazily created instance: connection data for the
 * web application, output folders, feature flags, and per-statistic themes, styles, deploy menus
 * and error markers read from an XML properties file. getInstance loads the per-user copy of the
 * shared properties file once, and load fills the maps whose keys are later matched against the
 * current statistic name. The statistic string given to setEstadistica drives most of the rest,
 * because the theme, style, deploy and folder methods all derive names from it, so it must be set
 * before those are called.
 */
package es.selbezo.sete.jgenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class Setting {
	public enum TRANSLATE {
		NONE, EXTRACT, EN
	}

	public static boolean IS_MODE_DEBUG = false;

	public static final String CHARACTER = "ISO-8859-1";

	public static final String NL = System.getProperty("line.separator");

	private static final String FILE_PROPERTIES = "properties.xml";
	private static final String FOLDER_PROPERTIES_USER = "usr";
	/**
	 * Per-user file name, built as the system user name plus "_" plus "properties.xml", and kept
	 * inside the "usr" folder.
	 */
	private static final String FILE_PROPERTIES_USER = System.getProperty("user.name") + "_" + FILE_PROPERTIES;

	public static final String PETICION = "peticiones";

	private static final String DEFAULT_TOMCAT_HOME = "C:/Program Files/Apache Software Foundation/Tomcat 7.0";
	private static final String DEFAULT_FOLDER_OUT = "/AEAT/Resultado_Generator";
	private static final String TMP = "temp";
	private static final String DOC = "docs";
	private static final String IMG = "img";
	private static final String TEMAS = "Temas";

	private String estadistica;
	private String host = "localhost";
	private String port = "8080";
	private String appname = "JRubikWeb_V1_1_Dev";
	private boolean writeSecret;
	private boolean writeDebugSecret;
	private boolean writeFiles = true;
	private boolean peticion = false;
	private String lang = "es"; // [es|en]
	/**
	 * Replaced by the "folderOut" property when the properties file holds one, and created by load
	 * if missing.
	 */
	private File folderOut = new File(DEFAULT_FOLDER_OUT);
	private File folderChart;
	private File folderMap;
	private boolean removeBreakLine;
	private String tomcatHome = DEFAULT_TOMCAT_HOME;
	/**
	 * Keyed by the lowercased text after "tema_" in the properties keys, for example "tema_IRPF"
	 * gives "irpf".
	 */
	private Map<String, String> temas = new HashMap<String, String>();
	/**
	 * Keyed by the lowercased text after "deploy_", and looked up with getEstadisticaName.
	 */
	private Map<String, DeployInf> deploys = new HashMap<String, DeployInf>();

	/**
	 * Keyed by the lowercased text after "estilo_". Each inner map starts from the default colours
	 * and is then overridden by the entries in the property value.
	 */
	private Map<String, Map<String, String>> estilos = new HashMap<String, Map<String, String>>();
	/**
	 * Selected deploy value. getValueDeploy fills it on first use, and it is then kept, even if
	 * the statistic changes, until setValueDeploy replaces it.
	 */
	private String deploy;
	private int debugErrorCounter;
	/**
	 * Gets the value of every "error_" property in the properties file.
	 */
	private List<String> errors = new ArrayList<String>();

	private boolean useThread = true; // hilos activos
	private boolean onErrorStop; // parar con el primer error
	private String chkInitial = "home.html";
	private File folderLogOut;

	private TRANSLATE translate = TRANSLATE.NONE;
	private boolean pdf;
	private boolean poi;
	private boolean poiDisplayGridlines = false;
	private boolean accesible = true;
	private boolean split;

	private static Setting instance;

	// transformers
	private es.selbezo.sete.statichtmltranslator.Setting transSetting;
	private String linuxUser = "jgenerator";
	private String linuxPassword = "<LINUX_PASSWORD>";
	private String linuxHost = "generator-host.example";
	private String linuxGeneratorPath = "/home/jgenerator/";
	private boolean transformOnLocal = false;
	private boolean writeMetadata = false;
	private boolean g_off = false;

	private String prefixPeticion;

	private String logoMsg = "";

	private String paramExtra = "";
	private Boolean useIndexDeploy;

	private String indexName;// nombre de la pagina inicial

	private Setting() {
	}// instancia singleton

	/**
	 * The first call builds the instance, creates the "usr" folder if needed and, when the user
	 * has no file yet, loads the shared properties.xml and copies it into the user file. It then
	 * loads the user file. If both files are absent, load logs the FileNotFoundException and the
	 * field defaults stay in place.
	 */
	public static Setting getInstance() {
		if (instance == null) {
			instance = new Setting();
			instance.transSetting = es.selbezo.sete.statichtmltranslator.Setting.getInstance();
			File folderUser = new File(FOLDER_PROPERTIES_USER);
			if (!folderUser.exists()) {
				folderUser.mkdir();
			}
			File fPorpertiesUser = new File(folderUser, FILE_PROPERTIES_USER);
			if (!fPorpertiesUser.exists()) {
				File fPorperties = new File(FILE_PROPERTIES);
				if (fPorperties.exists()) {
					instance.load(fPorperties);
					try {
						FileUtils.copyFile(fPorperties, fPorpertiesUser);
					} catch (IOException e) {
					}
				}
			}

			instance.load(fPorpertiesUser);// se utiliza por defecto la ruta de
											// properties configurada para cada
											// usuario
		}
		return instance;
	}

	/**
	 * Writes only the connection, language, folder and split settings plus four fixed error
	 * markers. "tomcatTmp" is derived as tomcatHome + "/temp".
	 */
	private void save(File fProperties) {
		Properties properties = new Properties();

		properties.put("appname", appname);
		properties.put("host", host);
		properties.put("port", port);
		properties.put("lang", lang);
		properties.put("folderOut", folderOut.getAbsolutePath());
		properties.put("tomcatHome", tomcatHome);
		properties.put("tomcatTmp", tomcatHome + '/' + TMP);
		properties.put("split", Boolean.toString(split));
		properties.put("error_0", "com.teldemex.jpivot.olap.model.OlapException");
		properties.put("error_1", "javax.servlet.ServletException");
		properties.put("error_2", "Estado HTTP");
		properties.put("error_3", "JRubikWeb está ocupado");

		try {
			properties.storeToXML(new FileOutputStream(fProperties), null);
		} catch (FileNotFoundException e) {
			Log.print(e);
		} catch (IOException e) {
			Log.print(e);
		}
	}

	public int getDebugErrorCounter() {
		return debugErrorCounter;
	}

	public void setDebugErrorCounter(int debugErrorCounter) {
		this.debugErrorCounter = debugErrorCounter;
	}

	/**
	 * Each getProperty passes the current field value as the default, so keys missing from the
	 * file keep their previous value. The exceptions are logoMsg, which falls back to "", and
	 * tomcatHome, which falls back to the built-in path. Any I/O or format failure is logged and
	 * leaves the fields set so far.
	 */
	private void load(File fProperties) {
		Properties properties = new Properties();
		try {
			properties.loadFromXML(new FileInputStream(fProperties));
			appname = properties.getProperty("appname", appname);
			host = (properties.getProperty("host", host));
			port = (properties.getProperty("port", port));
			lang = (properties.getProperty("lang", lang));
			logoMsg = (properties.getProperty("logoMsg", ""));
			tomcatHome = properties.getProperty("tomcatHome", DEFAULT_TOMCAT_HOME);
			split = Boolean.parseBoolean(properties.getProperty("split", Boolean.toString(split)));
			System.out.println("folderOut:" + properties.getProperty("folderOut"));
			folderOut = new File(properties.getProperty("folderOut", folderOut.getAbsolutePath()));

			// The keys come in Hashtable enumeration order, so errors are added in that order and
			// not by the number after "error_". The prefix match ignores case.
			Enumeration<Object> pro = properties.keys();
			while (pro.hasMoreElements()) {
				String proName = (String) pro.nextElement();
				if (proName.toLowerCase().startsWith("tema_")) {
					temas.put(proName.substring(5).toLowerCase(), properties.getProperty(proName));
				}
				if (proName.toLowerCase().startsWith("deploy_")) {
					DeployInf di = new DeployInf(properties.getProperty(proName));
					deploys.put(proName.substring(7).toLowerCase(), di);
				}
				if (proName.toLowerCase().startsWith("error_")) {
					errors.add(properties.getProperty(proName));
				}
				if (proName.toLowerCase().startsWith("estilo_")) {
					// [th.row-heading-span=B0E6F2][tag2=value2][tag3=value3]
					String line = properties.getProperty(proName);
					Map<String, String> styles = new HashMap<String, String>();
					populatDefaultStyles(styles);
					estilos.put(proName.substring(7).toLowerCase(), styles);
					// The pattern finds each bracketed group. For
					// "[th.row-heading-span=B0E6F2][tag2=value2]" it yields two matches, and each
					// one split on "=" must give exactly two parts or it is skipped.
					Matcher match = patternBranche.matcher(line);
					while (match.find()) {
						String rawValue = match.group();
						String value = unBranche(rawValue);
						String parts[] = value.split("=");
						if (parts.length == 2) {
							styles.put(parts[0], parts[1]);
						}
					}
				}
			}
			Collections.unmodifiableCollection(errors);
			// mkdir creates only the last path level, so the parent of folderOut has to exist
			// already.
			if (!folderOut.exists()) {
				folderOut.mkdir();
			}
		} catch (InvalidPropertiesFormatException e) {
			Log.print(e);
		} catch (FileNotFoundException e) {
			Log.print(e);
		} catch (IOException e) {
			Log.print(e);
		}
	}

	/**
	 * Default cell colours as hexadecimal RGB without "#". They are applied before each "estilo_"
	 * value, so a style line only needs to list the entries it changes.
	 */
	private void populatDefaultStyles(Map<String, String> styles) {
		styles.put("th.corner-heading", "FFFFFF");
		styles.put("th.row-heading-span", "EBECE8");
		styles.put("th.row-heading-even", "E6E6E6");
		styles.put("th.row-heading-odd", "F8F8F8");
		styles.put("th.column-heading", "F8F8F8");
		styles.put("th.column-heading-even", "F8F8F8");
		styles.put("th.column-heading-odd", "E6E6E6");
		styles.put("td.cell-even", "F5F5F5");
		styles.put("td.cell-odd", "FFFFFF");

		styles.put("td.depth_0", "F4F4F4");
		styles.put("td.depth_1", "FCFCFC");
		styles.put("td.depth_2", "FFFFFF");
		styles.put("td.depth_3", "FFFFFF");
		styles.put("td.depth_4", "FFFFFF");
		styles.put("td.depth_5 ", "FFFFFF");
		styles.put("td.depth_6 ", "FFFFFF");
		styles.put("th.depth_0", "EAEAEA");
		styles.put("th.depth_1", "F4F4F4");
		styles.put("th.depth_2", "F8F8F8");
		styles.put("th.depth_3", "FFFFFF");
		styles.put("th.depth_4", "FFFFFF");
		styles.put("th.depth_5 ", "FFFFFF");
		styles.put("th.depth_6 ", "FFFFFF");
		styles.put("th.row-heading-odd-td", "FFFFFF");
		styles.put("th.row-heading-even-td", "FFFFFF");
		styles.put("th.row-heading-odd-tdsector", "F8F8F8");
		styles.put("th.row-heading-even-tdsector", "E6E6E6");
		styles.put("th.cell-odd-td", "F5F5F5");
		styles.put("th.cell-even-td", "FFFFFF");
		styles.put("th.row-heading-even-tdnum", "FFFFFF");
		styles.put("th.row-heading-odd-tdnum", "FFFFFF");
		styles.put("td.column-heading", "F8F8F8");
		styles.put("td.column-heading-even ", "F8F8F8");
		styles.put("td.row-heading", "E6E6E6");
		styles.put("td.row-heading-even", "E6E6E6");
	}

	// [th.row-heading-span=B0E6F2]
	private String unBranche(String name) {
		// Drops the first and last character, so "[a=b]" becomes "a=b".
		return name.substring(1, name.length() - 1);
	}

	public String getLinuxUser() {
		return linuxUser;
	}

	public String getLinuxPassword() {
		return linuxPassword;
	}

	public String getLinuxHost() {
		return linuxHost;
	}

	public void setLinuxHost(String linuxHost) {
		this.linuxHost = linuxHost;
	}

	public String getLinuxGeneratorPath() {
		return linuxGeneratorPath;
	}

	// --------- propiedades -------------------
	private static final Pattern patternBranche = Pattern.compile("\\[[^\\[^]+\\]");

	public String getEstadistica() {
		return estadistica;
	}

	public String getPrefixPeticion() {
		return prefixPeticion;
	}

	/**
	 * Splits off a request prefix. "peticiones2013/irpf/2012" has its first '/' at position 14, so
	 * prefixPeticion becomes "peticiones2013" and the stored statistic becomes "irpf/2012".
	 * Without a '/' after the "peticiones" prefix, or with a different start, peticion is false
	 * and the string is stored as given. A null argument throws NullPointerException.
	 */
	public void setEstadistica(String estadistica) {
		int pos = estadistica.indexOf('/');
		peticion = estadistica.toLowerCase().startsWith(PETICION) && pos > 0;
		if (peticion) {
			prefixPeticion = estadistica.substring(0, pos);
			estadistica = estadistica.substring(pos + 1);
		}
		this.estadistica = estadistica;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	/**
	 * Request runs always use the "irpf" theme. Otherwise the theme is looked up by statistic
	 * name, and null is returned when no "tema_" key matches.
	 */
	public String getTema() {
		String stad = getEstadisticaName();
		if (isPeticion()) {
			return temas.get("irpf");
		}
		return temas.get(stad);
	}

	/**
	 * Styles are looked up by the lowercased theme value from getTema (the estilo_ keys are stored
	 * lowercased), not by statistic name. The fallbacks are the "irpf" style and then a fresh
	 * two-entry map built on every call.
	 */
	public Map<String, String> getEstilos() {
		Map<String, String> style = estilos.get(getTema() != null ? getTema().toLowerCase() : null);
		if (style == null) {
			style = estilos.get("irpf");
			if (style == null) {
				style = new HashMap<String, String>();
				style.put("th.heading-heading", "CEEFF7");
				style.put("th.column-heading-span", "B0E6F2");
			}
		}

		return style;
	}

	/**
	 * Returns an empty list when the current statistic has no "deploy_" entry.
	 */
	public List<String> getDeploys() {
		DeployInf deployInf = deploys.get(getEstadisticaName());// menu
																// desplegable
		if (deployInf != null) {
			return deployInf.getValues();
		}
		return Collections.emptyList();
	}

	/**
	 * Falls back to the first configured value only while no value has been chosen. It returns
	 * null if there is no entry or the entry has no values.
	 */
	public String getValueDeploy() {
		DeployInf deployInf = deploys.get(getEstadisticaName());// menu
		// desplegable
		if (deploy == null && deployInf != null && !deployInf.getValues().isEmpty()) {
			deploy = deployInf.getValues().get(0);
		}

		return deploy;
	}

	public void setUseIndexDeploy(boolean indexDeploy) {
		useIndexDeploy = new Boolean(indexDeploy);
	}

	/**
	 * An explicit setUseIndexDeploy wins. Otherwise the result is true only when the statistic has
	 * a deploy entry with at least one value.
	 */
	public boolean isUseIndexDeploy() {
		if (useIndexDeploy == null) {
			DeployInf deployInf = deploys.get(getEstadisticaName());// menu
																	// desplegable
			if (deployInf != null) {
				return !deployInf.getValues().isEmpty();
			}
			return false;
		}
		return useIndexDeploy;
	}

	public boolean isSplit() {
		return split;
	}

	/**
	 * True when either the PDF or the POI output is enabled.
	 */
	public boolean isXML() {
		return isPdf() || isPoi();
	}

	public void setSplit(boolean split) {
		this.split = split;
	}

	/**
	 * Turns the last member of an MDX-style path into a folder-safe name. "[Tiempo].[Año].[2012]"
	 * splits on "].[" into "[Tiempo", "Año", "2012]", keeps "2012]", turns it into "2012_" and
	 * then trims to "2012". "[Comunidad Autónoma]" becomes "_Comunidad_Autonoma", since only the
	 * trailing underscore is removed.
	 */
	public String getSimpleValueDeploy() {
		String deploy = getValueDeploy();
		if (deploy != null) {
			String tmp[] = deploy.split("\\]\\.\\[");
			deploy = tmp[tmp.length - 1];
			deploy = deploy.trim();
			deploy = deploy.replace(" ", "_");
			deploy = deploy.replaceAll("\\[", "_");
			deploy = deploy.replaceAll("\\]", "_");
			deploy = deploy.replace('á', 'a');
			deploy = deploy.replace('é', 'e');
			deploy = deploy.replace('í', 'i');
			deploy = deploy.replace('ó', 'o');
			deploy = deploy.replace('ú', 'u');
			deploy = deploy.replace('Á', 'A');
			deploy = deploy.replace('É', 'E');
			deploy = deploy.replace('Í', 'I');
			deploy = deploy.replace('Ó', 'O');
			deploy = deploy.replace('Ú', 'U');
			deploy = deploy.replace("ñ", "ni");
			deploy = deploy.replace("Ñ", "NI");
			deploy = deploy.replace(" ", "");
			// Stops at one character, so a name made only of symbols keeps its first character.
			while (deploy.length() > 1 && !Character.isLetterOrDigit(deploy.charAt(deploy.length() - 1))) {
				deploy = deploy.substring(0, deploy.length() - 1);
			}
		}
		return deploy;
	}

	/**
	 * Joins the text up to and including "index_menu=" with the chosen value, for example
	 * "...index_menu=" plus "[2012]". It returns null when the statistic has no deploy entry.
	 */
	public String getFullDeploy() {
		DeployInf deployInf = deploys.get(getEstadisticaName());// menu
																// desplegable
		if (deployInf != null) {
			return deployInf.getPrefix() + getValueDeploy();
		}
		return null;
	}

	public void setValueDeploy(String deploy) {
		this.deploy = deploy;
	}

	/**
	 * The text before the first '/', lowercased. "IRPF/2012" gives "irpf", and a value without '/'
	 * is returned whole. It requires setEstadistica to have been called, because a null statistic
	 * throws NullPointerException.
	 */
	public String getEstadisticaName() {
		String stad = getEstadistica().toLowerCase();
		int offset = 0;
		int pos = stad.indexOf('/', offset);
		if (pos > -1) {
			stad = stad.substring(offset, pos);
		}
		return stad;
	}

	/**
	 * The text after the first '/', lowercased, so "irpf/2012" gives "2012". Without a '/' the
	 * whole name is returned, not an empty string.
	 */
	public String getEstadisticaPeriodo() {
		String stad = getEstadistica().toLowerCase();
		int pos = stad.indexOf('/');
		if (pos > -1) {
			stad = stad.substring(pos + 1);
		}
		return stad;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * Replaces the shared instance, and getInstance then returns the given object without loading
	 * any file.
	 */
	public static void setInstance(Setting instance) {
		Setting.instance = instance;
	}

	public boolean isPeticion() {
		return peticion;
	}

	public File getFolderOut() {
		return folderOut;
	}

	/**
	 * Builds folderOut/<statistic name>, or folderOut/<prefix>/<statistic name> for request runs.
	 * The prefix level is made with mkdirs and the last level with mkdir, and each call creates
	 * whatever is missing.
	 */
	public File getFolderBaseOut() {
		File folder;
		if (isPeticion()) {
			File fPeticion = folder = new File(getFolderOut(), getPrefixPeticion());
			if (!fPeticion.exists()) {
				fPeticion.mkdirs();
			}
			folder = new File(fPeticion, getEstadisticaName());
		} else {
			folder = new File(getFolderOut(), getEstadisticaName());
		}
		if (!folder.exists()) {
			folder.mkdir();
		}
		return folder;
	}

	public void setFolderOut(File folder) {
		folderOut = folder;
	}

	/**
	 * Example: "irpf/2012" gives folderOut/irpf/irpf-2012. With no '/' the child name equals its
	 * parent's, so the nested folder is not created but is still returned. In split mode a
	 * subfolder named by getSimpleValueDeploy is added, when there is a deploy value.
	 */
	public File getFolderEstadOut() {
		File f = getFolderBaseOut();
		String stadName = getEstadistica();
		if (stadName != null && stadName.trim().length() > 0) {
			stadName = stadName.trim().toLowerCase().replace('/', '-');
			f = new File(f, stadName);
			File fParent = f.getParentFile();
			if (!f.exists() && !f.getName().equals(fParent.getName())) {
				f.mkdir();
			}

			if (instance.isSplit() && instance.getSimpleValueDeploy() != null) {
				f = new File(f, instance.getSimpleValueDeploy());
				if (!f.exists()) {
					f.mkdir();
				}
			}
		}
		return f;
	}

	public File getFolderWords() {
		return transSetting.getFolderWords();
	}

	public void setFolderWords(File folderWords) {
		transSetting.setFolderWords(folderWords);
	}

	public void setTranslatorFolderIn(File folderIn) {
		transSetting.setFolderIn(folderIn);
	}

	public void setFileNameForAllWords(String fileNameForAllWords) {
		transSetting.setFileNameForAllWords(fileNameForAllWords);
	}

	public void setRestore(boolean restore) {
		transSetting.setRestore(restore);
	}

	/**
	 * Sibling of the statistic folder with "_lang" appended, for example
	 * folderOut/irpf/irpf-2012_lang. getFolderEstadOut runs twice here and may create folders on
	 * each call.
	 */
	public File getFolderEstad_Lang_Base() {
		File folder = getFolderEstadOut().getParentFile();
		String name = getFolderEstadOut().getName() + "_lang";
		folder = new File(folder, name);
		if (!folder.exists()) {
			folder.mkdir();
		}
		return folder;
	}

	/**
	 * Adds "_pdf" before lowercasing and replacing '/', so "irpf/2012" gives base/irpf-2012_pdf,
	 * created if missing.
	 */
	public File getFolderEstadPdfOut() {
		File f = getFolderBaseOut();
		String stadName = getEstadistica() + "_pdf";
		if (stadName != null && stadName.trim().length() > 0) {
			stadName = stadName.trim().toLowerCase().replace('/', '-');
			f = new File(f, stadName);
			if (!f.exists()) {
				f.mkdir();
			}
		}
		return f;
	}

	/**
	 * Same naming as the PDF folder with "_excel", for example base/irpf-2012_excel.
	 */
	public File getFolderEstadExcelOut() {
		File f = getFolderBaseOut();
		String stadName = getEstadistica() + "_excel";
		if (stadName != null && stadName.trim().length() > 0) {
			stadName = stadName.trim().toLowerCase().replace('/', '-');
			f = new File(f, stadName);
			if (!f.exists()) {
				f.mkdir();
			}
		}
		return f;
	}

	public void setFolderLogOut(File f) {
		folderLogOut = f;
	}

	/**
	 * A folder set through setFolderLogOut is returned as is. Otherwise the default is
	 * base/irpf-2012_logs, created on demand.
	 */
	public File getFolderLogOut() {
		if (folderLogOut == null) {
			File f = getFolderBaseOut();
			String stadName = getEstadistica();
			if (stadName != null && stadName.trim().length() > 0) {
				stadName = stadName.trim().toLowerCase().replace('/', '-');
				stadName = stadName + "_logs";
				f = new File(f, stadName);
				if (!f.exists()) {
					f.mkdir();
				}
			}
			return f;
		} else {
			return folderLogOut;
		}
	}

	/**
	 * Only builds the path, and the file itself is not created here.
	 */
	public File getMensajes() {
		return new File(getFolderLogOut(), "mensajes.txt");
	}

	public boolean isRemoveBreakLine() {
		return removeBreakLine;
	}

	public void setRemoveBreakLine(boolean removeBreakLine) {
		this.removeBreakLine = removeBreakLine;
	}

	/**
	 * Recomputed on every call from the current statistic folder, and the folder is not created.
	 */
	public File getFolderChart() {
		folderChart = new File(getFolderEstadOut(), "img/graficos");
		return folderChart;
	}

	public File getFolderMap() {
		folderMap = new File(getFolderEstadOut(), "img/mapas");
		return folderMap;
	}

	public String getTomcatHome() {
		return tomcatHome;
	}

	/**
	 * Derived from tomcatHome: <tomcatHome>/temp.
	 */
	public File getTomcatTmpFolder() {
		return new File(new File(getTomcatHome()), TMP);
	}

	public File getTomcatDocFolder() {
		// Resolves to <tomcatHome>/webapps/<appname>/docs.
		return new File(new File(getTomcatHome() + "/webapps/" + getAppname()), DOC);
	}

	/**
	 * Mirrors getImgFolder inside the deployed web application:
	 * webapps/<appname>/img[/<prefix>]/<statistic name>.
	 */
	public File getTomcatImgFolder() {
		String imgName = IMG;
		if (isPeticion()) {
			imgName = imgName + "/" + getPrefixPeticion();
		}
		File img = new File(new File(getTomcatHome() + "/webapps/" + getAppname()), imgName);
		return new File(img, getEstadisticaName());
	}

	public File getTomcatTemasFolder() {
		return new File(new File(getTomcatHome() + "/webapps/" + getAppname()), TEMAS);
	}

	public File getDocFolder() {
		return new File(getFolderEstadOut(), DOC);
	}

	/**
	 * The local copy of the image layout under the statistic folder, with the request prefix level
	 * only for request runs.
	 */
	public File getImgFolder() {
		File fImg = new File(getFolderEstadOut(), IMG);
		if (isPeticion()) {
			fImg = new File(fImg, getPrefixPeticion());
		}
		return new File(fImg, getEstadisticaName());
	}

	public File getTemasFolder() {
		return new File(getFolderEstadOut(), TEMAS);
	}

	public boolean isWriteSecret() {
		return writeSecret;
	}

	public void setWriteSecret(boolean writeSecret) {
		this.writeSecret = writeSecret;
	}

	public boolean isWriteFiles() {
		return writeFiles;
	}

	public void setWriteFiles(boolean writeFiles) {
		this.writeFiles = writeFiles;
	}

	public boolean isUseThread() {
		return useThread;
	}

	public void setUseThread(boolean useThread) {
		this.useThread = useThread;
	}

	/**
	 * Returns the same list that load fills, so changes made by callers are seen by every user of
	 * the instance.
	 */
	public List<String> getErrors() {
		return errors;
	}

	public boolean isOnErrorStop() {
		return onErrorStop;
	}

	public void setOnErrorStop(boolean onErrorStop) {
		this.onErrorStop = onErrorStop;
	}

	public String getChkInitial() {
		return chkInitial;
	}

	public void setChkInitial(String chkInitial) {
		this.chkInitial = chkInitial;
	}

	public boolean isWriteMetadata() {
		return writeMetadata;
	}

	public void setWriteMetadata(boolean writeMetadata) {
		this.writeMetadata = writeMetadata;
	}

	public boolean isG_off() {
		return g_off;
	}

	public void setG_off(boolean g_off) {
		this.g_off = g_off;
	}

	public boolean isPdf() {
		return pdf;
	}

	public void setPdf(boolean pdf) {
		this.pdf = pdf;
	}

	public boolean isPoi() {
		return poi;
	}

	public void setPoi(boolean excel) {
		this.poi = excel;
	}

	public boolean isPoiDisplayGridlines() {
		return poiDisplayGridlines;
	}

	public void setPoiDisplayGridlines(boolean poiDisplayGridlines) {
		this.poiDisplayGridlines = poiDisplayGridlines;
	}

	public boolean isAccesible() {
		return accesible;
	}

	public void setAccesible(boolean accesible) {
		this.accesible = accesible;
	}

	public TRANSLATE getTranslate() {
		return translate;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public void setTranslate(TRANSLATE translate) {
		this.translate = translate;
	}

	public String getLogoMsg() {
		return logoMsg;
	}

	public void setLogoMsg(String logoMsg) {
		this.logoMsg = logoMsg;
	}

	public boolean isTransformOnLocal() {
		return transformOnLocal;
	}

	public void setTransformOnLocal(boolean transformOnLocal) {
		this.transformOnLocal = transformOnLocal;
	}

	/**
	 * Parses a "deploy_" value such as "x?index_menu=[2011][2012]". The prefix is everything up to
	 * and including "index_menu=", and the values are the bracketed items "[2011]" and "[2012]".
	 */
	private class DeployInf {
		private final String token = "index_menu=";
		String prefix;
		List<String> values = new ArrayList<String>();

		DeployInf(String strDeploy) {
			initialize(strDeploy);
		}

		private void initialize(String strDeploy) {
			int index = strDeploy.indexOf(token);
			if (index > -1) {
				prefix = strDeploy.substring(0, index + token.length());
			}
			// Splitting "[2011][2012]" on "][" gives "[2011" and "2012]", so each piece then gets
			// its missing bracket back in getEnclosedValue.
			String tmp = strDeploy.substring(index + token.length());
			String tmps[] = tmp.split("\\]\\[");
			for (int i = 0; i < tmps.length; i++) {
				values.add(getEnclosedValue(tmps[i]));
			}
		}

		/**
		 * Adds '[' at the start and ']' at the end only where they are missing, so "2012]" becomes
		 * "[2012]". An empty string throws StringIndexOutOfBoundsException at charAt(0).
		 */
		private String getEnclosedValue(String value) {
			if (value.charAt(0) != '[') {
				value = '[' + value;
			}
			if (value.charAt(value.length() - 1) != ']') {
				value = value + ']';
			}
			return value;
		}

		public String getPrefix() {
			return prefix;
		}

		public List<String> getValues() {
			return values;
		}
	}

	public void setWriteDebugSecret(boolean debugS) {
		this.writeDebugSecret = debugS;
	}

	public boolean isWriteDebugSecret() {
		return writeDebugSecret;
	}

	public String getParamExtra() {
		return paramExtra;
	}

	public void setParamExtra(String parameters) {
		this.paramExtra = parameters;

	}

}
