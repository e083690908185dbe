CREATE TABLE person (id INTEGER PRIMARY KEY, name VARCHAR(50) NOT NULL, city VARCHAR(50));
INSERT INTO person (id, name, city) VALUES (1, 'Ada', 'London');
INSERT INTO person (id, name, city) VALUES (2, 'Blaise', 'Paris');
INSERT INTO person (id, name, city) VALUES (3, 'Carl', 'Berlin');
