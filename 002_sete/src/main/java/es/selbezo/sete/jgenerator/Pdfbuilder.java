/*
 * Generates PDF reports from the statistics output folder, either on this machine or on a remote
 * Linux host, once per configured deploy value. build picks the mode from Setting, and each mode
 * sets the current deploy on the shared Setting before each folder build, so every path derived
 * from it changes per pass. Local mode runs a bundled xsltproc to turn mapa.xml into an FO file,
 * then renders that file to PDF with Apache FOP through an identity transform. Server mode zips
 * the output folder, uploads it with PSCP, runs xsltproc and a PDF script through PLINK, and
 * downloads the PDF. main and buildPdf expose the FOP rendering step on its own, and the
 * useMsgError field decides which log receives output from launched processes.
 */
package es.selbezo.sete.jgenerator;

import es.selbezo.sete.util.TimeFormatter;
import es.selbezo.sete.util.Zip;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;

public class Pdfbuilder {
  /**
   * Lazily created singleton, used only by main through getInstance.
   */
  private static Pdfbuilder instance = null;
  private Setting setting;
  /**
   * When true, println sends lines to the generation-error log instead of the normal log;
   * executePlink and executePscp set it before each call to print.
   */
  private boolean useMsgError;

  public Pdfbuilder() {
    super();
    this.setting = Setting.getInstance();
  }

  private static Pdfbuilder getInstance() {
    if (Pdfbuilder.instance == null) {
      Pdfbuilder.instance = new Pdfbuilder();
    }
    return Pdfbuilder.instance;
  }

  /**
   * Each call uses a fresh instance, not the singleton; the instances share only the Setting
   * singleton.
   */
  static void build() {
    if (Setting.getInstance().isTransformOnLocal()) {
      new Pdfbuilder().buildOnLocal();
    } else {
      new Pdfbuilder().buildOnServer();
    }
  }

  /**
   * With no deploys the folder is built once, with whatever deploy value Setting already holds;
   * otherwise it is built once per deploy, in list order.
   */
  private void buildOnLocal() {
    if (this.setting.getDeploys().isEmpty()) {
      this.buildFolderOnLocal();
    } else {
      for (final String deploy : this.setting.getDeploys()) {
        this.setting.setValueDeploy(deploy);
        this.buildFolderOnLocal();
      }
    }
  }

  private void buildOnServer() {
    if (this.setting.getDeploys().isEmpty()) {
      this.buildFolderOnServer();
    } else {
      for (final String deploy : this.setting.getDeploys()) {
        this.setting.setValueDeploy(deploy);
        this.buildFolderOnServer();
      }
    }
  }

