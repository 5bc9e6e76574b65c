/*
 * MyBatis mapper for AmrClientIdTask rows keyed by a String id. selectByPrimaryKey returns null
 * when no row matches, and the insert, update and delete calls return affected row counts.
 */
package com.syviren.control.dao;

import com.syviren.control.dto.AmrClientIdTask;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrClientIdTaskMapper {
    int deleteByPrimaryKey(String id);

    int insert(AmrClientIdTask record);

    int insertSelective(AmrClientIdTask record);

    AmrClientIdTask selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(AmrClientIdTask record);

    int updateByPrimaryKeyWithBLOBs(AmrClientIdTask record);

    int updateByPrimaryKey(AmrClientIdTask record);
}
