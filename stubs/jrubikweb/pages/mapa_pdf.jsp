<%-- Stand-in sample page of the OLAP web application (stubs/jrubikweb): the statistic as a DocBook 5 book --%>
<?xml version="1.0" encoding="UTF-8"?>
<book xmlns="http://docbook.org/ns/docbook" xmlns:xi="http://www.w3.org/2001/XInclude" version="5.0" xml:lang="es">
<info><title>Estadistica de los declarantes del IRPF 2012</title></info>
<chapter>
<title>Rendimientos</title>
<xi:include href="jrubik_pdf.jsp?estad=irpf/2012&amp;tema=azul&amp;lang=es&amp;idactual=1"/>
</chapter>
<chapter>
<title>Territorio</title>
<xi:include href="jrubik_pdf.jsp?estad=irpf/2012&amp;tema=azul&amp;lang=es&amp;idactual=2"/>
</chapter>
</book>
