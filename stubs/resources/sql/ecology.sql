-- Stand-in for e-cology's own tables that this module reads (only the columns it uses).
create table if not exists hrmschedulesign (id int auto_increment primary key, userid varchar(50), signdate varchar(10), signtime varchar(8));
create table if not exists menucontrollist (id int auto_increment primary key, type varchar(20), menuid varchar(20), isopen varchar(10));
create table if not exists htmllabelinfo (indexid int, labelname varchar(200), languageid int);
create table if not exists workflow_bill (id int primary key, tablename varchar(100));
create table if not exists modeinfo (id int primary key, formid int);
merge into htmllabelinfo (indexid, labelname, languageid) key (indexid, languageid) values (546742, '考勤项目名称', 7);
merge into htmllabelinfo (indexid, labelname, languageid) key (indexid, languageid) values (546742, 'Attendance item name', 8);
merge into workflow_bill (id, tablename) key (id) values (-101, 'uf_jcl_kq_cqjg');
merge into workflow_bill (id, tablename) key (id) values (-102, 'uf_jcl_kq_jbjg');
merge into workflow_bill (id, tablename) key (id) values (-103, 'uf_jcl_kq_jqye');
merge into modeinfo (id, formid) key (id) values (11, -101);
merge into modeinfo (id, formid) key (id) values (12, -102);
merge into modeinfo (id, formid) key (id) values (13, -103);
