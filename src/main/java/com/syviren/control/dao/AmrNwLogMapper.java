/*
 * MyBatis mapper for AmrNwLog rows looked up by a whole record. selectMaxStep returns a primitive
 * int, so a null result makes MyBatis throw rather than return zero.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrNwLog;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrNwLogMapper {
    int insertSelective(AmrNwLog record);

    AmrNwLog selectByPrimaryKey(AmrNwLog record);

    int updateByPrimaryKeySelective(AmrNwLog record);

    int selectMaxStep(AmrNwLog record);

}
