<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in sample page of the OLAP web application (stubs/jrubikweb) -->
<book xmlns:xi="http://www.w3.org/2001/XInclude" xml:id="irpf">
<title>Estadistica de los declarantes del IRPF</title>
<chapter xml:id="c1">
<title>Rendimientos</title>
<section xml:id="t1">
<title>Rendimientos por tramo y zona</title>
<titleabbrev>Rendimientos</titleabbrev>
<xi:include href="jrubik_poi.jsp?estad=irpf/2012&amp;idactual=t1"/>
</section>
</chapter>
<chapter xml:id="c2">
<title>Declarantes por zona</title>
<section xml:id="d1">
<title>Declarantes por tramo</title>
<xi:include href="expand_deploy_poi.jsp?estad=irpf/2012&amp;idactual=d1"/>
</section>
</chapter>
</book>
