/*
 * MyBatis mapper that inserts AmrConSet rows, fetches them by String id and updates them,
 * returning affected row counts.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrConSet;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrConSetMapper {
    int insertSelective(AmrConSet record);

    AmrConSet selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(AmrConSet record);
}
