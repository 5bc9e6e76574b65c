/*
 * MyBatis mapper for AmrClientIdTaskDevices rows. Its int methods return affected row counts, and
 * selectCountByCode returns the number of rows for a code.
 */
package com.syviren.control.dao;

import com.syviren.control.dto.AmrClientIdTask;
import com.syviren.control.dto.AmrClientIdTaskDevices;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrClientIdTaskDevicesMapper {
    int deleteByPrimaryKey(AmrClientIdTaskDevices record);
    /**
     * Takes a plain code string rather than a record, unlike deleteByPrimaryKey.
     */
    int deleteByTask(String code);

    int insert(AmrClientIdTaskDevices record);

    int insertSelective(AmrClientIdTaskDevices record);

    AmrClientIdTaskDevices selectByPrimaryKey(AmrClientIdTaskDevices record);

    List<AmrClientIdTaskDevices> selectByCode(AmrClientIdTaskDevices record);

    int updateByPrimaryKeySelective(AmrClientIdTaskDevices record);

    int updateByPrimaryKeyWithBLOBs(AmrClientIdTaskDevices record);

    int updateByPrimaryKey(AmrClientIdTaskDevices record);

    /**
     * Returns an AmrClientIdTask, the same type that updateByMain accepts, so its result can be
     * written back through that call.
     */
    AmrClientIdTask statistics(AmrClientIdTaskDevices record);

    int updateByMain(AmrClientIdTask record);
    int selectCountByCode(String code);
}
