-- Stand-in repository database (PostgreSQL): the tables, columns and views that monorail's jobs read
-- and write, in their plainest form. Each type T has T_s (single values) and T_r (repeating values,
-- one row per i_position); register_type() then makes the views T_sp / T_rp (T joined with its
-- ancestors), the DQL-name view T, and T's rows in dm_type_s / dm_type_r, taken from the columns.
-- stubs/start loads this file into the source and the target database.

CREATE DOMAIN dm_id AS varchar(16);

CREATE TABLE dm_type_s (r_object_id dm_id PRIMARY KEY, name varchar(40), super_name varchar(40),
  attr_count integer, start_pos integer, i_type integer, type_category integer DEFAULT 0, shared_parent_name varchar(40) DEFAULT '',
  info dm_id, views_valid integer DEFAULT 1, s_index_attr integer, r_index_attr integer);
CREATE TABLE dm_type_r (r_object_id dm_id, i_position integer, attr_name varchar(40), attr_type integer,
  attr_length integer, attr_repeating boolean);
CREATE TABLE dmi_type_info_s (r_object_id dm_id PRIMARY KEY, r_type_name varchar(40), i_type integer,
  type_override dm_id DEFAULT '0000000000000000');
CREATE TABLE dmi_object_type (r_object_id dm_id PRIMARY KEY, i_type integer, i_partition integer DEFAULT 0);

CREATE SEQUENCE dm_type_id;

CREATE FUNCTION register_type(t text, super text, itype integer) RETURNS void AS $$
DECLARE
  chain text[] := ARRAY[t];
  s text := super;
  sp text; rp text; i integer;
  tid text := '030000018' || lpad(to_hex(nextval('dm_type_id')), 7, '0');
  pos integer := 0; start integer;
BEGIN
  WHILE s IS NOT NULL AND s <> '' LOOP
    chain := s || chain;
    SELECT super_name INTO s FROM dm_type_s WHERE name = s;
  END LOOP;
  sp := 'SELECT * FROM ' || chain[1] || '_s';
  rp := 'SELECT * FROM ' || chain[1] || '_r';
  FOR i IN 2 .. array_length(chain, 1) LOOP
    sp := sp || ' JOIN ' || chain[i] || '_s USING (r_object_id)';
    rp := rp || ' FULL JOIN ' || chain[i] || '_r USING (r_object_id, i_position)';
  END LOOP;
  IF array_length(chain, 1) > 1 THEN
    sp := sp || ' WHERE r_object_id IN (SELECT r_object_id FROM ' || t || '_s)';
    rp := rp || ' WHERE r_object_id IN (SELECT r_object_id FROM ' || t || '_s)';
  END IF;
  EXECUTE 'CREATE VIEW ' || t || '_sp AS ' || sp;
  EXECUTE 'CREATE VIEW ' || t || '_rp AS ' || rp;
  EXECUTE 'CREATE VIEW ' || t || ' AS SELECT * FROM ' || t || '_sp';
  INSERT INTO dmi_type_info_s VALUES (tid, t, itype);
  -- Attributes: the ancestors' first, then the type's own (the single ones before the repeating ones).
  FOR i IN 1 .. array_length(chain, 1) LOOP
    IF chain[i] = t THEN start := pos; END IF;
    INSERT INTO dm_type_r
      SELECT tid, -(pos + row_number() OVER (ORDER BY c.table_name DESC, c.ordinal_position)), c.column_name,
        CASE WHEN c.domain_name = 'dm_id' THEN 3 WHEN c.data_type = 'boolean' THEN 0
             WHEN c.data_type IN ('integer', 'smallint', 'bigint') THEN 1
             WHEN c.data_type LIKE 'timestamp%' THEN 4 WHEN c.data_type IN ('double precision', 'numeric') THEN 5
             ELSE 2 END,
        coalesce(c.character_maximum_length, 0), c.table_name LIKE '%\_r'
      FROM information_schema.columns c
      WHERE c.table_schema = current_schema() AND c.table_name IN (chain[i] || '_s', chain[i] || '_r')
        AND c.column_name NOT IN ('r_object_id', 'i_position');
    GET DIAGNOSTICS i = ROW_COUNT;
    pos := pos + i;
    i := array_position(chain, chain[i]);
  END LOOP;
  -- The type's info id is its dmi_type_info id (0b... for the type's 03... id).
  INSERT INTO dm_type_s (r_object_id, name, super_name, attr_count, start_pos, i_type, info)
    VALUES (tid, t, coalesce(super, ''), pos, start, itype, '0b' || substr(tid, 3));
