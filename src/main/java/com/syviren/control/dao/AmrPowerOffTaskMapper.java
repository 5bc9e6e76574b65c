/*
 * Read-only MyBatis mapper returning one AmrPowerOffTask by String id, or null.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrPowerOffTask;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrPowerOffTaskMapper {
    AmrPowerOffTask selectByPrimaryKey(String id);

}
