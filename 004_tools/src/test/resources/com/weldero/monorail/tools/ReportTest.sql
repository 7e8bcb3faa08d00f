-- Rows of ReportTest: a cabinet with two documents, a content, an ACL and a relation. '#' stands for
-- 0 in the source database and 8 in the target one, so an object keeps its values under a new id.
INSERT INTO dm_sysobject_s (r_object_id, object_name, r_object_type, title, acl_name, acl_domain, r_creation_date, i_cabinet_id) VALUES
  ('0c000010#0000001', 'i10_cabinet', 'dm_cabinet', NULL, 'i10_acl', 'dmadmin', '2024-01-02 03:04:05', '0c000010#0000001'),
  ('09000010#0000001', 'i10_doc1', 'dm_document', 'first', 'i10_acl', 'dmadmin', '2024-01-02 03:04:05', '0c000010#0000001'),
  ('09000010#0000002', 'i10_doc2', 'dm_document', 'second', 'i10_acl', 'dmadmin', '2024-01-02 03:04:06', '0c000010#0000001');
INSERT INTO dm_folder_s VALUES ('0c000010#0000001');
INSERT INTO dm_cabinet_s VALUES ('0c000010#0000001');
INSERT INTO dm_folder_r (r_object_id, i_position, r_folder_path) VALUES ('0c000010#0000001', -1, '/i10_cabinet');
INSERT INTO dm_document_s VALUES ('09000010#0000001'), ('09000010#0000002');
INSERT INTO dm_sysobject_r (r_object_id, i_position, r_version_label) VALUES
  ('09000010#0000001', -1, '1.0'), ('09000010#0000001', -2, 'CURRENT'), ('09000010#0000002', -1, '1.0');
INSERT INTO dmr_content_s (r_object_id, full_content_size, content_size, set_file) VALUES ('06000010#0000001', 10, 10, 'i10.txt');
INSERT INTO dmr_content_r VALUES ('06000010#0000001', -1, '09000010#0000001', 0);
INSERT INTO dm_acl_s (r_object_id, object_name, owner_name, description) VALUES ('45000010#0000001', 'i10_acl', 'dmadmin', 'i10');
INSERT INTO dm_acl_r VALUES ('45000010#0000001', -1, 'dm_world', 3, 0, false), ('45000010#0000001', -2, 'dm_owner', 7, 0, false);
INSERT INTO dm_relation_s VALUES ('37000010#0000001', 'i10_rel', '09000010#0000001', '09000010#0000002');
