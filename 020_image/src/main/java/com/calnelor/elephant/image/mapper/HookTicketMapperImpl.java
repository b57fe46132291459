/*
 * Spring bean implementing HookTicketMapper, which converts each HookTicketObj into a
 * HookTicketBean by copying only its image id and used amount.
 */
package com.calnelor.elephant.image.mapper;

import com.calnelor.elephant.image.client.model.HookTicketObj;
import com.calnelor.elephant.image.core.expand.bean.HookTicketBean;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class HookTicketMapperImpl implements HookTicketMapper {

    @Override
    public List<HookTicketBean> map(List<HookTicketObj> objs) {
        // A null input gives null rather than an empty list.
        if ( objs == null ) {
            return null;
        }

        List<HookTicketBean> list = new ArrayList<HookTicketBean>( objs.size() );
        for ( HookTicketObj hookTicketObj : objs ) {
            // Null elements map to null entries, keeping the output the same length and order as
            // the input.
            list.add( hookTicketObjToHookTicketBean( hookTicketObj ) );
        }

        return list;
    }

    /**
     * Only imageId and usedAmount are copied; any other bean properties keep their defaults.
     */
    protected HookTicketBean hookTicketObjToHookTicketBean(HookTicketObj hookTicketObj) {
        if ( hookTicketObj == null ) {
            return null;
        }

        HookTicketBean hookTicketBean = new HookTicketBean();

        hookTicketBean.setImageId( hookTicketObj.getImageId() );
        hookTicketBean.setUsedAmount( hookTicketObj.getUsedAmount() );

        return hookTicketBean;
    }
}
