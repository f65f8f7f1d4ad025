<%-- Stand-in sample page of the OLAP web application (stubs/jrubikweb) --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>IRPF 2012</title>
<link rel="stylesheet" type="text/css" href="Temas/comun/estilo.css">
<link rel="stylesheet" type="text/css" href="Temas/azul/tema.css">
<script type="text/javascript" src="Temas/js/menu.js"></script>
</head>
<body>
<ul class="menu" id="liveMenu2"><li><a href="#">Rendimientos</a><ul><li><a href="jrubik.jsp?estad=irpf/2012&amp;tema=azul&amp;lang=es&amp;idactual=1">Por tramos</a></li><li><a href="jrubik.jsp?estad=irpf/2012&amp;tema=azul&amp;lang=es&amp;idactual=2">Por comunidad</a></li></ul></li><li><a href="#">Deducciones</a><ul><li><a href="jrubik.jsp?estad=irpf/2012&amp;tema=azul&amp;lang=es&amp;idactual=3">Vivienda</a></li></ul></li></ul>
<h2>Rendimientos por comunidad autónoma</h2>
<table class="tabla" border="1">
<!--titleRendimientos por comunidadtitle--><!--idHoja2idHoja--><!--membersHier_$_Comunidad[Andalucía][Aragón_|_Huesca]_$_membersHier--><!--hierarchies_$_Comunidad_$_Tramo_$_hierarchies-->
<tr><th>Comunidad</th><th>Declarantes</th></tr>
<tr><th>Andalucía</th><td>3.210</td></tr>
<tr><th>Aragón</th><td>654</td></tr>
</table>
<p><img src="/JRubikWeb_V1_1_Dev/DisplayChart?filename=jfreechart-1.png" alt="Gráfico"></p>
<p><img src="/JRubikWeb_V1_1_Dev/DisplayMap?filename=mapa-1.png" alt="Mapa"></p>
<p><a href="jrubik.jsp?estad=irpf/2012&amp;tema=azul&amp;lang=es&amp;idactual=3">Siguiente</a></p>
</body>
</html>
