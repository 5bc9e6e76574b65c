/*
 * MyBatis mapper for AmrTariffTaskDevices rows grouped by a code. statistics returns an
 * AmrTariffTask for a code, the same type that updateByMain takes. selectCountByCode counts a
 * code's rows, and selectByCode returns an empty list when none match.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrTariffTask;
import com.syviren.model.AmrTariffTaskDevices;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrTariffTaskDevicesMapper {
    int insertSelective(AmrTariffTaskDevices record);

    AmrTariffTaskDevices selectByPrimaryKey(AmrTariffTaskDevices amrTariffTaskDevices);

    List<AmrTariffTaskDevices> selectByCode(String code);

    int updateByPrimaryKeySelective(AmrTariffTaskDevices record);

    AmrTariffTask statistics(String code);

    int updateByMain(AmrTariffTask record);

    int selectCountByCode(String code);

}
