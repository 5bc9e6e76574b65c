/*
 * Read-only MyBatis mapper returning one AmrSync by String id, or null.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrSync;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrSyncMapper {
    AmrSync selectByPrimaryKey(String id);

}
