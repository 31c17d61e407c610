-- 系统考勤项目（SystemItemEnum）
merge into uf_jcl_kq_kqxm (id, mc, xmlx, hsl, hsdw) key (id) values (1, '缺勤', '0', '1', '2');
merge into uf_jcl_kq_kqxm (id, mc, xmlx, hsl, hsdw) key (id) values (2, '无排班', '0', '1', '2');
merge into uf_jcl_kq_kqxm (id, mc, xmlx, hsl, hsdw) key (id) values (3, '工作日', '0', '1', '2');
merge into uf_jcl_kq_kqxm (id, mc, xmlx, hsl, hsdw) key (id) values (4, '节假日', '0', '1', '2');
merge into uf_jcl_kq_kqxm (id, mc, xmlx, hsl, hsdw) key (id) values (5, '休息日', '0', '1', '2');