  private void buildFolderOnLocal() {
    File f = new File(".");
    String currentPath = f.getAbsolutePath();
    // The absolute path of "." ends in ".", so dropping the last character leaves the working
    // directory with a trailing separator: "C:\app\." becomes "C:\app\", then "C:/app/".
    currentPath = currentPath.substring(0, currentPath.length() - 1);
    currentPath = this.getWinPath(currentPath);

    // calcular el comman
    String exePath = currentPath + "docBook/libxml32/bin/xsltproc";
    exePath = this.getWinPath(exePath);
    f = new File(exePath);
    // Pattern is folder/name-periodo[_deploy].fo; for name "est", periodo "P1" and split deploy
    // "a" this gives ".../est-P1_a.fo".
    String outputPath = this.setting.getFolderEstadPdfOut() + "/" + this.setting.getEstadisticaName() + "-" + this.setting.getEstadisticaPeriodo();
    if (this.setting.isSplit()) {
      outputPath = outputPath + "_" + this.setting.getSimpleValueDeploy();
    }
    outputPath = outputPath + ".fo";
    outputPath = this.getWinPath(outputPath);

    String xinclude = currentPath + "docBook/docbook-xsl-1.76.1/fo/" + this.setting.getEstadisticaName() + ".xsl";
    xinclude = this.getWinPath(xinclude);
    f = new File(xinclude);
    // Falls back to the generic estadistica.xsl when there is no stylesheet named after the
    // statistic.
    if (!f.exists()) {
      xinclude = currentPath + "docBook/docbook-xsl-1.76.1/fo/" + "estadistica" + ".xsl";
    }

    String htmlIn = this.setting.getFolderEstadOut().getAbsolutePath() + "/mapa.xml";
    htmlIn = this.getWinPath(htmlIn);
    final File fFo = new File(outputPath);
    // The old FO is removed first so that, if xsltproc fails, FOP does not render a stale file
    // from an earlier run.
    if (fFo.exists()) {
      fFo.delete();
    }
    // xsltproc receives the output path, the --xinclude flag, the stylesheet and then the input
    // document; as an array, each path stays one argument even if it contains spaces.
    final String[] commands = { exePath, "--output", outputPath, "--xinclude", xinclude, htmlIn };

    Log.println("commands:");
    // Logs each argument on its own indented line.
    for (int i = 0; i < commands.length; i++) {
      if ( (i) % 2 == 1) {
        Log.println("\t" + commands[i] + " ");
      } else {
        Log.println("\t" + commands[i] + " ");
      }
    }
    try {
      long t1 = System.currentTimeMillis();
      final Process process = Runtime.getRuntime().exec(commands);
      // Reading stderr to its end blocks until xsltproc closes it, so the timing and the FOP step
      // start only after the FO is written; useMsgError is never set on this path, so lines go to
      // the normal log.
      this.print(process.getErrorStream(), true);
      long t2 = System.currentTimeMillis();

      Log.println("Generado fichero: " + outputPath + " en: " + TimeFormatter.format(t2 - t1));

      String foPath = outputPath;
      // Swaps the trailing "fo" for "pdf": "est-P1.fo" becomes "est-P1.pdf".
      final String pdfPath = foPath.substring(0, foPath.length() - 2) + "pdf";
      final File fPdf = new File(pdfPath);
      if (fPdf.exists()) {
        fPdf.delete();
      }
      // The config, the base URL and the font base all point under docBook/fop in the working
      // directory, so relative references in the config resolve there.
      String foConfig = currentPath + "docBook/fop/conf/fop.xconf";
      foConfig = this.getWinPath(foConfig);
      OutputStream out = null;
      t1 = System.currentTimeMillis();
      try {
        // Step 1: Construct a FopFactory
        final FopFactory fopFactory = FopFactory.newInstance();
        fopFactory.setUserConfig(new File(foConfig));
        fopFactory.setBaseURL(new File(currentPath + "docBook/fop").toURI().toURL().toString());
        final File baseFonts = new File(currentPath + "docBook/fop/fonts");
        fopFactory.getFontManager().setFontBaseURL(baseFonts.toURI().toURL().toString());
        // Step 3: Setup output stream.
        out = new BufferedOutputStream(new FileOutputStream(new File(pdfPath)));

        // Step 4: Construct fop with desired output format
        final Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);
        // Step 5: Setup JAXP using identity transformer
        final TransformerFactory factory = TransformerFactory.newInstance();
        final Transformer transformer = factory.newTransformer(); // identity transformer
        // Step 6: Setup input and output for XSLT transformation
        // Setup input stream
        final Source src = new StreamSource(new File(foPath));

        // Resulting SAX events (the generated FO) must be piped through to FOP
        final Result res = new SAXResult(fop.getDefaultHandler());

        // Step 7: Start XSLT transformation and FOP processing
        transformer.transform(src, res);
      } catch (final Exception e) {

        // Failures are logged and counted as generation errors; the timing line below is still
        // printed.
        Log.print(e);
        Log.printGenerationError(e.toString());
      } finally {
        if (out != null) {
          // Closing flushes the buffered stream; without it the end of the PDF could be lost.
          IOUtils.closeQuietly(out);

        }
      }
      t2 = System.currentTimeMillis();

      Log.println("Generado PDF: " + pdfPath + " en: " + TimeFormatter.format(t2 - t1));

    } catch (IOException e) {
      // Only errors from launching xsltproc reach here; FOP failures are handled by the inner
      // catch.
      Log.println(e.getLocalizedMessage());
      Log.print(e);
    }
  }

  private void buildFolderOnServer() {
    // The user name makes the remote work directory per user: linuxGeneratorPath plus the user
    // name.
    String localUser = System.getProperty("user.name");
    File f = new File(".");
    String currentPath = f.getAbsolutePath();
    currentPath = currentPath.substring(0, currentPath.length() - 1);
    currentPath = this.getWinPath(currentPath);

    String exePath = currentPath + "docBook/libxml32/bin/xsltproc";
    exePath = this.getWinPath(exePath);
    f = new File(exePath);

    String outputPath = this.setting.getFolderEstadPdfOut() + "/" + this.setting.getEstadisticaName() + "-" + this.setting.getEstadisticaPeriodo();
    if (this.setting.isSplit()) {
      outputPath = outputPath + "_" + this.setting.getSimpleValueDeploy();
    }
    // Unlike in local mode, no extension is added here; this path is the base for the ".zip" and
    // ".pdf" files.
    outputPath = this.getWinPath(outputPath);

    String xinclude = currentPath + "docBook/docbook-xsl-1.76.1/fo/" + this.setting.getEstadisticaName() + ".xsl";
    xinclude = this.getWinPath(xinclude);
    f = new File(xinclude);
    if (!f.exists()) {
      xinclude = currentPath + "docBook/docbook-xsl-1.76.1/fo/" + "estadistica" + ".xsl";
    }

    File zipOut;
    zipOut = new File(outputPath + ".zip");
    if (zipOut.exists()) {
      zipOut.delete();
    }

    String linuxBasePath = this.setting.getLinuxGeneratorPath();
    String linuxPath = linuxBasePath + localUser;
    try {
      Log.println("\n\tGenerado fichero: " + zipOut.getAbsolutePath());

      Zip.zip(this.setting.getFolderEstadOut(), zipOut);
      String linuxCommand = "ls " + linuxPath;

      // The exit status of "ls" tells whether the remote directory exists; if it does not, the
      // directory is created, and a failure aborts the build.
      int result = this.executePlink(linuxCommand, false);
      if (result != 0) {
        linuxCommand  = "mkdir " + linuxPath;
        result = this.executePlink(linuxCommand, true);
        if (result != 0) {
          throw new Exception("Fallo Creando '" + linuxPath + "'." );
        }
      }else {
        linuxCommand="rm -r " + linuxPath + "/*";
      }

      String linuxZipPath = linuxPath + "/" + zipOut.getName();
      // put=true uploads the local zip to the remote directory.
      result = this.executePscp(this.getWinPath(zipOut.getAbsolutePath()), linuxZipPath, true, true);
      if (result != 0) {
        throw new Exception("Fallo subiendo '" + linuxZipPath + "' al servidor");
      }

      linuxCommand = "unzip -o " + linuxZipPath + " -d " +  linuxPath;
      Log.println("\n\t" + linuxCommand);
      // The -o flag overwrites files left from earlier runs without prompting.
      result = this.executePlink(linuxCommand, false);
      if (result != 0) {
        throw new Exception("Fallo unzip '" + linuxZipPath + "' en el servidor");
      }

      String html = linuxPath;
      if (this.setting.isSplit()) {
        html = html +"/" + this.setting.getSimpleValueDeploy();
      } else {
        // Without split, the folder is the zip name minus ".zip": "est-P1.zip" gives
        // linuxPath/est-P1.
        html = html + '/' + zipOut.getName().substring(0, zipOut.getName().length() - 4);
      }


      // Slashes are escaped because the paths go inside a sed s/// expression whose delimiter is
      // "/".
      String remplace = html.replace("/", "\\/");

      // Local output folder with forward slashes, escaped the same way, so it can be matched in
      // the extracted files.
      String target = this.getWinPath(this.setting.getFolderEstadOut().getAbsolutePath()).replace("/", "\\/");

      // Replace the local output folder path with the remote one in every extracted file
      linuxCommand = "grep -rl  '" + target + "' " + html + " | xargs sed -i 's/" + target + "/" + remplace + "/g'";

      result = this.executePlink(linuxCommand, true);

      // 123 is accepted as well as 0: GNU xargs returns 123 when an invocation of its command
      // exits with a status from 1 to 125.
      if (result != 0 && result != 123) {
        throw new Exception("Fallo grep '" + html + "' en el servidor");
      }

      // Maps the local stylesheet path onto the remote generator folder:
      // "C:/app/docBook/.../est.xsl" becomes linuxBasePath + "generator/docBook/.../est.xsl", and
      // the file is uploaded there.
      String xincludeLinux = xinclude.replace(currentPath, linuxBasePath + "generator/");
      result = this.executePscp(xinclude, xincludeLinux, true, true);

      html = html + "/mapa.xml";
      // The FO name is the zip name with "zip" replaced by "fo": "est-P1.zip" gives "est-P1.fo".
      String fo = linuxPath + '/' + zipOut.getName().substring(0, zipOut.getName().length() - 3) + "fo";

      linuxCommand = "xsltproc --output " + fo + " --xinclude " + xincludeLinux + " " + html;
      long t = System.currentTimeMillis();

      result = this.executePlink(linuxCommand, true);

      Log.println("\n\tGenerado fichero: '" + fo  + "' en: " + TimeFormatter.format(System.currentTimeMillis()- t));

      if (result != 0) {
        throw new Exception("Error generando el fichero : " + fo);
      }

      String linuxPdfPath = linuxPath + '/' + zipOut.getName().substring(0, zipOut.getName().length() - 3) + "pdf";
      // The remote script receives the FO file and the target PDF path; because the command
      // contains GeneraPdf.bash, executePlink routes its stderr to the generation-error log.
      linuxCommand = linuxBasePath + "generator/GeneraPdf.bash "  + fo + " "+  linuxPdfPath;
       t = System.currentTimeMillis();

      result = this.executePlink(linuxCommand, true);
      if (result != 0  ) {
        throw new Exception("Error generando el fichero : " + linuxPdfPath);
      }
      Log.println("\n\tGenerado fichero: '" + linuxPdfPath + "' en: " +  TimeFormatter.format(System.currentTimeMillis()- t));

      String winPdfPath = outputPath + ".pdf";
      final File fPdf = new File(winPdfPath);
      if (fPdf.exists()) {
        fPdf.delete();
      }
      // put=false downloads host:linuxPdfPath into winPdfPath.
      result =  this.executePscp(winPdfPath, linuxPdfPath,false, true);
      if (result != 0){
        throw new Exception("Fallo ftp '" + linuxPdfPath + "'.");
      }
    } catch (final Exception e1) {

      // A failing step skips every later step; the error is logged and counted, and the remote
      // cleanup below still runs.
      Log.print(e1);
      Log.printGenerationError(e1.getLocalizedMessage());
    }
    try {
      // Clears the remote directory whatever the outcome; errors during cleanup are ignored.
      this.executePlink("rm -r  " + linuxPath + "/*", false);
    } catch (final IOException | InterruptedException e) {
    }
  }

  /**
   * Renders an FO file to PDF with FOP, using the Linux config under
   * linuxGeneratorPath/generator/; returns 0 on success and 1 on any exception, and main uses this
   * as the process exit status. The output path replaces the FO path's last two characters with
   * "pdf".
   */
  public int buildPdf(final File fo, final File pdf) {
    int result=0;

    String currentPath = Setting.getInstance().getLinuxGeneratorPath();
    currentPath = currentPath + "generator/";


    String foPath = fo.getAbsolutePath();
    final String pdfPath = foPath.substring(0, foPath.length() - 2) + "pdf";

    String foConfig = currentPath + "docBook/fop/conf/fop.xconf_linux.xml";

    OutputStream out = null;
    try {
      // Step 1: Construct a FopFactory
      final FopFactory fopFactory = FopFactory.newInstance();
      fopFactory.setUserConfig(new File(foConfig));
      fopFactory.setBaseURL(new File(currentPath + "docBook/fop").toURI().toURL().toString());
      final File baseFonts = new File(currentPath + "docBook/fop/fonts");
      fopFactory.getFontManager().setFontBaseURL(baseFonts.toURI().toURL().toString());
      // Step 3: Setup output stream.
      out = new BufferedOutputStream(new FileOutputStream(new File(pdfPath)));

      // Step 4: Construct fop with desired output format
      final Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);
      // Step 5: Setup JAXP using identity transformer
      final TransformerFactory factory = TransformerFactory.newInstance();
      final Transformer transformer = factory.newTransformer(); // identity transformer
      // Step 6: Setup input and output for XSLT transformation
      // Setup input stream
      final Source src = new StreamSource(new File(foPath));

      // Resulting SAX events (the generated FO) must be piped through to FOP
      final Result res = new SAXResult(fop.getDefaultHandler());

      // Step 7: Start XSLT transformation and FOP processing
      transformer.transform(src, res);
    } catch (final Exception e) {
      e.printStackTrace();
      result = 1;
    } finally {
      if (out != null) {
        IOUtils.closeQuietly(out);
      }
    }
    return result;
  }

  /**
   * Expects the FO path and the PDF path as arguments; exits with 1 if the argument count is wrong
   * or the FO file is missing.
   */
  public static void main(final String[] args) {
    if (args.length != 2) {
      System.out.println("Se necesita el fichero de entrada y el de salida.");
      System.exit(1);
    }

    final File fo = new File(args[0]);
    if (!fo.exists()) {
      System.out.println("No se encuentra el fichero fo: " + fo.getAbsolutePath());
      System.exit(1);
    }

    final File pdf = new File(args[1]);
    System.exit(Pdfbuilder.getInstance().buildPdf(fo, pdf));

  }

  /**
   * Runs one command on the remote host through the bundled PLINK.EXE, using the host, user and
   * password from Setting, and returns the remote exit status.
   */
  private int executePlink(final String linuxCommand, final boolean verbose) throws IOException, InterruptedException {
    File f = new File(".");
    String currentPath = f.getAbsolutePath();
    currentPath = currentPath.substring(0, currentPath.length() - 1);
    currentPath = this.getWinPath(currentPath);
    final String[] commands = { currentPath + "win/PLINK.EXE", this.setting.getLinuxHost(), "-l", this.setting.getLinuxUser(), "-pw",
        this.setting.getLinuxPassword(), linuxCommand };
    final String command = String.join(" ", commands);
    if (verbose) {
      Log.println("\n\tcommand:");
      // The password is masked before logging, and each space becomes a line break, so every
      // argument is logged on its own line.
      String msg = command.replace(this.setting.getLinuxPassword(),"****");
      msg = msg.replace("  ", " ");

      msg = "\t"+msg.replace(" ", "\n\t\t");
      Log.println("\t" + msg);
    }
    final Process process = Runtime.getRuntime().exec(commands);

    // For these commands stderr is read and routed to the generation-error log. For all others
    // stdout is read, and stderr is copied to standard output so that it never fills up.
    if (linuxCommand.contains("GeneraPdf.bash") || linuxCommand.contains("grep")) {
      this.useMsgError = true;
      this.print(process.getErrorStream(), verbose);
    } else {
      this.useMsgError = false;
      // stderr is drained on its own thread so the process cannot block on it while stdout is read
      // here.
      new Thread(new PrintRuner(process.getErrorStream())).start();
      this.print(process.getInputStream(), verbose);
    }

    // The stream above can hit end-of-file slightly before the process has exited.
    return process.waitFor();

  }

  /**
   * put chooses the SFTP direction: true copies winPath to host:linPath, false copies host:linPath
   * to winPath. The masked command is logged whatever verbose is.
   */
  private int executePscp(final String winPath, final String linPath, final boolean put, final boolean verbose) throws IOException, InterruptedException {
    File f = new File(".");
    String currentPath = f.getAbsolutePath();
    currentPath = currentPath.substring(0, currentPath.length() - 1);
    currentPath = this.getWinPath(currentPath);
    final String[] commands;
    if (put) {
      commands = new String[] { currentPath + "win/PSCP.EXE", "-pw", this.setting.getLinuxPassword(),
          "-sftp", winPath, this.setting.getLinuxUser()
          + "@" + this.setting.getLinuxHost() + ":" + linPath };
    } else {
      commands = new String[] { currentPath + "win/PSCP.EXE", "-pw", this.setting.getLinuxPassword(), "-sftp",
          this.setting.getLinuxUser() + "@" + this.setting.getLinuxHost() + ":" + linPath, winPath };
    }
    final String command = String.join(" ", commands);
    Log.println("\n\tcommand:");
    String msg = command.replace(this.setting.getLinuxPassword(),"****");
    msg = msg.replace("  ", " ");

    msg = "\t"+msg.replace(" ", "\n\t\t");
    Log.println("\t" + msg);
    final Process process = Runtime.getRuntime().exec(commands);
    // Sends PSCP's stdout lines to the normal log.
    this.useMsgError = false;
    this.print(process.getInputStream(), verbose);

    return process.waitFor();

  }

  /**
   * Replaces each backslash with a forward slash and keeps every other character: "C:\a\b" becomes
   * "C:/a/b".
   */
  private String getWinPath(final String string) {
    final StringBuilder sb = new StringBuilder();
    final int size = string.length();
    for (int i = 0; i < size; i++) {
      final char c = string.charAt(i);
      if (c == '\\') {
        sb.append('/');
      } else {
        sb.append(c);
      }
    }

    return sb.toString();
  }

  /**
   * Reads the stream to its end, blocking until the process closes it; lines are logged only when
   * verbose is set, but they are always consumed, so the process cannot stall on a full pipe.
   */
  private void print(final InputStream in, final boolean verbose) {
    InputStreamReader reader;
    BufferedReader br = null;

    reader = new InputStreamReader(in);
    br = new BufferedReader(reader);
    try {
      if (verbose) {
        this.println("\n");
      }
      String line;
      while ( (line = br.readLine()) != null) {
        if (verbose) {
          this.println('\t' + line);
        }
      }
    } catch (final IOException e) {
      Log.print(e);
      this.println('\t' + e.getLocalizedMessage());
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (final IOException e1) {
        }
      }
    }
  }

  /**
   * Sends the message to the log chosen by the current useMsgError value.
   */
  private void println(final String msg) {
    if (this.useMsgError) {
      Log.printGenerationError(msg);
    } else {
      Log.println(msg);
    }
  }

  /**
   * Copies a process stream to standard output line by line on its own thread, until the stream
   * ends.
   */
  class PrintRuner implements Runnable {
    InputStream in;

    private PrintRuner(final InputStream in) {
      super();
      this.in = in;
    }

    @Override
    public void run() {
      InputStreamReader reader;
      BufferedReader br = null;
      reader = new InputStreamReader(this.in);
      br = new BufferedReader(reader);
      try {
        String line;
        while ( (line = br.readLine()) != null) {
          System.out.println(line);
        }
      } catch (final IOException e) {
        Log.print(e);
      } finally {
        if (br != null) {
          try {
            br.close();
          } catch (final IOException e1) {
          }
        }
      }

    }

  }

}
