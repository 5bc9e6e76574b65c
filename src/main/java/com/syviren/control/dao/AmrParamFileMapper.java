/*
 * Read-only MyBatis mapper fetching one AmrParamFile by String id, or null.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrParamFile;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrParamFileMapper {
    AmrParamFile selectByPrimaryKey(String id);
}
