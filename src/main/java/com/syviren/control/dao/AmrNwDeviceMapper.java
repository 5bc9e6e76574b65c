/*
 * MyBatis mapper for AmrNwDevice rows, with count, max and delete calls scoped to one concentrator
 * id. selectMaxTimesByConId returns a primitive int, so a null result makes MyBatis throw instead
 * of returning zero.
 */
package com.syviren.control.dao;

import com.syviren.control.dto.VtAmrNwDevice;
import com.syviren.model.AmrNwDevice;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrNwDeviceMapper {
    int insertSelective(AmrNwDevice record);


    AmrNwDevice selectByPrimaryKey(AmrNwDevice record);

    /**
     * Yields VtAmrNwDevice rather than AmrNwDevice, as a list that is empty when nothing matches.
     */
    List<VtAmrNwDevice> selectByCon(AmrNwDevice record);

    int updateByPrimaryKeySelective(AmrNwDevice record);
    //网络维护
    // 根据集中器ID数量
    int selectCountByConId(String id);

    //根据集中器查找最大次数
    int selectMaxTimesByConId(String id);

    //根据集中器ID删除
    int deleteByConId(String id);


}
