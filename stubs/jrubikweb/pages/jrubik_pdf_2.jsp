<%-- Stand-in sample page of the OLAP web application (stubs/jrubikweb): a table with its chart and map --%>
<?xml version="1.0" encoding="UTF-8"?>
<section xmlns="http://docbook.org/ns/docbook" version="5.0">
<title>Rendimientos por comunidad</title>
<table border="1"><caption>Declarantes</caption>
<tr><th>&nbsp;</th><th>Declarantes</th></tr>
<tr><th>Andalucia</th><td>3.210</td></tr>
<tr><th>Aragon</th><td>654</td></tr>
</table>
<mediaobject><imageobject><img src="/JRubikWeb_V1_1_Dev/DisplayChart?filename=jfreechart-1.png" /></imageobject></mediaobject>
<mediaobject><imageobject><img src="/JRubikWeb_V1_1_Dev/DisplayMap?filename=mapa-1.png" /></imageobject></mediaobject>
</section>
