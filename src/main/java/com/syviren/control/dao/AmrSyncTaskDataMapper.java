/*
 * MyBatis mapper for AmrSyncTaskData rows. selectByCode returns all rows for a code, or an empty
 * list, and the insert and update calls return affected row counts.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrSyncTaskData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrSyncTaskDataMapper {
    int insertSelective(AmrSyncTaskData record);

    AmrSyncTaskData selectByPrimaryKey(AmrSyncTaskData amrSyncTaskData);

    List<AmrSyncTaskData> selectByCode(String code);

    int updateByPrimaryKeySelective(AmrSyncTaskData record);


}
