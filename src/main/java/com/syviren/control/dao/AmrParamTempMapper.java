/*
 * Read-only MyBatis mapper fetching one AmrParamTemp by String id or by its def value, or null.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrParamTemp;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrParamTempMapper {
    AmrParamTemp selectByPrimaryKey(String id);

    AmrParamTemp selectByDef(String def);

}
