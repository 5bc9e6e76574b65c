/*
 * MyBatis mapper for AmrPowerOffTaskData rows grouped by a code. statistics builds an
 * AmrPowerOffTask for a code, the type that updateByMain accepts. selectByCode returns an empty
 * list when none match.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrPowerOffTask;
import com.syviren.model.AmrPowerOffTaskData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrPowerOffTaskDataMapper {
    int insertSelective(AmrPowerOffTaskData record);

    AmrPowerOffTaskData selectByPrimaryKey(AmrPowerOffTaskData amrPowerOffTaskData);

    List<AmrPowerOffTaskData> selectByCode(String code);

    int updateByPrimaryKeySelective(AmrPowerOffTaskData record);

    AmrPowerOffTask statistics(String code);

    int updateByMain(AmrPowerOffTask record);

}
