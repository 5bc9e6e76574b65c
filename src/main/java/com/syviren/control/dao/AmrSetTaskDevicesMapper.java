/*
 * MyBatis mapper for AmrSetTaskDevices rows, where each call, including the list and statistics
 * queries, takes a whole record rather than a bare code. statistics returns an AmrSetTask, the
 * type that updateByMain accepts.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrSetTask;
import com.syviren.model.AmrSetTaskDevices;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrSetTaskDevicesMapper {
    int insertSelective(AmrSetTaskDevices record);

    int deleteByPrimaryKey(AmrSetTaskDevices record);

    AmrSetTaskDevices selectByPrimaryKey(AmrSetTaskDevices record);


    List<AmrSetTaskDevices> selectByCode(AmrSetTaskDevices record);

    int updateByPrimaryKeySelective(AmrSetTaskDevices record);

    AmrSetTask statistics(AmrSetTaskDevices record);

    int updateByMain(AmrSetTask record);


}
