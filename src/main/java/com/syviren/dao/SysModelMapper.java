package com.syviren.dao;

import com.syviren.model.SysModel;

import org.apache.ibatis.annotations.Mapper;

/**
 * Read-only mapper for meter models.
 */
@Mapper
public interface SysModelMapper {
    /**
     * The model code is the key; null when no model has it.
     */
    SysModel selectByPrimaryKey(String code);
}
