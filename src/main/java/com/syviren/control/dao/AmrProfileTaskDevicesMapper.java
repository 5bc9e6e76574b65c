/*
 * MyBatis mapper for AmrProfileTaskDevices rows grouped by a code. statistics returns an
 * AmrProfileTask for a code, the same type that updateByMain takes. selectCountByCode counts a
 * code's rows, and selectByCode returns an empty list when none match.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrProfileTask;
import com.syviren.model.AmrProfileTaskDevices;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrProfileTaskDevicesMapper {
    int insertSelective(AmrProfileTaskDevices record);

    AmrProfileTaskDevices selectByPrimaryKey(AmrProfileTaskDevices amrProfileTaskDevices);


    List<AmrProfileTaskDevices> selectByCode(String code);

    int updateByPrimaryKeySelective(AmrProfileTaskDevices record);

    AmrProfileTask statistics(String code);

    int updateByMain(AmrProfileTask record);

    int selectCountByCode(String code);


}
