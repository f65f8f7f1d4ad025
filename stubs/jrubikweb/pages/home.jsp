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
<h1>Estadística de los declarantes del IRPF 2012</h1>
<p><img src="img/irpf/2012/logo.gif" alt="Logotipo"></p>
<p><a href="mapa.jsp?estad=irpf/2012&amp;tema=azul&amp;lang=es">Mapa de la estadística</a></p>
<p><a href="jrubik.jsp?estad=irpf/2012&amp;tema=azul&amp;lang=es&amp;idactual=1">Rendimientos por tramos</a></p>
<p><a href="docs/irpf/metodologia.pdf">Metodología (pdf)</a></p>
</body>
</html>