END $$ LANGUAGE plpgsql;

CREATE TABLE dm_sysobject_s (r_object_id dm_id PRIMARY KEY, object_name varchar(255), r_object_type varchar(40),
  title varchar(400), subject varchar(192), owner_name varchar(64), owner_permit integer, group_name varchar(64),
  acl_name varchar(32), acl_domain varchar(64), a_content_type varchar(32), a_storage_type varchar(64),
  a_status varchar(16), r_creation_date timestamp, r_modify_date timestamp, r_creator_name varchar(64),
  r_modifier varchar(64), r_access_date timestamp, r_lock_owner varchar(64), r_link_cnt integer DEFAULT 0,
  r_page_cnt integer DEFAULT 0, r_content_size integer DEFAULT 0, r_full_content_size double precision DEFAULT 0,
  r_is_virtual_doc integer DEFAULT 0, r_policy_id dm_id, r_current_state integer DEFAULT 0, i_contents_id dm_id, i_chronicle_id dm_id,
  i_antecedent_id dm_id, i_cabinet_id dm_id, i_is_deleted boolean DEFAULT false, i_has_folder integer DEFAULT 1, i_vstamp integer DEFAULT 0);
CREATE TABLE dm_sysobject_r (r_object_id dm_id, i_position integer, i_folder_id dm_id, r_version_label varchar(32),
  keywords varchar(48), authors varchar(48), r_aspect_name varchar(64));
CREATE TABLE dm_document_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE dm_document_r (r_object_id dm_id, i_position integer);
CREATE TABLE dm_folder_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE dm_folder_r (r_object_id dm_id, i_position integer, r_folder_path varchar(740), i_ancestor_id dm_id);
CREATE TABLE dm_cabinet_s (r_object_id dm_id PRIMARY KEY, is_private boolean DEFAULT false);
CREATE TABLE dm_cabinet_r (r_object_id dm_id, i_position integer);

CREATE TABLE dmr_content_s (r_object_id dm_id PRIMARY KEY, rendition integer DEFAULT 0, storage_id dm_id,
  data_ticket integer, other_ticket integer, format dm_id, full_content_size double precision,
  content_size integer, i_contents varchar(2000), set_file varchar(255), set_client varchar(64),
  set_time timestamp, i_vstamp integer DEFAULT 0, full_format varchar(64));
CREATE TABLE dmr_content_r (r_object_id dm_id, i_position integer, parent_id dm_id, page integer);
CREATE TABLE dm_format_s (r_object_id dm_id PRIMARY KEY, name varchar(64), dos_extension varchar(10),
  description varchar(64));
CREATE TABLE dm_format_r (r_object_id dm_id, i_position integer);

CREATE TABLE dm_store_s (r_object_id dm_id PRIMARY KEY, name varchar(64), store_type integer);
CREATE TABLE dm_store_r (r_object_id dm_id, i_position integer);
CREATE TABLE dm_filestore_s (r_object_id dm_id PRIMARY KEY, root varchar(64), use_extensions boolean DEFAULT true);
CREATE TABLE dm_filestore_r (r_object_id dm_id, i_position integer);
CREATE TABLE dm_location_s (r_object_id dm_id PRIMARY KEY, file_system_path varchar(255),
  mount_point_name varchar(64));
CREATE TABLE dm_location_r (r_object_id dm_id, i_position integer);
CREATE TABLE dmi_sequence_s (r_object_id dm_id PRIMARY KEY, i_last_no integer, i_high_water_mark integer,
  i_low_water_mark integer, i_in_use integer, i_low_mask integer, i_high_mask integer, i_current_mask integer,
  i_vstamp integer DEFAULT 0);

CREATE TABLE dm_user_s (r_object_id dm_id PRIMARY KEY, user_name varchar(255), user_os_name varchar(255),
  user_address varchar(255), user_group_name varchar(255), user_privileges integer DEFAULT 0,
  default_folder varchar(255), acl_name varchar(32), acl_domain varchar(64), user_state integer DEFAULT 0, alias_set_id dm_id);
