/*
 * MyBatis mapper for AmrClientIdModel rows, where each int method returns the affected row count.
 * Key lookups take a whole record, while selectByCode returns a list that is empty when nothing
 * matches.
 */
package com.syviren.control.dao;

import com.syviren.control.dto.AmrClientIdModel;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrClientIdModelMapper {
    int deleteByPrimaryKey(AmrClientIdModel record);

    int insert(AmrClientIdModel record);

    int insertSelective(AmrClientIdModel record);

    AmrClientIdModel selectByPrimaryKey(AmrClientIdModel record);

    List<AmrClientIdModel> selectByCode(String code);

    int updateByPrimaryKeySelective(AmrClientIdModel record);

    int updateByPrimaryKey(AmrClientIdModel record);

}
