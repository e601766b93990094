-- Stand-in for the app's server database (MySQL behind the PHP site): the tables and columns the app's SQL names,
-- and a little seed data. StoryServer.reset() runs this file, one statement per ';' at a line end.
DROP DATABASE IF EXISTS `New`;
CREATE DATABASE `New` DEFAULT CHARACTER SET utf8mb4;
USE `New`;

CREATE TABLE FS_User (
  fb_no INT AUTO_INCREMENT PRIMARY KEY,
  fb_device VARCHAR(64),
  fb_phone VARCHAR(32),
  fb_name VARCHAR(64) DEFAULT '',
  fb_status VARCHAR(255) DEFAULT '',
  fb_picture VARCHAR(8) DEFAULT '',
  fb_group TEXT,
  fb_date DATETIME
);

CREATE TABLE FS_List (
  fl_no INT AUTO_INCREMENT PRIMARY KEY,
  fl_userno INT,
  fl_linkno INT,
  fl_group VARCHAR(64) DEFAULT ''
);

CREATE TABLE FS_Data (
  fd_no INT AUTO_INCREMENT PRIMARY KEY,
  fd_userno INT,
  fd_deviceid VARCHAR(64),
  fd_open INT DEFAULT 0,
  fd_background VARCHAR(255) DEFAULT '',
  fd_tempno INT,
  fd_frame INT DEFAULT 0,
  fd_date DATETIME,
  fd_data MEDIUMTEXT,
  fd_view INT DEFAULT 0
);

CREATE TABLE FS_Template (
  ft_no INT AUTO_INCREMENT PRIMARY KEY,
  ft_group INT,
  ft_child INT,
  ft_title VARCHAR(64),
  ft_data TEXT,
  ft_mark INT DEFAULT 0
);

CREATE TABLE FS_Code (
  fc_no INT AUTO_INCREMENT PRIMARY KEY,
  fc_type INT,
  fc_group1 INT,
  fc_child1 INT,
  fc_group2 VARCHAR(64),
  fc_child2 VARCHAR(64) DEFAULT ''
);

-- Template groups: a row with an empty fc_child2 heads a group, its children follow (Make_TempMenu).
INSERT INTO FS_Code (fc_type, fc_group1, fc_child1, fc_group2, fc_child2) VALUES
  (1, 1, 0, 'Basic', ''),
  (1, 1, 1, 'Basic', 'Text'),
  (1, 1, 2, 'Basic', 'Photo'),
  (1, 2, 0, 'Media', ''),
  (1, 2, 1, 'Media', 'Movie');

-- ft_group, ft_child: 1-based positions of the group and child above (readTemplateList).
-- ft_data (PageContents.displayLayout), boxes split by '/', on a 210 x 297 paper:
-- text 1-7 and note 31-40: id, size, x, y, width, height, align (11 left, 2 center, else top left);
-- picture 11-15, memo 21-25, movie 41, sound 42: id, x, y, width, height.
INSERT INTO FS_Template (ft_group, ft_child, ft_title, ft_data, ft_mark) VALUES
  (1, 1, 'Text', '1,20,10,10,190,25,2/3,12,10,40,190,35,0/4,12,10,80,190,35,0/5,12,10,120,190,35,0/6,12,10,160,190,35,0/7,12,10,200,190,35,0/31,10,10,240,60,15,11/32,10,75,240,60,15,11/33,10,140,240,60,15,11/34,10,10,258,90,15,11/35,10,110,258,90,15,11/2,10,10,278,190,12,2', 0),
  (1, 2, 'Photo', '1,20,10,10,190,20,2/11,10,35,90,70/12,110,35,90,70/13,10,115,90,70/14,110,115,90,70/15,60,195,90,50/21,10,250,30,15/22,45,250,30,15/23,80,250,30,15/24,115,250,30,15/25,150,250,50,15/36,10,10,270,35,20,11/37,10,48,270,35,20,11/38,10,86,270,35,20,11/39,10,124,270,35,20,11/40,10,162,270,38,20,11', 0),
  (2, 1, 'Movie', '1,20,10,10,190,25,2/41,10,40,190,150/42,10,200,40,40/2,10,60,210,140,25,11', 0);

DROP DATABASE IF EXISTS `BindStory`;
CREATE DATABASE `BindStory` DEFAULT CHARACTER SET utf8mb4;
USE `BindStory`;

CREATE TABLE g4_write_AppNotice (
  wr_id INT AUTO_INCREMENT PRIMARY KEY,
  wr_subject VARCHAR(255),
  wr_datetime DATETIME
);

CREATE TABLE g4_write_AppPopup (
  wr_id INT AUTO_INCREMENT PRIMARY KEY,
  wr_subject VARCHAR(255),
  wr_datetime DATETIME
);

INSERT INTO g4_write_AppNotice (wr_subject, wr_datetime) VALUES ('Welcome', '2024-01-01 09:00:00');
