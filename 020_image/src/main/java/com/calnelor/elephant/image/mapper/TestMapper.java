/*
 * MapStruct contract mapping TestDto1 to TestDto2.
 */
package com.calnelor.elephant.image.mapper;

import org.mapstruct.Mapper;

@Mapper
public interface TestMapper {

    TestDto2 map(TestDto1 source);
}
