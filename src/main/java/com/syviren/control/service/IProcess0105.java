package com.syviren.control.service;

import com.alibaba.fastjson.JSONObject;

/**
 * Contract for handling external control commands and the results those commands produce.
 */
public interface IProcess0105 {

	/**
	 * 处理外部控制命令
	 * 
	 * @param jobj
	 */
	void execute(JSONObject jobj);

	/**
	 * 处理命令执行结果
	 * 
	 * @param cmdJson
	 */
	void executeStep(JSONObject cmdJson);

}
