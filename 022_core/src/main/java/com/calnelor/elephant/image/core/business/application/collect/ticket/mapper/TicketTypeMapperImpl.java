/*
 * Copies ticket type objects by hand, field by field, into new instances. An info copy keeps its
 * page code and hands its ticket type list to ticketType, which copies each config through the
 * single config method. The list methods copy element by element into a new list sized to the
 * input. A null argument gives null rather than an empty result, and this holds at every level,
 * including a null nested list or a null list element.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.mapper;

import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeInfo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TicketTypeMapperImpl implements TicketTypeMapper {

    @Override
    public TicketTypeInfo mapper(TicketTypeInfo typeInfo) {
        if (typeInfo == null) {
            return null;
        } else {
            TicketTypeInfo ticketTypeInfo = new TicketTypeInfo();
            ticketTypeInfo.setPageCode(typeInfo.getPageCode());
            // The nested list is rebuilt with new config objects, so the copy shares none of its
            // configs with the source; a null list stays null.
            ticketTypeInfo.setTicketType(ticketType(typeInfo.getTicketType()));
            return ticketTypeInfo;
        }
    }

    @Override
    public TicketTypeConfig mapper(TicketTypeConfig config) {
        if (config == null) {
            return null;
        } else {
            TicketTypeConfig ticketTypeConfig = new TicketTypeConfig();
            ticketTypeConfig.setBoCode(config.getBoCode());
            ticketTypeConfig.setBoName(config.getBoName());
            ticketTypeConfig.setInvoiceType(config.getInvoiceType());
            ticketTypeConfig.setInvoiceTypeName(config.getInvoiceTypeName());
            ticketTypeConfig.setClearInvoiceType(config.isClearInvoiceType());
            ticketTypeConfig.setRemark(config.getRemark());
            return ticketTypeConfig;
        }
    }

    @Override
    public List<TicketTypeInfo> mapper(List<TicketTypeInfo> typeInfos) {
        if (typeInfos == null) {
            return null;
        } else {
            // Capacity is set to the input size so that adding every element never grows the
            // backing array.
            List<TicketTypeInfo> list = new ArrayList<>(typeInfos.size());

            for (TicketTypeInfo ticketTypeInfo : typeInfos) {
                // A null element maps to null and is still added, so the result keeps the input's
                // size and order.
                list.add(this.mapper(ticketTypeInfo));
            }

            return list;
        }
    }

    @Override
    public List<TicketTypeConfig> ticketType(List<TicketTypeConfig> configs) {
        if (configs == null) {
            return null;
        } else {
            List<TicketTypeConfig> list = new ArrayList<>(configs.size());

            for (TicketTypeConfig ticketTypeConfig : configs) {
                // Same rule as the info list: null configs stay in place as nulls.
                list.add(this.mapper(ticketTypeConfig));
            }

            return list;
        }
    }
}
