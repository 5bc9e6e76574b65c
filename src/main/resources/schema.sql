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


-- Data-point setting ($0109) and terminal client ids ($0114)


-- Networking of concentrators ($0111, $0064)

