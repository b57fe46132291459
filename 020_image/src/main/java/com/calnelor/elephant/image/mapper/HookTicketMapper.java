/*
 * MapStruct contract converting client HookTicketObj lists into HookTicketBean lists.
 */
package com.calnelor.elephant.image.mapper;

import com.calnelor.elephant.image.client.model.HookTicketObj;
import com.calnelor.elephant.image.core.expand.bean.HookTicketBean;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper
public interface HookTicketMapper {

    List<HookTicketBean> map(List<HookTicketObj> objs);
}
