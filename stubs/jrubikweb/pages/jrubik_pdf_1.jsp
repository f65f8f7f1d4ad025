<%-- Stand-in sample page of the OLAP web application (stubs/jrubikweb): one table as a DocBook section --%>
<?xml version="1.0" encoding="UTF-8"?>
<section xmlns="http://docbook.org/ns/docbook" version="5.0">
<title>Rendimientos por tramos</title>
<mediaobject><imageobject><img src="img/irpf/2012/logo.gif" /></imageobject></mediaobject>
<table border="1"><caption>Declarantes e importe<br/> (euros)</caption>
<tr><th>&nbsp;</th><th>Declarantes</th><th>Importe</th></tr>
<tr><th>Hasta 6.000</th><td>1.234</td><td>5.678.901</td></tr>
<tr><th>Mas de 6.000</th><td>2.345</td><td>67.890.123</td></tr>
</table>
</section>
