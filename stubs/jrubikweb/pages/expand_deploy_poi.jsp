<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in sample page of the OLAP web application (stubs/jrubikweb) -->
<section xmlns:xi="http://www.w3.org/2001/XInclude" xml:id="d1">
<title>Declarantes por tramo</title>
<para>
<orderedlist>
<listitem><link linkend="d1n">Norte</link></listitem>
<listitem><link linkend="d1s">Sur</link></listitem>
</orderedlist>
</para>
<xi:include href="jrubik_poi.jsp?estad=irpf/2012&amp;idactual=d1n"/>
<xi:include href="jrubik_poi.jsp?estad=irpf/2012&amp;idactual=d1s"/>
</section>
