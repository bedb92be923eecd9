UPDATE settings SET value = '2E7D32' WHERE key IN ('color_section_title', 'color_menu_text_selected');
UPDATE settings SET value = '4CAF50' WHERE key = 'color_btn_pressed_background';

INSERT INTO topics (_id, title, filename, type, hides_top_toolbar, hides_bottom_toolbar) VALUES
  (1, 'Getting started', 'start', 'article', 0, 0),
  (2, 'Charging', 'charging', 'article', 0, 0);

INSERT INTO menu (_id, title, icon, action, value, parent) VALUES
  (1, 'Owner''s manual', NULL, NULL, NULL, NULL),
  (2, 'Getting started', NULL, 'topic', 'start', 1),
  (3, 'Charging', NULL, 'topic', 'charging', 1),
  (4, 'Quick guide', NULL, 'show_topic_list', 'quick_guide', 1),
  (5, 'Index A-Z', NULL, 'show_topic_list', 'topics', 1),
  (6, 'Search', NULL, 'native_url', 'native://search', 1),
  (7, 'Printed manual (PDF)', NULL, 'file', 'printed_manual', 1),
  (8, 'Support', NULL, NULL, NULL, NULL),
  (9, 'About this manual', NULL, 'show_menu', 'about_menu', 8),
  (10, 'Legal notice', NULL, 'show_alert', 'alert_legal', 8),
  (11, 'My manuals', NULL, 'list_bundles', NULL, 8);

INSERT INTO about_menu (_id, title, icon, action, value, parent) VALUES
  (1, 'About', NULL, NULL, NULL, 0),
  (2, 'Manual %b_version% (%c_version%), app %a_version%, downloaded %download_date%', NULL, 'dynamic_title', 'version', 1),
  (3, 'Manual', NULL, NULL, NULL, 0),
  (4, 'Change language', NULL, 'change_language', NULL, 3),
  (5, 'Change car', NULL, 'change_bundle', NULL, 3),
  (6, 'Check for updates', NULL, 'update_bundle', NULL, 3);

INSERT INTO quick_guide (_id, title, filename) VALUES
  (1, 'Charging', 'charging');

INSERT INTO files (_id, key, uri, path, type, title) VALUES
  (1, 'printed_manual', 'http://127.0.0.1:18765/files/printed-manual.pdf', 'files/printed-manual.pdf', 'application/pdf', 'Printed manual');

INSERT INTO toc (_id, topic_id, title, value) VALUES
  (1, 2, 'Charging at home', '#home'),
  (2, 2, 'Fast charging', '#fast');

INSERT INTO feedback (_id, title) VALUES
  (1, 'The page was hard to understand'),
  (2, 'Something else');

INSERT INTO external_topics (_id, external_topic, topic_id) VALUES
  (1, 'charge_port', 'charging');
