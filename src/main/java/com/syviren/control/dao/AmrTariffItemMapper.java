/*
 * Read-only MyBatis mapper returning one AmrTariffItem matched by a whole record, or null.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrTariffItem;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrTariffItemMapper {
    AmrTariffItem selectByPrimaryKey(AmrTariffItem record);

}
