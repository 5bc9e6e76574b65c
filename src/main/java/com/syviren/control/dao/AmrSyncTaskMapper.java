/*
 * MyBatis mapper that inserts AmrSyncTask rows, fetches them by String id (null if absent) and
 * updates them.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrSyncTask;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrSyncTaskMapper {
    int insertSelective(AmrSyncTask record);

    AmrSyncTask selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(AmrSyncTask record);
}