CREATE TABLE dm_user_r (r_object_id dm_id, i_position integer, restricted_folder_ids dm_id);
CREATE TABLE dm_group_s (r_object_id dm_id PRIMARY KEY, group_name varchar(255), description varchar(255),
  owner_name varchar(255), group_class varchar(32));
CREATE TABLE dm_group_r (r_object_id dm_id, i_position integer, users_names varchar(255), groups_names varchar(255));
CREATE TABLE dm_acl_s (r_object_id dm_id PRIMARY KEY, object_name varchar(32), owner_name varchar(64),
  description varchar(128), acl_class integer DEFAULT 0, i_has_required_groups boolean DEFAULT false);
CREATE TABLE dm_acl_r (r_object_id dm_id, i_position integer, r_accessor_name varchar(255), r_accessor_permit integer,
  r_accessor_xpermit integer, r_is_group boolean);
CREATE TABLE dm_server_config_s (r_object_id dm_id PRIMARY KEY, r_server_version varchar(64), r_host_name varchar(64));
CREATE TABLE dm_server_config_r (r_object_id dm_id, i_position integer, projection_targets varchar(80));
CREATE TABLE dm_docbase_config_s (r_object_id dm_id PRIMARY KEY, r_docbase_id integer, r_dbms_name varchar(32));
CREATE TABLE dm_docbase_config_r (r_object_id dm_id, i_position integer);

SELECT register_type('dm_sysobject', NULL, 8);
SELECT register_type('dm_document', 'dm_sysobject', 9);
SELECT register_type('dm_folder', 'dm_sysobject', 11);
SELECT register_type('dm_cabinet', 'dm_folder', 12);
SELECT register_type('dmr_content', NULL, 6);
SELECT register_type('dm_format', NULL, 39);
SELECT register_type('dm_store', NULL, 40);
SELECT register_type('dm_filestore', 'dm_store', 40);
SELECT register_type('dm_location', 'dm_sysobject', 58);
SELECT register_type('dm_user', NULL, 17);
SELECT register_type('dm_group', NULL, 18);
SELECT register_type('dm_acl', NULL, 69);
SELECT register_type('dm_server_config', 'dm_sysobject', 61);
SELECT register_type('dm_docbase_config', 'dm_sysobject', 60);

-- The tables of the audit trail, virtual document, workflow and SD element extractors
CREATE TABLE dm_audittrail_s (r_object_id dm_id PRIMARY KEY, event_name varchar(64), event_source varchar(64),
  user_name varchar(255), time_stamp timestamp, audited_obj_id dm_id, chronicle_id dm_id, object_name varchar(255),
  object_type varchar(40), owner_name varchar(64), string_1 varchar(200), id_1 dm_id);
CREATE TABLE dm_audittrail_r (r_object_id dm_id, i_position integer);
CREATE TABLE dmr_containment_s (r_object_id dm_id PRIMARY KEY, parent_id dm_id, component_id dm_id,
  order_no integer, version_label varchar(32), use_node_ver_label boolean DEFAULT false,
  follow_assembly boolean DEFAULT false, copy_child integer DEFAULT 0);
CREATE TABLE dmr_containment_r (r_object_id dm_id, i_position integer);
CREATE TABLE dm_assembly_s (r_object_id dm_id PRIMARY KEY, book_id dm_id, parent_id dm_id, component_id dm_id,
  comp_chronicle_id dm_id, depth_no integer, order_no integer, path_name varchar(255));
CREATE TABLE dm_assembly_r (r_object_id dm_id, i_position integer);
CREATE TABLE dm_workflow_s (r_object_id dm_id PRIMARY KEY, object_name varchar(255), process_id dm_id,
  supervisor_name varchar(64), r_runtime_state integer, r_start_date timestamp, r_creator_name varchar(64));
CREATE TABLE dm_workflow_r (r_object_id dm_id, i_position integer, r_act_seqno integer, r_act_name varchar(128),
  r_act_def_id dm_id, r_act_state integer);
CREATE TABLE dmi_workitem_s (r_object_id dm_id PRIMARY KEY, r_workflow_id dm_id, r_act_seqno integer,
  r_act_def_id dm_id, r_performer_name varchar(64), r_runtime_state integer, r_creation_date timestamp);
