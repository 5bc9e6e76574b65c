/*
 * MyBatis mapper for AmrNw rows keyed by String id. selectTempTypeByConId returns one String, or
 * null when no row matches.
 */
package com.syviren.control.dao;

import com.syviren.model.AmrNw;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrNwMapper {
    AmrNw selectByPrimaryKey(String id);

    int insertSelective(AmrNw record);

    int updateByPrimaryKeySelective(AmrNw record);


    String selectTempTypeByConId(String id);

}
