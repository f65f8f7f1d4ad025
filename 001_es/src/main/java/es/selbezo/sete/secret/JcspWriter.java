/*
 * Writes a group's cells and zero-sum equations as a plain-text input file for JCSP. write() reads
 * the group's maximum value, then sends a header line, the cell section from writeCells and the
 * equation section from writeEquations, in that order, through one PrintWriter that it closes at
 * the end. writeCells makes two passes over the cells: the first lowers the shared minFactor field
 * to the smallest total factor, and only then can getLine use it to scale weights. Numbers are
 * formatted by NF30 and right-aligned by setLength in 30-character columns.
 */
package es.selbezo.sete.secret;

import com.teldemex.jpivot.olap.model.OlapModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Escribe el grupo de células y ecuaciones en un fichero de entrada para JCSP.
 */
public class JcspWriter implements Writer {

    private static final NumberFormat NF30 = NumberFormat.getInstance(Locale.ENGLISH);
    static {
        NF30.setGroupingUsed(false);
        NF30.setMaximumIntegerDigits(30);
        NF30.setMaximumFractionDigits(0);
        NF30.setMinimumFractionDigits(0);
    }

    private Group group;

    private File csp;

    private int maxVal;

    private int limit;

    /**
     * Starts high so that the first pass in writeCells replaces it with the smallest factor;
     * nothing resets it between calls to write().
     */
    private int minFactor = 999999;

    private boolean evitarTotales;

    private OlapModel olapModel;

    public JcspWriter(OlapModel olapModel, Group group, File cspName, int limit, boolean evitarTotales) {
        this.group = group;
        this.csp = cspName;
        this.limit = limit;
        this.evitarTotales = evitarTotales;
        this.olapModel = olapModel;
    }

    @Override
    public String write() throws Exception {
        // Read before the file is opened; every cell line writes it as maxVal * 10.
        maxVal = group.getMaxValue();
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(csp));
            // 1. Nivel de jerarquía
            writer.println("0");

            // 2. Generar las células
            writeCells(writer);

            // 3. Generar ecuaciones.
            writeEquations(writer);
            // PrintWriter does not throw on write failures, so checkError after both sections is
            // the only way a failed write turns into an IOException.
            if (writer.checkError()) {
                throw new IOException("Error escribiendo " + csp);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }
        // The useful result is the file at csp, not the return value.
        return null;
    }

    private void writeEquations(PrintWriter writer) {
        // The count comes from the group before any equation is written, while the loop below
        // prints only equations that pass its checks.
        writer.println(Integer.toString(this.group.getValidEcuationsCount()));
        Iterator<List<CellInfo>> it = group.getEquation().iterator();
        String calculateEquation = null;

        while (it.hasNext()) {
            double totalVal = 0;
            List<CellInfo> equation = it.next();
            StringBuilder sb = new StringBuilder();
            // Each equation line starts with "0", the number of cells and a colon;
            // Util.writerEquation appends the terms to sb and returns their total.
            sb.append("0 " + equation.size() + " : ");
            try {
                totalVal = Util.writerEquation(sb, equation);
            } catch (Exception e) {
                // Nothing of a failing equation reaches the file, because sb is only printed after
                // the total is checked.
                continue;
            }

            // Sólo se escriben las ecuaciones cuya suma es cero
            if (Util.isCero(totalVal)) {
                writer.println(sb.toString());
                CellInfo first = equation.get(0);
                // Reset for each equation so one without a formula does not print the line
                // computed for an earlier one.
                calculateEquation = null;
                if (first.formula != null && first.formula.length() > 0) {
                    calculateEquation = group.getCalculateEquation(first);
                }

                // The extra line from getCalculateEquation follows its equation only when the
                // first cell has a non-empty formula.
                if (calculateEquation != null) {
                    writer.println(calculateEquation);
                }
            }
        }
    }

    private void writeCells(PrintWriter writer) {
        writer.println(Integer.toString(this.group.getCellsCount()));

        Iterator<CellInfo> it = group.getAllCells().iterator();
        while (it.hasNext()) {
            CellInfo cellInfo = it.next();
            // The minimum must be known before any cell line is built, because getLine scales each
            // weight relative to it.
            int factorTotal = cellInfo.getFactorTotal(olapModel);
            if (factorTotal < minFactor) {
                minFactor = factorTotal;
            }
        }

        it = group.getAllCells().iterator();
        while (it.hasNext()) {
            CellInfo cellInfo = it.next();
            String line = getLine(cellInfo, maxVal);
            writer.println(line);
        }
    }

    private String getLine(CellInfo cellInfo, int maxVal) {
        StringBuilder sb = new StringBuilder();

        sb.append(cellInfo.bigHashCode().toString());

        sb.append(setLength(30, NF30.format(cellInfo.getValor())));
        if (evitarTotales) {
            // Peso escalado según el factor total respecto al mínimo
            double factorTotal = cellInfo.getFactorTotal(olapModel);
            // Example: a factor of 3 with minFactor 1 gives 10^(3-1) = 100, so a weight of 5 is
            // written as 500; cells at the minimum factor keep their weight.
            double multiplicador = Math.pow(10, factorTotal - minFactor);
            sb.append(setLength(30, NF30.format(cellInfo.getPeso() * multiplicador)));
        } else {
            sb.append(setLength(30, NF30.format(cellInfo.getPeso())));
        }

        sb.append(" ");
        // True: Unsafe
        sb.append(cellInfo.primario == 1 ? "u" : (cellInfo.getValor() == 0 ? "z" : "s"));

        sb.append(" 0 ");

        sb.append(setLength(30, NF30.format(maxVal * 10)));

        // Non-primario cells get two zero columns; primario cells get valor - 1 and limit - valor
        // + 1, e.g. valor 40 with limit 100 gives 39 and 61.
        if (cellInfo.primario == 0) {
            sb.append(setLength(30, " 0 "));
            sb.append(setLength(30, " 0 "));
        } else {
            sb.append(setLength(30, NF30.format(cellInfo.getValor() - 1)));
            sb.append(setLength(30, Integer.toString((int) (limit - cellInfo.getValor() + 1))));
        }
        sb.append(setLength(30, " 0.0"));
        return sb.toString();
    }

    /**
     * Pads on the left only: setLength(5, "42") gives "   42", and a string already at or over the
     * length comes back unchanged, not cut.
     */
    private String setLength(int length, String s) {
        StringBuilder sb = new StringBuilder();
        int spaces = length - s.length();
        for (int i = 0; i < spaces; i++) {
            sb.append(" ");
        }
        sb.append(s);
        return sb.toString();
    }

}
