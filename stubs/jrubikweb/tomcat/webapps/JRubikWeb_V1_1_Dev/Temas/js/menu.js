/* Stand-in theme file of the OLAP web application (stubs/jrubikweb) */
function menu() {}
