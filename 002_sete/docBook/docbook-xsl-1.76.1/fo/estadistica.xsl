<?xml version="1.0" encoding="UTF-8"?>
<!-- Capa de personalizacion de las estadisticas: importa la hoja FO de DocBook 5 del paquete docbook-xsl-ns (por el catalogo XML). -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">
	<xsl:import href="http://docbook.sourceforge.net/release/xsl-ns/current/fo/docbook.xsl"/>
	<xsl:param name="fop1.extensions" select="1"/>
	<xsl:param name="paper.type" select="'A4'"/>
	<xsl:param name="hyphenate" select="'false'"/>
</xsl:stylesheet>
