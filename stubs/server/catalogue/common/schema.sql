-- Tables of a manual's content database (db/content.sqlite), as the app reads them.
CREATE TABLE settings (_id INTEGER PRIMARY KEY, key TEXT NOT NULL, value TEXT);
CREATE TABLE strings (_id INTEGER PRIMARY KEY, key TEXT NOT NULL, value TEXT);
CREATE TABLE topics (_id INTEGER PRIMARY KEY, title TEXT, filename TEXT, type TEXT,
  hides_top_toolbar INTEGER NOT NULL DEFAULT 0, hides_bottom_toolbar INTEGER NOT NULL DEFAULT 0);
-- parent NULL: a section; its rows name it in parent.
CREATE TABLE menu (_id INTEGER PRIMARY KEY, title TEXT, icon TEXT, action TEXT, value TEXT, parent INTEGER);
-- A sub-menu (menu action show_menu); parent 0: a section.
CREATE TABLE about_menu (_id INTEGER PRIMARY KEY, title TEXT, icon TEXT, action TEXT, value TEXT, parent INTEGER);
-- A topic list (menu action show_topic_list); the A-Z index lists the topics table itself.
CREATE TABLE quick_guide (_id INTEGER PRIMARY KEY, title TEXT, filename TEXT);
CREATE TABLE files (_id INTEGER PRIMARY KEY, key TEXT, uri TEXT, path TEXT, type TEXT, title TEXT);
-- Table of contents of a topic: topic_id = topics._id, value = the anchor to open.
CREATE TABLE toc (_id INTEGER PRIMARY KEY, topic_id INTEGER, title TEXT, value TEXT);
CREATE TABLE feedback (_id INTEGER PRIMARY KEY, title TEXT);
-- external_topic: the topic the vehicle app links to; topic_id: topics.filename.
CREATE TABLE external_topics (_id INTEGER PRIMARY KEY, external_topic TEXT, topic_id TEXT);
