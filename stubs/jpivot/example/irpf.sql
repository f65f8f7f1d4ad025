-- Datos de hechos del esquema de ejemplo Irpf (webroot/WEB-INF/queries/Irpf.xml).
DROP TABLE IF EXISTS renta;
CREATE TABLE renta (
	provincia VARCHAR(30) NOT NULL,
	municipio VARCHAR(30) NOT NULL,
	mun_caption VARCHAR(60),
	mun_caption1 VARCHAR(60),
	mun_descripcion VARCHAR(100),
	tramo VARCHAR(20) NOT NULL,
	sexo VARCHAR(10) NOT NULL,
	declarantes INT NOT NULL,
	rendimientos DECIMAL(14,2) NOT NULL,
	deducciones DECIMAL(14,2) NOT NULL
);
INSERT INTO renta VALUES
('Alava', 'Vitoria', 'Vitoria-Gasteiz', 'Gasteiz', 'Capital de Alava', 'Bajo', 'Hombre', 120, 1500000.00, 90000.00),
('Alava', 'Vitoria', 'Vitoria-Gasteiz', 'Gasteiz', 'Capital de Alava', 'Bajo', 'Mujer', 130, 1400000.00, 80000.00),
('Alava', 'Vitoria', 'Vitoria-Gasteiz', 'Gasteiz', 'Capital de Alava', 'Medio', 'Hombre', 80, 2400000.00, 150000.00),
('Alava', 'Vitoria', 'Vitoria-Gasteiz', 'Gasteiz', 'Capital de Alava', 'Medio', 'Mujer', 75, 2300000.00, 140000.00),
('Alava', 'Vitoria', 'Vitoria-Gasteiz', 'Gasteiz', 'Capital de Alava', 'Alto', 'Hombre', 5, 900000.00, 60000.00),
('Alava', 'Vitoria', 'Vitoria-Gasteiz', 'Gasteiz', 'Capital de Alava', 'Alto', 'Mujer', 3, 700000.00, 40000.00),
('Alava', 'Llodio', 'Laudio-Llodio', 'Laudio', 'Municipio de Alava', 'Bajo', 'Hombre', 20, 250000.00, 15000.00),
('Alava', 'Llodio', 'Laudio-Llodio', 'Laudio', 'Municipio de Alava', 'Bajo', 'Mujer', 18, 230000.00, 14000.00),
('Alava', 'Llodio', 'Laudio-Llodio', 'Laudio', 'Municipio de Alava', 'Medio', 'Hombre', 4, 120000.00, 8000.00),
('Alava', 'Llodio', 'Laudio-Llodio', 'Laudio', 'Municipio de Alava', 'Alto', 'Mujer', 0, 5000.00, 0.00),
('Burgos', 'Burgos', 'Burgos', 'Burgos', 'Capital de Burgos', 'Bajo', 'Hombre', 90, 1100000.00, 70000.00),
('Burgos', 'Burgos', 'Burgos', 'Burgos', 'Capital de Burgos', 'Alto', 'Mujer', 2, 400000.00, 30000.00);
