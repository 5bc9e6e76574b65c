/*
 * Fetches one dictionary row by its table name and code.
 */
package com.syviren.dao;

import com.syviren.model.SysDictionary;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Read-only mapper for dictionary rows.
 */
@Mapper
public interface SysDictionaryMapper {
    SysDictionary selectByTableAndCode(@Param("tableName") String tableName, @Param("code") String code);
}
