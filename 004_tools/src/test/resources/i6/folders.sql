delete from dm_sysobject_s where r_object_id like '0_000006000001%';
delete from dm_sysobject_r where r_object_id like '0_000006000001%';
delete from dm_folder_s where r_object_id like '0_000006000001%';
delete from dm_folder_r where r_object_id like '0_000006000001%';
delete from dm_cabinet_s where r_object_id like '0_000006000001%';
delete from dm_document_s where r_object_id like '0_000006000001%';
insert into dm_sysobject_s (r_object_id, object_name, r_object_type, r_modify_date) values
 ('0c00000600000101','i6_tgt','dm_cabinet','2026-01-01 10:00:00'), ('0b00000600000102','A','dm_folder','2026-01-01 10:00:00'),
 ('0c00000600000103','i6_src','dm_cabinet','2026-01-01 10:00:00'), ('0b00000600000104','A','dm_folder','2026-01-01 10:00:00'),
 ('0900000600000105','d1','dm_document','2026-02-03 04:05:06'), ('0b00000600000106','B','dm_folder','2026-01-01 10:00:00'),
 ('0b00000600000107','C','dm_folder','2026-01-01 10:00:00');
insert into dm_folder_s values ('0c00000600000101'),('0b00000600000102'),('0c00000600000103'),('0b00000600000104'),('0b00000600000106'),('0b00000600000107');
insert into dm_cabinet_s (r_object_id) values ('0c00000600000101'),('0c00000600000103');
insert into dm_document_s values ('0900000600000105');
insert into dm_folder_r (r_object_id, i_position, r_folder_path) values ('0c00000600000101',-1,'/i6_tgt'),('0b00000600000102',-1,'/i6_tgt/A'),
 ('0c00000600000103',-1,'/i6_src'),('0b00000600000104',-1,'/i6_src/A'),('0b00000600000106',-1,'/i6_src/A/B'),('0b00000600000107',-1,'/i6_src/C');
insert into dm_sysobject_r (r_object_id, i_position, i_folder_id) values ('0b00000600000102',-1,'0c00000600000101'),
 ('0b00000600000104',-1,'0c00000600000103'),('0900000600000105',-1,'0b00000600000104'),('0b00000600000106',-1,'0b00000600000104'),
 ('0b00000600000107',-1,'0c00000600000103');
