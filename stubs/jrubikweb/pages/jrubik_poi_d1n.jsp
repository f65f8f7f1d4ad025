<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in sample page of the OLAP web application (stubs/jrubikweb) -->
<section xml:id="d1n">
<title>Declarantes de la zona Norte</title>
<para>Numero de declarantes.</para>
<table numRowsCabeceraHorizontal="1" numColsCabeceraVertical="1">
<!--titleDeclarantes por tramotitle--><!--idHojad1idHoja--><!--membersHier_$_Tramo[Total_|_Hasta 6000][Total_|_Mas de 6000]_$_membersHier--><!--hierarchies_$_Tramo_$_hierarchies-->
<tr><th class="corner-heading">Tramo</th><th class="column-heading">Declarantes</th></tr>
<tr><th class="row-heading-even">Hasta 6000</th><td class="cell-even" number="410" numberClass="java.lang.Integer" format="#,##0">410</td></tr>
<tr><th class="row-heading-odd">Mas de 6000</th><td class="cell-odd" number="9" numberClass="java.lang.Integer" format="#,##0">9</td></tr>
</table>
<note><title>Nota</title>Zona Norte.</note>
</section>
