/*
 * MyBatis mapper for AmrStealTaskData rows grouped by a code. statistics returns an AmrStealTask
 * for a code, the type that updateByMain takes. selectCountByCode counts a code's rows, and
 * selectByCode returns an empty list when none match.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrStealTask;
import com.syviren.model.AmrStealTaskData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrStealTaskDataMapper {
    int insertSelective(AmrStealTaskData record);

    AmrStealTaskData selectByPrimaryKey(AmrStealTaskData amrStealTaskData);

    List<AmrStealTaskData> selectByCode(String code);

    int updateByPrimaryKeySelective(AmrStealTaskData record);

    AmrStealTask statistics(String code);

    int updateByMain(AmrStealTask record);

    int selectCountByCode(String code);

}