CREATE TABLE dmi_workitem_r (r_object_id dm_id, i_position integer, r_ext_performer varchar(64));
CREATE TABLE dmi_package_s (r_object_id dm_id PRIMARY KEY, r_workflow_id dm_id, r_package_name varchar(128),
  r_package_type varchar(40), r_act_seqno integer);
CREATE TABLE dmi_package_r (r_object_id dm_id, i_position integer, r_component_id dm_id, r_component_chron_id dm_id);
CREATE TABLE dmi_queue_item_s (r_object_id dm_id PRIMARY KEY, name varchar(64), item_id dm_id, item_name varchar(255), item_type varchar(40),
  task_state varchar(10), router_id dm_id,
  task_name varchar(128), event varchar(64), sent_by varchar(64), date_sent timestamp);
CREATE TABLE dmi_queue_item_r (r_object_id dm_id, i_position integer);
CREATE TABLE dm_process_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE dm_process_r (r_object_id dm_id, i_position integer, r_act_def_id dm_id, r_act_name varchar(128),
  sd_element_name varchar(128), sd_element_parent_id dm_id, sd_element_type varchar(40));
CREATE TABLE dm_activity_s (r_object_id dm_id PRIMARY KEY, performer_name varchar(64));
CREATE TABLE dm_activity_r (r_object_id dm_id, i_position integer);
CREATE TABLE dm_method_s (r_object_id dm_id PRIMARY KEY, method_verb varchar(255));
CREATE TABLE dm_method_r (r_object_id dm_id, i_position integer);
CREATE TABLE dmc_wfsd_element_s (r_object_id dm_id PRIMARY KEY, workflow_id dm_id, element_name varchar(128));
CREATE TABLE dmc_wfsd_element_r (r_object_id dm_id, i_position integer);
CREATE TABLE dmc_wfsd_element_string_s (r_object_id dm_id PRIMARY KEY, string_value varchar(2000));
CREATE TABLE dmc_wfsd_element_string_r (r_object_id dm_id, i_position integer);

SELECT register_type('dm_audittrail', NULL, 95);
SELECT register_type('dmr_containment', NULL, 5);
SELECT register_type('dm_assembly', NULL, 13);
SELECT register_type('dm_workflow', NULL, 77);
SELECT register_type('dmi_workitem', NULL, 74);
SELECT register_type('dmi_package', NULL, 73);
SELECT register_type('dmi_queue_item', NULL, 27);
SELECT register_type('dm_process', 'dm_sysobject', 75);
SELECT register_type('dm_activity', 'dm_sysobject', 76);
SELECT register_type('dm_method', 'dm_sysobject', 16);
SELECT register_type('dmc_wfsd_element', NULL, 0);
SELECT register_type('dmc_wfsd_element_string', 'dmc_wfsd_element', 0);
-- The tables of IndexRebuilder, LinkCountUpdateTool and Replatform
-- (IF NOT EXISTS and the guarded register_type() leave a type that another section made as it is)
CREATE TABLE IF NOT EXISTS dmi_index_s (r_object_id dm_id PRIMARY KEY, index_type dm_id, name varchar(64));
ALTER TABLE dmi_index_s ADD COLUMN IF NOT EXISTS is_unique integer DEFAULT 0, ADD COLUMN IF NOT EXISTS attr_count integer,
  ADD COLUMN IF NOT EXISTS repeating integer DEFAULT 0, ADD COLUMN IF NOT EXISTS use_id_col integer DEFAULT 0,
  ADD COLUMN IF NOT EXISTS use_pos_col integer DEFAULT 0, ADD COLUMN IF NOT EXISTS data_space varchar(64),
  ADD COLUMN IF NOT EXISTS rebuilding integer DEFAULT 0;
