/*
 * Batch driver that takes a year as its only argument. It reads a tab-separated list of regions,
 * provinces and municipalities and produces one spreadsheet per municipality in a region/province
 * folder tree. For each municipality it runs Gen.main with the municipality's code and name as
 * parameters, copies the single file that generation writes to the municipality's path, and
 * deletes the generated file. Target files that already exist are skipped, so a stopped run picks
 * up where it ended. Setting is a shared singleton, and build sets the statistic on it before
 * anything reads it.
 */
package es.selbezo.sete.util;

import es.selbezo.sete.jgenerator.Gen;
import es.selbezo.sete.jgenerator.Setting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MuniBuilder {

  /**
   * Holds the display name and the code sent as the muni parameter. Equality and hashing use only
   * the code and the enclosing builder, so two entries with the same code but different names are
   * equal.
   */
  class Muni {
    String name;

    String uname;

    public Muni(String name, String uname) {
      super();
      this.name = name;
      this.uname = uname;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((uname == null) ? 0 : uname.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      Muni other = (Muni) obj;
      if (!getOuterType().equals(other.getOuterType())) {
        return false;
      }
      if (uname == null) {
        if (other.uname != null) {
          return false;
        }
      } else if (!uname.equals(other.uname)) {
        return false;
      }
      return true;
    }

    private MuniBuilder getOuterType() {
      return MuniBuilder.this;
    }

  }

  public static void main(String[] args) {
    if (args.length == 1) {
      new MuniBuilder().build(args[0]);
    } else {
      System.out.println("Se necesita el anio");
    }
  }

  private void build(String anio) {
    Setting setting = Setting.getInstance();
    // Must come first: the printed path, the Gen arguments and the output file name all read this
    // statistic from Setting.
    setting.setEstadistica("peticionesirpf/irpf_municipios_ccaa/" + anio);
    System.out.println(setting.getPrefixPeticion() + "/" + setting.getEstadistica());
    // A relative name, so the file is resolved against the working directory.
    Map<String, Map<String, List<Muni>>> map = readMunicipios("municipios.txt");

    File folderOut = new File(setting.getFolderEstadExcelOut(), "peticiones_ayuntamientos" + "_"
        + anio);
    // mkdir creates only the last path element, so the configured output folder must already
    // exist. Region and province folders are made the same way, and their result is not checked.
    if (!mkdir(folderOut)) {
      System.out.println("No se pudo crear: " + folderOut.getAbsolutePath());
      System.exit(-1);
    }
    String outputPath = null;
    File result = null;
    for (String ccaa : map.keySet()) {
      File folderCCAA = new File(folderOut, normalize(ccaa));
      mkdir(folderCCAA);
      Map<String, List<Muni>> provincias = map.get(ccaa);
      for (String provincia : provincias.keySet()) {
        File folderProv = new File(folderCCAA, normalize(provincia));
        mkdir(folderProv);
        List<Muni> municipios = provincias.get(provincia);
        for (Muni muni : municipios) {
          // generar
          File fileMuni = new File(folderProv, normalize(muni.name) + ".xlsx");
          // An existing target counts as done; this is what lets a rerun resume.
          if (!fileMuni.exists()) {
            System.out.println(ccaa + "\t" + provincia + "\t" + muni.name);
            String[] commands = {"-e",
                setting.getPrefixPeticion() + "/" + setting.getEstadistica(), "-params",
                "muni=" + muni.uname + "&muniname=" + muni.name, "-cal", "-indexMenuOff"};
            Gen.main(commands);
            // Built once, after the first Gen run, from the statistic name and period then held in
            // Setting, and reused for every later municipality.
            if (outputPath == null) {
              outputPath = setting.getFolderEstadExcelOut() + "/" + setting.getEstadisticaName()
                  + "-" + setting.getEstadisticaPeriodo() + ".xlsx";
              result = new File(outputPath);
            }
            copy(result, fileMuni);
            if (result.exists()) {
              // Removed once copied. If the file had been missing, copy would already have ended
              // the process.
              result.delete();
            }
          } else {
            System.out.println("Ya estaba hecho: " + ccaa + "\t" + provincia + "\t"
                + muni.name);
          }
        }
      }
    }
  }

  private boolean mkdir(File file) {
    if (!file.exists()) {
      return file.mkdir();
    } else {
      return true;
    }
  }

  /**
   * Keeps the first character as it is when it is a letter, lower-cases later letters, and turns
   * everything else into an underscore. For example, "Santa Cruz" becomes "Santa_cruz". Accented
   * letters count as letters and are kept.
   */
  private String normalize(String name) {

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (Character.isLetter(c)) {
        if (i == 0) {
          sb.append(c);
        } else {
          sb.append(Character.toLowerCase(c));
        }
      } else {
        sb.append('_');
      }
    }
    return sb.toString();
  }

  /**
   * Groups lines by region and then by province, and the LinkedHashMaps keep file order. A line
   * must have exactly four tab-separated fields: region, province, name and code. A leading
   * "Provincia de " is stripped, so "Provincia de X" and "X" share a key. Other lines are reported
   * and skipped. A missing file gives an empty map, and a read error returns what was read so far.
   */
  private Map<String, Map<String, List<Muni>>> readMunicipios(String fileName) {

    Map<String, Map<String, List<Muni>>> map = new LinkedHashMap<String, Map<String, List<Muni>>>();

    File f = new File(fileName);
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(f));
      String line;
      while ((line = br.readLine()) != null) {
        String[] parts = line.split("\t");
        if (parts.length == 4) {
          String cc = parts[0].trim();
          String pr = parts[1].trim();
          if (pr.startsWith("Provincia de ")) {
            pr = pr.substring("Provincia de ".length());
          }
          String mu = parts[2].trim();
          String uname = parts[3].trim();
          if (!map.containsKey(cc)) {
            map.put(cc, new LinkedHashMap<String, List<Muni>>());
          }
          Map<String, List<Muni>> provs = map.get(cc);
          if (!provs.containsKey(pr)) {
            provs.put(pr, new ArrayList<Muni>());
          }
          provs.get(pr).add(new Muni(mu, uname));
        } else {
          System.out.println("Mallllll");
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (br != null) {
      try {
        br.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return map;
  }

  /**
   * A missing source or an IO error ends the process with exit code -1; after an IO error the
   * partial copy is deleted.
   */
  public void copy(File fsrc, File fOut) {
    byte[] bytes = new byte[128];
    int count;
    if (!fsrc.exists()) {
      System.err.println("No existe el fichero " + fsrc.getAbsolutePath());
      System.exit(-1);
    }
    try {
      InputStream istream = new BufferedInputStream(new FileInputStream(fsrc));
      OutputStream ostream = new BufferedOutputStream(new FileOutputStream(fOut));
      // read returns -1 at end of file; the count written each time may be less than 128.
      while ((count = istream.read(bytes)) != -1) {
        ostream.write(bytes, 0, count);
      }
      istream.close();
      ostream.close();
    } catch (IOException e) {
      System.err.println(e);
      // A partial copy would pass for done on a rerun.
      fOut.delete();
      System.exit(-1);
    }
  }

}
