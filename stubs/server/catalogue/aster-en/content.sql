INSERT INTO topics (_id, title, filename, type, hides_top_toolbar, hides_bottom_toolbar) VALUES
  (1, 'Getting started', 'start', 'article', 0, 0),
  (2, 'Safety', 'safety', 'warning', 0, 0),
  (3, 'Driving', 'driving', 'article', 0, 0),
  (4, 'Welcome tour', 'tour', 'tour', 1, 1);

INSERT INTO menu (_id, title, icon, action, value, parent) VALUES
  (1, 'Owner''s manual', NULL, NULL, NULL, NULL),
  (2, 'Getting started', NULL, 'topic', 'start', 1),
  (3, 'Safety', NULL, 'topic', 'safety', 1),
  (4, 'Driving', NULL, 'topic', 'driving', 1),
  (5, 'Quick guide', NULL, 'show_topic_list', 'quick_guide', 1),
  (6, 'Index A-Z', NULL, 'show_topic_list', 'topics', 1),
  (7, 'Search', NULL, 'native_url', 'native://search', 1),
  (8, 'Printed manual (PDF)', NULL, 'file', 'printed_manual', 1),
  (9, 'Support', NULL, NULL, NULL, NULL),
  (10, 'About this manual', NULL, 'show_menu', 'about_menu', 9),
  (11, 'Charging video', NULL, 'native_url', 'native://modal?type=external&src=https%3A%2F%2Fexample.com%2Fcharging&color=1E3A5F', 9),
  (12, 'Legal notice', NULL, 'show_alert', 'alert_legal', 9),
  (13, 'My manuals', NULL, 'list_bundles', NULL, 9);

INSERT INTO about_menu (_id, title, icon, action, value, parent) VALUES
  (1, 'About', NULL, NULL, NULL, 0),
  (2, 'Aster Hybrid', NULL, 'info', 'info_logo.png', 1),
  (3, 'Manual %b_version% (%c_version%), app %a_version%, downloaded %download_date%', NULL, 'dynamic_title', 'version', 1),
  (4, 'Manual', NULL, NULL, NULL, 0),
  (5, 'Change language', NULL, 'change_language', NULL, 4),
  (6, 'Change car', NULL, 'change_bundle', NULL, 4),
  (7, 'Check for updates', NULL, 'update_bundle', NULL, 4);

INSERT INTO quick_guide (_id, title, filename) VALUES
  (1, 'Getting started', 'start'),
  (2, 'Welcome tour', 'tour'),
  (3, 'Safety', 'safety');

INSERT INTO files (_id, key, uri, path, type, title) VALUES
  (1, 'printed_manual', 'http://127.0.0.1:18765/files/printed-manual.pdf', 'files/printed-manual.pdf', 'application/pdf', 'Printed manual');

INSERT INTO toc (_id, topic_id, title, value) VALUES
  (1, 2, 'Seat belts', '#belts'),
  (2, 2, 'Airbags', '#airbags'),
  (3, 2, 'Warning lamps', '#lamps'),
  (4, 3, 'Starting', '#starting'),
  (5, 3, 'Parking', '#parking');

INSERT INTO feedback (_id, title) VALUES
  (1, 'The page was hard to understand'),
  (2, 'Information is missing'),
  (3, 'Something else');

INSERT INTO external_topics (_id, external_topic, topic_id) VALUES
  (1, 'warning_lamp', 'safety'),
  (2, 'tyre_pressure', 'driving');
