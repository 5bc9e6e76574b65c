-- Tables of the control service (MariaDB / MySQL), created when missing at every start.

-- Devices: meters (dev_type 0) and concentrators (dev_type 1); a meter's con_id names its concentrator.
CREATE TABLE IF NOT EXISTS am_device (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  device_address VARCHAR(32),
  device_num VARCHAR(32),
  device_id VARCHAR(32),
  device_pwd VARCHAR(64),
  description VARCHAR(128),
  dev_type CHAR(1),
  meter_model VARCHAR(32),
  supplier VARCHAR(8),
  con_id VARCHAR(32),
  meserue_code INT,
  meserue_code_read INT,
  meserue_code_compare CHAR(1),
  relay_status CHAR(1),
  pwd_flag CHAR(1),
  phase CHAR(1),
  big_class VARCHAR(8),
  small_class VARCHAR(8),
  nw_params VARCHAR(255),
  service_type_code VARCHAR(32),
  ip VARCHAR(64),
  port VARCHAR(16)
);

-- The devices attached to a task; task_type is the task's kind (1 power, 2 clock sync, 3 pay mode,
-- 4 steal clearing, 5 profile, 6 tariff, 7 data-point setting, 9 client id). The task's owner fills it.
CREATE TABLE IF NOT EXISTS am_task_device (
  task_code VARCHAR(32) NOT NULL,
  task_type CHAR(1) NOT NULL,
  device_id VARCHAR(32) NOT NULL,
  PRIMARY KEY (task_code, task_type, device_id)
);

