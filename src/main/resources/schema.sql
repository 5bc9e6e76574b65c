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

-- Clock synchronisation ($0103)


-- Power cut and restore ($0104)


-- Pay mode ($0105) and steal-flag clearing ($0106)


-- Profile ($0107) and tariff ($0108)


-- Data-point setting ($0109) and terminal client ids ($0114)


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