CREATE TABLE IF NOT EXISTS dmi_index_r (r_object_id dm_id, i_position integer, attribute integer);
CREATE TABLE IF NOT EXISTS dm_mount_point_s (r_object_id dm_id PRIMARY KEY, file_system_path varchar(255));
CREATE TABLE IF NOT EXISTS dm_mount_point_r (r_object_id dm_id, i_position integer);
CREATE TABLE IF NOT EXISTS dm_acs_config_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE IF NOT EXISTS dm_acs_config_r (r_object_id dm_id, i_position integer, acs_base_url varchar(255));
CREATE TABLE IF NOT EXISTS dm_job_s (r_object_id dm_id PRIMARY KEY, target_server varchar(190));
CREATE TABLE IF NOT EXISTS dm_job_r (r_object_id dm_id, i_position integer);
CREATE TABLE IF NOT EXISTS dm_sysprocess_config_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE IF NOT EXISTS dm_sysprocess_config_r (r_object_id dm_id, i_position integer, base_uri varchar(255),
  projection_targets varchar(80));
CREATE TABLE IF NOT EXISTS dm_jms_config_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE IF NOT EXISTS dm_jms_config_r (r_object_id dm_id, i_position integer);

SELECT register_type(t, s, i) FROM (VALUES (1, 'dmi_index', NULL, 31), (4, 'dm_mount_point', 'dm_sysobject', 56), (5, 'dm_acs_config', 'dm_sysobject', 0),
  (6, 'dm_job', 'dm_sysobject', 0), (7, 'dm_sysprocess_config', 'dm_sysobject', 0), (8, 'dm_jms_config', 'dm_sysprocess_config', 0))
  AS v(n, t, s, i) WHERE NOT EXISTS (SELECT 1 FROM dm_type_s WHERE name = t) ORDER BY n;
-- The tables that Report's counts and consistency check read besides the ones above:
-- relations and lifecycle policies.
CREATE TABLE dm_relation_s (r_object_id dm_id PRIMARY KEY, relation_name varchar(32), parent_id dm_id, child_id dm_id);
CREATE TABLE dm_relation_r (r_object_id dm_id, i_position integer);
CREATE TABLE dm_policy_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE dm_policy_r (r_object_id dm_id, i_position integer, state_name varchar(32));

SELECT register_type('dm_relation', NULL, 55);
SELECT register_type('dm_policy', 'dm_sysobject', 70);
-- The counter per object id tag from which the client stand-in's NEXT_ID_LIST reserves ids.
CREATE TABLE dmi_next_id_s (tag integer PRIMARY KEY, last_no bigint NOT NULL DEFAULT 0);
-- The store tables StoreMigrator resolves store types from (dm_store_sp.store_type 1 = file store,
-- 11 = Centera, 0 = object store: dm_s3_store_sp, or dm_rest_store_sp with rest_store_type 0 = Azure, 1 = GCS)
CREATE TABLE dm_s3_store_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE dm_s3_store_r (r_object_id dm_id, i_position integer);
CREATE TABLE dm_rest_store_s (r_object_id dm_id PRIMARY KEY, rest_store_type integer);
CREATE TABLE dm_rest_store_r (r_object_id dm_id, i_position integer);
CREATE TABLE dm_ca_store_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE dm_ca_store_r (r_object_id dm_id, i_position integer);
SELECT register_type('dm_s3_store', 'dm_store', 40);
SELECT register_type('dm_rest_store', 'dm_store', 40);
SELECT register_type('dm_ca_store', 'dm_store', 40);
-- The tables the 003 clone tools read and repair (Cloner, Cloner3, ChangeRepoID, UpdateSDTypeIDs)
CREATE TABLE IF NOT EXISTS dmi_type_info_r (r_object_id dm_id, i_position integer);
CREATE TABLE IF NOT EXISTS dmi_vstamp_s (r_object_id dm_id PRIMARY KEY, i_application varchar(64), i_stamp integer);
CREATE TABLE IF NOT EXISTS dmc_aspect_type_s (r_object_id dm_id PRIMARY KEY, i_attr_def varchar(40));
CREATE TABLE IF NOT EXISTS dmc_aspect_type_r (r_object_id dm_id, i_position integer);
CREATE TABLE IF NOT EXISTS dmc_wfsd_element_parent_s (r_object_id dm_id PRIMARY KEY, r_object_type varchar(40),
  i_sharing_type dm_id);
