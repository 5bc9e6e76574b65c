package com.syviren.control.service;

import com.alibaba.fastjson.JSONObject;

/**
 * Contract for handling control commands and results, plus a control-type update.
 */
public interface IProcess0104 {
	
	/**
	 * 处理外部控制命令
	 * @param jobj
	 */
	void execute(JSONObject jobj);
	
	/**
	 * 处理命令执行结果
	 * @param cmdJson
	 */
	void executeStep(JSONObject cmdJson);

	/**
	 * 更新新增为控支或取消取控
	 * @return
	 */
	boolean updateControlType();
}
