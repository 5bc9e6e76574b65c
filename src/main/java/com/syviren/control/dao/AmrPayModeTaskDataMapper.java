/*
 * MyBatis mapper for AmrPayModeTaskData rows grouped by a code. statistics returns an
 * AmrPayModeTask for a code, the same type that updateByMain takes. selectCountByCode counts the
 * rows of a code, and selectByCode returns an empty list when none match.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrPayModeTask;
import com.syviren.model.AmrPayModeTaskData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrPayModeTaskDataMapper {
    int insertSelective(AmrPayModeTaskData record);

    AmrPayModeTaskData selectByPrimaryKey(AmrPayModeTaskData amrPayModeTaskData);


    List<AmrPayModeTaskData> selectByCode(String code);

    int updateByPrimaryKeySelective(AmrPayModeTaskData record);

    AmrPayModeTask statistics(String code);

    int updateByMain(AmrPayModeTask record);

    int selectCountByCode(String code);


}