CREATE TABLE IF NOT EXISTS dmc_wfsd_element_parent_r (r_object_id dm_id, i_position integer);
CREATE TABLE IF NOT EXISTS dm_audittrail_acl_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE IF NOT EXISTS dm_audittrail_acl_r (r_object_id dm_id, i_position integer);
CREATE TABLE IF NOT EXISTS dm_audittrail_group_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE IF NOT EXISTS dm_audittrail_group_r (r_object_id dm_id, i_position integer);
CREATE TABLE IF NOT EXISTS dm_dd_root_types (r_object_id dm_id PRIMARY KEY, type_name varchar(40));
CREATE TABLE IF NOT EXISTS dmi_dd_common_info_s (r_object_id dm_id PRIMARY KEY, type_name varchar(40));
CREATE TABLE IF NOT EXISTS dm_aggr_domain_s (r_object_id dm_id PRIMARY KEY, type_name varchar(40));
-- Each type once, whoever registers it first (a relation already named like the type keeps it out too).
SELECT register_type(t, s, i) FROM (VALUES (1, 'dm_type', NULL, 3), (2, 'dmi_type_info', NULL, 35), (3, 'dmi_index', NULL, 31),
  (4, 'dmc_aspect_type', 'dm_sysobject', 114), (5, 'dmc_wfsd_element_parent', NULL, 115)) AS v(n, t, s, i)
  WHERE NOT EXISTS (SELECT 1 FROM dm_type_s WHERE name = t) AND to_regclass(t) IS NULL ORDER BY n;

-- The tables of utils.transform.TransformTarget (re-classification of flagged documents)
CREATE TABLE IF NOT EXISTS catalent_artifact_map (old_primary_group varchar(64), old_subgroup varchar(64),
  old_artifact varchar(64), old_category integer, new_primary_group varchar(64), new_subgroup varchar(64),
  new_artifact varchar(64), new_category integer);
CREATE TABLE d2_dictionary_value_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE d2_dictionary_value_r (r_object_id dm_id, i_position integer, alias_value varchar(255));
CREATE TABLE cd_common_ref_model_s (r_object_id dm_id PRIMARY KEY, primary_group varchar(64), subgroup varchar(64),
  artifact_name varchar(64));
CREATE TABLE cd_common_ref_model_r (r_object_id dm_id, i_position integer);
CREATE TABLE cd_controlled_doc_s (r_object_id dm_id PRIMARY KEY, category integer, approved_date timestamp,
  effective_date timestamp, periodic_review_due_date timestamp, next_periodic_review_date timestamp,
  review_start_days integer, periodic_review_interval integer, cst_string_s_01 varchar(64), cst_date_s_01 timestamp);
CREATE TABLE cd_controlled_doc_r (r_object_id dm_id, i_position integer, wf_process_list varchar(64),
  wf_signature_list varchar(64));
CREATE TABLE cd_quality_gmp_s (r_object_id dm_id PRIMARY KEY);
CREATE TABLE cd_quality_gmp_r (r_object_id dm_id, i_position integer);
CREATE TABLE cd_quality_gmp_effective_s (r_object_id dm_id PRIMARY KEY, i_partition integer DEFAULT 0);
CREATE TABLE cd_quality_gmp_effective_r (r_object_id dm_id, i_position integer);
CREATE TABLE cd_quality_gmp_approved_s (r_object_id dm_id PRIMARY KEY, i_partition integer DEFAULT 0);
CREATE TABLE cd_quality_gmp_approved_r (r_object_id dm_id, i_position integer);
SELECT register_type('d2_dictionary_value', 'dm_sysobject', 120);
SELECT register_type('cd_common_ref_model', 'dm_document', 121);
SELECT register_type('cd_controlled_doc', 'cd_common_ref_model', 122);
SELECT register_type('cd_quality_gmp', 'cd_controlled_doc', 123);
SELECT register_type('cd_quality_gmp_effective', 'cd_quality_gmp', 124);
SELECT register_type('cd_quality_gmp_approved', 'cd_quality_gmp', 125);
-- Repeating rows carry i_partition, added once the views above exist (one such column per view).
ALTER TABLE dm_sysobject_r ADD COLUMN IF NOT EXISTS i_partition integer DEFAULT 0;
ALTER TABLE cd_common_ref_model_r ADD COLUMN i_partition integer DEFAULT 0;
ALTER TABLE cd_controlled_doc_r ADD COLUMN i_partition integer DEFAULT 0;
ALTER TABLE cd_quality_gmp_r ADD COLUMN i_partition integer DEFAULT 0;
