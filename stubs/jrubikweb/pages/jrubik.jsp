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
<h2>Deducción por vivienda habitual</h2>
<table class="tabla" border="1">
<!--titleDeducción por viviendatitle--><!--idHoja3idHoja--><!--hierarchies_$_Tramo_$_hierarchies-->
<tr><th>Tramo</th><th>Importe</th></tr>
<tr><th>Total</th><td>4.321</td></tr>
</table>
<p><a href="home.jsp?estad=irpf/2012&amp;tema=azul&amp;lang=es">Inicio</a></p>
</body>
</html>
