package com.syviren.dao;

import com.syviren.dto.AmrDeviceCom;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * Reads what a device needs to be reached.
 */
@Mapper
public interface AmrDeviceComMapper {
    /**
     * Looks up by device address; null when no row matches.
     */
    AmrDeviceCom loadDeviceComEx(String deviceAddress);

    /**
     * The meters of a concentrator.
     */
    List<AmrDeviceCom> loadPoints(String conId);
}
