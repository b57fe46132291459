/*
 * Spring bean implementing TestMapper; it copies id and name from TestDto1 into a new TestDto2 and
 * returns null for a null source.
 */
package com.calnelor.elephant.image.mapper;

import org.springframework.stereotype.Component;

@Component
public class TestMapperImpl implements TestMapper {

    @Override
    public TestDto2 map(TestDto1 source) {
        if ( source == null ) {
            return null;
        }

        TestDto2 testDto2 = new TestDto2();

        testDto2.setId( source.getId() );
        testDto2.setName( source.getName() );

        return testDto2;
    }
}
