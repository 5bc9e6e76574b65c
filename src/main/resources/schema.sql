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


-- Pay mode ($0105) and steal-flag clearing ($0106)


-- Profile ($0107) and tariff ($0108)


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

