// Metadatos de la estadistica: una hoja por tabla con su id, href, titulo, path y hierarchy.
//No modificar esta linea El generador la reemplazara por el contenido apropiado de var xml=''

// Texto de los hijos 'tag' de la hoja separados por 'sep'.
function texto(hoja, tag, sep) {
	var l = hoja.getElementsByTagName(tag);
	var s = [];
	for (var i = 0; i < l.length; i++) {
		s.push(l[i].textContent);
	}
	return s.join(sep);
}

// Escribe en el elemento 'id' la tabla de las hojas de la estadistica.
function escribeMetadatos(id) {
	var hojas = new DOMParser().parseFromString(xml, "text/xml").getElementsByTagName("hoja");
	var html = "<table class=\"include\"><tr><th>Hoja</th><th>Carpeta</th><th>Variables</th></tr>";
	for (var i = 0; i < hojas.length; i++) {
		var h = hojas[i];
		html += "<tr><td><a href=\"" + h.getAttribute("href") + "\">" + texto(h, "titulo", "") + "</a></td>"
			+ "<td>" + texto(h, "path", " / ") + "</td><td>" + texto(h, "hierarchy", ", ") + "</td></tr>";
	}
	document.getElementById(id).innerHTML = html + "</table>";
}
