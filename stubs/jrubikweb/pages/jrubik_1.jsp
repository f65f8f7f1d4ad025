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
<h2>Rendimientos por tramos de renta</h2>
<table class="tabla" border="1">
<!--titleRendimientos por tramostitle--><!--idHoja1idHoja--><!--membersHier_$_Tramo[Hasta 6.000][De 6.000 a 12.000][Más de 12.000]_$_membersHier--><!--hierarchies_$_Tramo_$_hierarchies-->
<tr><th>Tramo</th><th>Declarantes</th><th>Importe</th></tr>
<tr><th>Hasta 6.000</th><td>1.234</td><td>5.678</td></tr>
<tr><th>De 6.000 a 12.000</th><td>2.345</td><td>21.456</td></tr>
<tr><th>Más de 12.000</th><td>987</td><td>30.112</td></tr>
</table>
<p><a href="jrubik.jsp?estad=irpf/2012&amp;tema=azul&amp;lang=es&amp;idactual=2">Siguiente</a></p>
</body>
</html>
