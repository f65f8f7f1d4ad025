<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in sample page of the OLAP web application (stubs/jrubikweb) -->
<section xml:id="d1s">
<title>Declarantes de la zona Sur</title>
<para>Numero de declarantes.</para>
<table numRowsCabeceraHorizontal="1" numColsCabeceraVertical="1">
<!--titleDeclarantes por tramotitle--><!--idHojad1idHoja--><!--membersHier_$_Tramo[Total_|_Hasta 6000][Total_|_Mas de 6000]_$_membersHier--><!--hierarchies_$_Tramo_$_hierarchies-->
<tr><th class="corner-heading">Tramo</th><th class="column-heading">Declarantes</th></tr>
<tr><th class="row-heading-even">Hasta 6000</th><td class="cell-even" number="325" numberClass="java.lang.Integer" format="#,##0">325</td></tr>
<tr><th class="row-heading-odd">Mas de 6000</th><td class="cell-odd" number="4" numberClass="java.lang.Integer" format="#,##0">4</td></tr>
</table>
<note><title>Nota</title>Zona Sur.</note>
</section>
