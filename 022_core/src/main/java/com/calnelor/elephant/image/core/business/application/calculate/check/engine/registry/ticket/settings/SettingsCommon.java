/*
 * Decides whether a ticket code and invoice type pair needs checking. Setting entries take the
 * form code:type1,type2, or a bare code, which matches every type. Each call rebuilds the lookup
 * from the list, and an empty or null list yields false.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

public class SettingsCommon {
    public static boolean isNeedCheck(List<String> ticketCodes, String ticketCode, String invoiceType) {
        // ticketCodes格式为 ticketCode1:invoiceType1,invoiceType2...
        ListMultimap<String, String> ticketCodeInvoiceTypeMap = ArrayListMultimap.create();
        ListUtils.emptyIfNull(ticketCodes).stream().forEach(c -> {
            // StringUtils.split drops empty tokens, so "A:" gives one part and the whole text "A:"
            // becomes a wildcard key.
            String[] ticketCodeAndInvoiceTypes = StringUtils.split(c, ":");
            if(ticketCodeAndInvoiceTypes.length == 2) {
                // When every type is empty, as in "A:,", no key is added, so code A then returns
                // false.
                Splitter.on(",").omitEmptyStrings().splitToList(ticketCodeAndInvoiceTypes[1]).forEach(t -> {
                    ticketCodeInvoiceTypeMap.put(ticketCodeAndInvoiceTypes[0], t);
                });
            } else {
                ticketCodeInvoiceTypeMap.put(c, "*");
            }
        });

        if(!ticketCodeInvoiceTypeMap.containsKey(ticketCode)) {
            return false;
        }

        // Example: entries T1:01,04 and T2 give T1/04 true, T1/10 false and T2 with any type true.
        if(ticketCodeInvoiceTypeMap.get(ticketCode).contains("*")) {
            return true;
        }

        return ticketCodeInvoiceTypeMap.get(ticketCode).contains(invoiceType);
    }
}
