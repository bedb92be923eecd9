INSERT INTO topics (_id, title, filename, type, hides_top_toolbar, hides_bottom_toolbar) VALUES
  (1, 'Primeros pasos', 'start', 'article', 0, 0),
  (2, 'Seguridad', 'safety', 'warning', 0, 0),
  (3, 'Conducción', 'driving', 'article', 0, 0),
  (4, 'Visita guiada', 'tour', 'tour', 1, 1);

INSERT INTO menu (_id, title, icon, action, value, parent) VALUES
  (1, 'Manual del propietario', NULL, NULL, NULL, NULL),
  (2, 'Primeros pasos', NULL, 'topic', 'start', 1),
  (3, 'Seguridad', NULL, 'topic', 'safety', 1),
  (4, 'Conducción', NULL, 'topic', 'driving', 1),
  (5, 'Guía rápida', NULL, 'show_topic_list', 'quick_guide', 1),
  (6, 'Índice A-Z', NULL, 'show_topic_list', 'topics', 1),
  (7, 'Buscar', NULL, 'native_url', 'native://search', 1),
  (8, 'Manual impreso (PDF)', NULL, 'file', 'printed_manual', 1),
  (9, 'Ayuda', NULL, NULL, NULL, NULL),
  (10, 'Acerca de este manual', NULL, 'show_menu', 'about_menu', 9),
  (11, 'Vídeo: carga', NULL, 'native_url', 'native://modal?type=external&src=https%3A%2F%2Fexample.com%2Fcharging&color=1E3A5F', 9),
  (12, 'Aviso legal', NULL, 'show_alert', 'alert_legal', 9),
  (13, 'Mis manuales', NULL, 'list_bundles', NULL, 9);

INSERT INTO about_menu (_id, title, icon, action, value, parent) VALUES
  (1, 'Acerca de', NULL, NULL, NULL, 0),
  (2, 'Aster Hybrid', NULL, 'info', 'info_logo.png', 1),
  (3, 'Manual %b_version% (%c_version%), app %a_version%, descargado el %download_date%', NULL, 'dynamic_title', 'version', 1),
  (4, 'Manual', NULL, NULL, NULL, 0),
  (5, 'Cambiar idioma', NULL, 'change_language', NULL, 4),
  (6, 'Cambiar de coche', NULL, 'change_bundle', NULL, 4),
  (7, 'Buscar actualizaciones', NULL, 'update_bundle', NULL, 4);

INSERT INTO quick_guide (_id, title, filename) VALUES
  (1, 'Primeros pasos', 'start'),
  (2, 'Visita guiada', 'tour'),
  (3, 'Seguridad', 'safety');

INSERT INTO files (_id, key, uri, path, type, title) VALUES
  (1, 'printed_manual', 'http://127.0.0.1:18765/files/printed-manual.pdf', 'files/printed-manual.pdf', 'application/pdf', 'Manual impreso');

INSERT INTO toc (_id, topic_id, title, value) VALUES
  (1, 2, 'Cinturones', '#belts'),
  (2, 2, 'Airbags', '#airbags'),
  (3, 2, 'Testigos', '#lamps'),
  (4, 3, 'Arranque', '#starting'),
  (5, 3, 'Estacionamiento', '#parking');

INSERT INTO feedback (_id, title) VALUES
  (1, 'La página era difícil de entender'),
  (2, 'Falta información'),
  (3, 'Otro motivo');

INSERT INTO external_topics (_id, external_topic, topic_id) VALUES
  (1, 'warning_lamp', 'safety'),
  (2, 'tyre_pressure', 'driving');
