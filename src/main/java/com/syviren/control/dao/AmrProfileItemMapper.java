/*
 * Read-only MyBatis mapper returning one AmrProfileItem matched by a whole record, or null.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrProfileItem;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrProfileItemMapper {
    AmrProfileItem selectByPrimaryKey(AmrProfileItem record);
}
