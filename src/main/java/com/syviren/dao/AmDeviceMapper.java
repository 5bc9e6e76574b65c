package com.syviren.dao;

import com.syviren.model.AmDevice;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for device rows. Its statement selectByTask, which AmDeviceImpl streams, lives
 * in the XML mapping only.
 */
@Mapper
public interface AmDeviceMapper {
    AmDevice selectByPrimaryKey(String id);

    AmDevice selectByDeviceAddress(String deviceAddress);

    /**
     * Returns the number of rows updated.
     */
    int updateByPrimaryKeySelective(AmDevice record);

    /**
     * Resets the networking state of the meters of a concentrator.
     */
    int updateNetworkInit(String conId);

    /**
     * The highest measure point among the meters of a concentrator.
     */
    Integer selectMaxPoint(String conId);

    /**
     * Marks that the device's password has been set.
     */
    int updatePwdFlag(String id);
}
