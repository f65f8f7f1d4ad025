<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in sample page of the OLAP web application (stubs/jrubikweb) -->
<section xml:id="t1">
<title>Rendimientos por tramo y zona</title>
<para>Importes en euros.</para>
<table numRowsCabeceraHorizontal="2" numColsCabeceraVertical="1">
<!--titleRendimientos por tramo y zonatitle--><!--idHojat1idHoja--><!--membersHier_$_Tramo[Total][Total_|_Hasta 6000][Total_|_Mas de 6000]_$_Zona[Norte][Sur]_$_membersHier--><!--hierarchies_$_Tramo_$_Zona_$_hierarchies-->
<tr><th rowspan="2" class="corner-heading">Tramo</th><th colspan="2" class="column-heading-span">Zona</th></tr>
<tr><th class="column-heading-even">Norte</th><th class="column-heading-odd">Sur</th></tr>
<tr><th class="row-heading-even" style="margin-left:0em">Total</th><td class="cell-even" align="right" number="1234.5" numberClass="java.lang.Double" format="#,##0.00">1.234,50</td><td class="cell-even" secret="true" number="75" numberClass="java.lang.Double" format="#,##0.00">*</td></tr>
<tr><th class="row-heading-odd" style="margin-left:1em">Hasta 6000</th><td class="cell-odd" number="1000" numberClass="java.math.BigDecimal" format="#,##0">1.000</td><td class="cell-odd">-</td></tr>
<tr><th class="row-heading-even" style="margin-left:1em">Mas de 6000</th><td class="cell-even" number="234.5" numberClass="java.lang.Double" format="#,##0.00">234,50</td><td class="cell-even" number="75" numberClass="java.lang.Double" format="#,##0.00">75,00</td></tr>
</table>
<note><title>Nota</title>Fuente: declaraciones del IRPF.</note>
</section>
