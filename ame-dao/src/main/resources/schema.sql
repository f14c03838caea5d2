-- AME 的表结构：每个 DO 一张表（只含代码用到的列）。程序每次启动都会执行，必须幂等。
-- process_status 默认 0（INIT）、gmt_create/gmt_update 默认 now()：部分写入方不设这些列。

create table if not exists task_script (
    id bigserial primary key,
    datasource_type text,
    datasource_name text,
    database_name text,
    schema_name text,
    task_id text,
    task_platform text,
    task_name text,
    task_status text,
    script_name text,
    script_storage_type text,
    script_content text,
    script_variables text,
    process_status int default 0,
    collect_start_time bigint,
    gmt_create timestamp default now(),
    gmt_update timestamp default now()
);

create table if not exists task_script_all (
    id bigserial primary key,
    datasource_type text,
    datasource_name text,
    database_name text,
    schema_name text,
    task_id text,
    task_platform text,
    task_name text,
    task_status text,
    script_name text,
    script_storage_type text,
    script_content text,
    script_variables text,
    process_status int default 0,
    collect_start_time bigint,
    version bigint,
    gmt_create timestamp default now(),
    gmt_update timestamp default now(),
    -- MyTaskScriptAllDOMapper.upsert 的键；task_platform 可能为空，空值也视为同一任务
    unique nulls not distinct (task_id, task_platform)
);

create table if not exists table_script (
    id bigserial primary key,
    datasource_type text,
    datasource_name text,
    database_name text,
    schema_name text,
    table_name text,
    script_name text,
    script_storage_type text,
    script_content text,
    table_status text,
    process_status int default 0,
    collect_start_time bigint
);

create table if not exists view_script (
    id bigserial primary key,
    datasource_type text,
    datasource_name text,
    database_name text,
    schema_name text,
    table_name text,
    script_name text,
    script_storage_type text,
    script_content text,
    table_status text,
    process_status int default 0,
    collect_start_time bigint
);

create table if not exists ame_dag_content (
    id bigserial primary key,
    script text,
    input_views text,
    output_view text,
    datasource_name text,
    database_name text,
    database_schema text,
    script_type text,
    is_processed boolean,
    gmt_create timestamp default now(),
    gmt_update timestamp default now(),
    -- 重复的 output_view 由 ScriptDagViewServiceImpl 捕获 DuplicateKeyException 处理
    unique (output_view)
);

create table if not exists dag_script (
    id bigserial primary key,
    script_id text,
    is_parse boolean,
    is_root boolean,
    is_leaf boolean,
    is_lineage boolean,
    input_tables text[],
    output_tables text[],
    script text,
    script_type text,
    storage_path text,
    datasource_name text,
    database_name text,
    database_schema text,
    process_batch_no int,
    gmt_create timestamp default now(),
    gmt_update timestamp default now()
);

create table if not exists dag_script_graph (
    id bigserial primary key,
    src_id text,
    dst_id text,
    process_batch_no int,
    gmt_create timestamp default now(),
    gmt_update timestamp default now()
);

create table if not exists dag_graph (
    id bigserial primary key,
    src_guid text,
    dst_guid text,
    sql_id text,
    process_batch_no int,
    gmt_create timestamp default now(),
    gmt_update timestamp default now()
);

create table if not exists dag_sql (
    id bigserial primary key,
    sql text,
    sql_path text,
    sql_type text,
    sql_id text,
    context_db text,
    is_parse boolean,
    gmt_create timestamp default now(),
    gmt_update timestamp default now()
);

create table if not exists dag_table (
    id bigserial primary key,
    table_guid text,
    sql_ids text,
    is_root boolean,
    gmt_create timestamp default now(),
    gmt_update timestamp default now()
);

create table if not exists data_prepare_task (
    id bigserial primary key,
    task_type text,
    task_name text,
    sync_status text,
    sync_id text,
    process_status int default 0
);

create table if not exists big_meta_ingestion_msg_record (
    id bigserial primary key,
    uuid text,
    msg_type text,
    msg text,
    status smallint,
    retry_status int,
    tenant_id bigint,
    is_deleted boolean,
    task_name text,
    retry_cnt int,
    channel int,
    gmt_create timestamp default now(),
    gmt_update timestamp default now()
);

-- BigMetaIngestionDataMapper 只统计它，没有 DO
create table if not exists big_meta_ingestion_data (
    id bigserial primary key,
    status text
);

create table if not exists task_log_delta (
    id bigserial primary key,
    task_id text,
    task_name text,
    task_platform text,
    content text,
    log_id bigint,
    collect_start_time bigint,
    process_status int default 0,
    gmt_update timestamp default now()
);

create table if not exists task_retry (
    id bigserial primary key,
    task_id text,
    task_platform text,
    task_name text,
    process_status int default 0,
    next_retry_time bigint,
    retry_cnt int,
    msg_record_id bigint,
    gmt_create timestamp default now(),
    gmt_update timestamp default now(),
    -- MyTaskRetryDOMapper.upsert 的键
    unique (task_id, task_platform)
);

create table if not exists task_script_template (
    id bigserial primary key,
    task_id text,
    task_platform text,
    task_name text,
    task_version bigint,
    last_log_id bigint,
    log_content text,
    collect_start_time bigint,
    gmt_create timestamp default now(),
    gmt_update timestamp default now()
);

create table if not exists task_script_template_sql (
    id bigserial primary key,
    task_id text,
    task_platform text,
    template_id bigint,
    template_sql_fingerprint text,
    template_sql text,
    output_sql text,
    sql_type text,
    sql_grammar_type text,
    sql_index int,
    collect_start_time bigint,
    gmt_create timestamp default now(),
    gmt_update timestamp default now()
);

create table if not exists task_script_template_variable (
    id bigserial primary key,
    task_id text,
    task_platform text,
    template_sql_id bigint,
    template_sql_fingerprint text,
    var_name text,
    var_values text,
    var_index int,
    predicted_type text,
    collect_start_time bigint,
    gmt_create timestamp default now(),
    gmt_update timestamp default now()
);

create table if not exists task_variable (
    id bigserial primary key,
    task_platform text,
    var_key text,
    var_value text
);

create table if not exists cmb_job_script (
    id bigserial primary key,
    etl_job_id text,
    script_id text
);

create table if not exists cmb_script (
    id bigserial primary key,
    script_id text,
    server_id text,
    script_name text,
    script_path text
);

create table if not exists cmb_job (
    id bigserial primary key,
    etl_job_id text,
    node_id text,
    job_path text,
    job_name text,
    group_name text,
    cmd_name text
);

create table if not exists cmb_variable (
    id bigserial primary key,
    cmd_id text,
    group_name text,
    variable_name text,
    variable_value text
);