-- Clock synchronisation plans, their runs and each device's row of a run.
CREATE TABLE IF NOT EXISTS amr_sync (
  code VARCHAR(32) NOT NULL PRIMARY KEY,
  coperator VARCHAR(32),
  ip VARCHAR(64),
  mac VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS amr_sync_task (
  code VARCHAR(32) NOT NULL PRIMARY KEY,
  sync_code VARCHAR(32),
  cycle_times SMALLINT,
  tolerance SMALLINT,
  cycle SMALLINT,
  cycle_type VARCHAR(8),
  create_time DATETIME,
  device_count SMALLINT DEFAULT 0,
  sync_count SMALLINT DEFAULT 0,
  succ_count SMALLINT DEFAULT 0,
  fail_count SMALLINT DEFAULT 0,
  try_times SMALLINT,
  try_cycle SMALLINT,
  status CHAR(1),
  reason VARCHAR(255),
  coperator VARCHAR(32),
  cdate DATETIME
);
CREATE TABLE IF NOT EXISTS amr_sync_task_data (
  code VARCHAR(32) NOT NULL,
  device_id VARCHAR(32) NOT NULL,
  data_level CHAR(1),
  cmd_read VARCHAR(32),
  cmd_write VARCHAR(32),
  value_rsystem DATETIME,
  value_rmeter DATETIME,
  value_tolerance BIGINT,
  value_wsystem DATETIME,
  op_priority INT,
  exec_times SMALLINT,
  exec_time DATETIME,
  is_execing CHAR(1),
  last_sync DATETIME,
  status CHAR(1),
  remarks VARCHAR(255),
  params VARCHAR(255),
  PRIMARY KEY (code, device_id)
);


-- Power cut and restore ($0104)
-- A power task (its owner creates the row); off_count, off_s_count and off_s_per are its statistics.
CREATE TABLE IF NOT EXISTS amr_power_off_task (
  code VARCHAR(32) NOT NULL PRIMARY KEY,
  branch_code VARCHAR(32),
  branch_desc VARCHAR(128),
  off_count SMALLINT DEFAULT 0,
  off_s_count SMALLINT DEFAULT 0,
  off_s_per DECIMAL(5,2) DEFAULT 0,
  coperator VARCHAR(32),
  ip VARCHAR(64),
  mac VARCHAR(64)
);

-- One meter's row of a power task; params is address##meter model##measure point.
CREATE TABLE IF NOT EXISTS amr_power_off_task_data (
  code VARCHAR(32) NOT NULL,
  device_id VARCHAR(32) NOT NULL,
  data_level CHAR(1),
  off_exec_time DATETIME,
  on_exec_time DATETIME,
  off_cmd VARCHAR(32),
  off_result CHAR(1),
  off_time DATETIME,
  on_cmd VARCHAR(32),
  on_result CHAR(1),
  on_time DATETIME,
  remarks VARCHAR(255),
  params VARCHAR(255),
  PRIMARY KEY (code, device_id)
);

-- Meter models; control_type "0" relay, "1" token, '' none.
CREATE TABLE IF NOT EXISTS sys_model (
  code VARCHAR(32) NOT NULL PRIMARY KEY,
  control_type CHAR(1) NOT NULL DEFAULT ''
);


-- Pay mode ($0105) and steal-flag clearing ($0106)
CREATE TABLE IF NOT EXISTS amr_pay_mode_task (
  code VARCHAR(32) NOT NULL PRIMARY KEY,
  t_count SMALLINT,
  s_count SMALLINT,
  s_rate DECIMAL(5,2)
);
CREATE TABLE IF NOT EXISTS amr_pay_mode_task_data (
  code VARCHAR(32) NOT NULL,
  device_id VARCHAR(32) NOT NULL,
  data_level CHAR(1),
  cmd VARCHAR(32),
  time DATETIME,
  result CHAR(1),
  real_time DATETIME,
  remarks VARCHAR(255),
  params VARCHAR(255),
  PRIMARY KEY (code, device_id)
);
CREATE TABLE IF NOT EXISTS amr_steal_task (
  code VARCHAR(32) NOT NULL PRIMARY KEY,
  t_count SMALLINT,
  s_count SMALLINT,
  s_rate DECIMAL(5,2)
);
CREATE TABLE IF NOT EXISTS amr_steal_task_data (
  code VARCHAR(32) NOT NULL,
  device_id VARCHAR(32) NOT NULL,
  data_level CHAR(1),
  cmd VARCHAR(32),
  time DATETIME,
  result CHAR(1),
  real_time DATETIME,
  remarks VARCHAR(255),
  params VARCHAR(255),
  PRIMARY KEY (code, device_id)
);


-- Profile ($0107) and tariff ($0108)
CREATE TABLE IF NOT EXISTS amr_profile_item (
  code VARCHAR(32) NOT NULL,
  version INT NOT NULL,
  exec_value VARCHAR(2048),
  PRIMARY KEY (code, version)
);

CREATE TABLE IF NOT EXISTS amr_profile_task (
  code VARCHAR(32) NOT NULL PRIMARY KEY,
  t_count INT,
  s_count INT,
  s_rate DECIMAL(5,2)
);

-- One row per device; cmd, result and remarks hold one '|' slot per profile item.
CREATE TABLE IF NOT EXISTS amr_profile_task_devices (
  code VARCHAR(32) NOT NULL,
  device_id VARCHAR(32) NOT NULL,
  data_level CHAR(1),
  cmd VARCHAR(2048),
  time DATETIME,
  result VARCHAR(255),
  real_time DATETIME,
  remarks VARCHAR(2048),
  params VARCHAR(255),
  coperator VARCHAR(32),
  cdate DATETIME,
  PRIMARY KEY (code, device_id)
);

CREATE TABLE IF NOT EXISTS amr_tariff_item (
  code VARCHAR(32) NOT NULL,
  version INT NOT NULL,
  exec_value VARCHAR(2048),
  PRIMARY KEY (code, version)
);

CREATE TABLE IF NOT EXISTS amr_tariff_task (
  code VARCHAR(32) NOT NULL PRIMARY KEY,
  t_count INT,
  s_count INT,
  s_rate DECIMAL(5,2)
);

CREATE TABLE IF NOT EXISTS amr_tariff_task_devices (
  code VARCHAR(32) NOT NULL,
  device_id VARCHAR(32) NOT NULL,
  data_level CHAR(1),
  cmd VARCHAR(32),
  time DATETIME,
  result CHAR(1),
  real_time DATETIME,
  remarks VARCHAR(1024),
  params VARCHAR(255),
  coperator VARCHAR(32),
  cdate DATETIME,
  PRIMARY KEY (code, device_id)
);


-- Data-point setting ($0109) and terminal client ids ($0114)
CREATE TABLE IF NOT EXISTS amr_set_task (
  code VARCHAR(32) NOT NULL,
  cycle_times INT NOT NULL,
  t_count INT,
  s_count INT,
  s_rate DECIMAL(5,2),
  PRIMARY KEY (code, cycle_times)
);

CREATE TABLE IF NOT EXISTS amr_set_task_devices (
  code VARCHAR(32) NOT NULL,
  device_id VARCHAR(32) NOT NULL,
  cycle_times INT NOT NULL,
  data_level CHAR(1),
  cmd VARCHAR(32),
  time DATETIME,
  result CHAR(1),
  real_time DATETIME,
  remarks VARCHAR(1024),
  params VARCHAR(1024),
  coperator VARCHAR(32),
  cdate DATETIME,
  PRIMARY KEY (code, device_id, cycle_times)
);

CREATE TABLE IF NOT EXISTS amr_client_id_task (
  code VARCHAR(32) NOT NULL PRIMARY KEY,
  coperator VARCHAR(32),
  ip VARCHAR(64),
  mac VARCHAR(64),
  t_count INT,
  s_count INT,
  s_rate DECIMAL(5,2)
);

CREATE TABLE IF NOT EXISTS amr_client_id_task_devices (
  code VARCHAR(32) NOT NULL,
  device_id VARCHAR(32) NOT NULL,
  device_num VARCHAR(32),
  data_level CHAR(1),
  cmd VARCHAR(32),
  time DATETIME,
  result CHAR(1),
  real_time DATETIME,
  remarks VARCHAR(1024),
  params VARCHAR(1024),
  coperator VARCHAR(32),
  cdate DATETIME,
  PRIMARY KEY (code, device_id)
);

-- The client ids and key types of a device model (code).
CREATE TABLE IF NOT EXISTS amr_client_id_model (
  code VARCHAR(32) NOT NULL,
  client_id VARCHAR(32) NOT NULL,
  key_type VARCHAR(8) NOT NULL,
  PRIMARY KEY (code, client_id, key_type)
);


-- Networking of concentrators ($0111, $0064)
-- A concentrator networking record, times is the run number in the conId-times ids.
CREATE TABLE IF NOT EXISTS amr_nw (
  con_id VARCHAR(32) NOT NULL PRIMARY KEY,
  times SMALLINT,
  device_id VARCHAR(32),
  device_code VARCHAR(32),
  device_address VARCHAR(32),
  service_type_code VARCHAR(32),
  description VARCHAR(128),
  nw_params VARCHAR(255),
  meter_model VARCHAR(32),
  tm_id VARCHAR(32),
  supplier VARCHAR(8),
  progress DECIMAL(5,2),
  user_count SMALLINT,
  ip VARCHAR(64),
  port VARCHAR(16),
  last_heart_time DATETIME,
  op_start_time DATETIME,
  op_end_time DATETIME,
  op_result VARCHAR(8),
  rf_ver VARCHAR(64),
  ws_code VARCHAR(32),
  coperator VARCHAR(32),
  cdate DATETIME
);

-- The steps of a networking run.
CREATE TABLE IF NOT EXISTS amr_nw_log (
  con_id VARCHAR(32) NOT NULL,
  times SMALLINT NOT NULL,
  exec_step SMALLINT NOT NULL,
  exec_time DATETIME,
  exec_link VARCHAR(32),
  frame_detail TEXT,
  nw_detail VARCHAR(255),
  important VARCHAR(8),
  op_result VARCHAR(8)
);

-- The meters that a concentrator networking registered, with their points.
CREATE TABLE IF NOT EXISTS amr_nw_device (
  con_id VARCHAR(32) NOT NULL,
  device_id VARCHAR(32) NOT NULL,
  times SMALLINT,
  device_num VARCHAR(32),
  con_point SMALLINT,
  node_level SMALLINT,
  refresh_time DATETIME,
  PRIMARY KEY (con_id, device_id)
);

-- A concentrator parameter template and its measure and task setting flags (Y or N).
CREATE TABLE IF NOT EXISTS amr_con_set (
  con_id VARCHAR(32) NOT NULL PRIMARY KEY,
  param_temp VARCHAR(32),
  measure_set CHAR(1),
  task_set VARCHAR(64),
  task_status VARCHAR(16)
);

-- Concentrator parameter templates: task_params lists param,file entries, is_default Y marks the supplier default.
CREATE TABLE IF NOT EXISTS amr_param_temp (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  temp_type VARCHAR(8),
  task_params VARCHAR(1024),
  supplier VARCHAR(8),
  is_default CHAR(1)
);

CREATE TABLE IF NOT EXISTS amr_param_file (
  file_name VARCHAR(64) NOT NULL PRIMARY KEY,
  file_text TEXT
);

-- Dictionary rows, WS_RFN_PARAM 1 holds the RF network PSK (v1), meter tasks (v2) and tasks (v4).
CREATE TABLE IF NOT EXISTS sys_dictionary (
  table_name VARCHAR(32) NOT NULL,
  code VARCHAR(32) NOT NULL,
  v1 VARCHAR(255),
  v2 TEXT,
  v4 TEXT,
  PRIMARY KEY (table_name, code)
);

