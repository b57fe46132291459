/*
 * Holds, for each kind of ticket, a set of BeanFieldCopy rules that map that ticket's amount field
 * onto the original ticket's tax-inclusive amount field. The sets are built once in a static
 * initializer from EntityMeta field codes and types, and are meant to be passed to
 * BeanFieldCopyTools. Because each rule carries both field types, the copy tools pick the
 * conversion from the metadata, either a direct copy or a String-to-BigDecimal parse. Any other
 * type pairing in the metadata makes the rule skipped.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.calnelor.elephantarchives.metadata.EntityMeta.OriginalTicket;
import com.calnelor.elephantarchives.metadata.EntityMeta.TicketBus;
import com.calnelor.elephantarchives.metadata.EntityMeta.TicketPlane;
import com.calnelor.elephantarchives.metadata.EntityMeta.TicketQuota;
import com.calnelor.elephantarchives.metadata.EntityMeta.TicketTaxi;
import com.calnelor.elephantarchives.metadata.EntityMeta.TicketToll;
import com.calnelor.elephantarchives.metadata.EntityMeta.TicketTrain;

import java.util.HashSet;
import java.util.Set;

/**
 * 原票单个类型字段转换
 *
 */
public class BeanFieldTools {

    /**
     * Each set is a public mutable HashSet, so anything added at runtime is applied by every later
     * copy that uses that set.
     */
    public static final Set<BeanFieldCopy> TICKET_MACHINE_FIELDS_MAIN = new HashSet<>();
    public static final Set<BeanFieldCopy> TICKET_BUS_FIELDS_MAIN = new HashSet<>();
    public static final Set<BeanFieldCopy> TICKET_PLANE_FIELDS_MAIN = new HashSet<>();
    public static final Set<BeanFieldCopy> TICKET_QUOTA_FIELDS_MAIN = new HashSet<>();
    public static final Set<BeanFieldCopy> TICKET_TAXI_FIELDS_MAIN = new HashSet<>();
    public static final Set<BeanFieldCopy> TICKET_TOLL_FIELDS_MAIN = new HashSet<>();
    /**
     * The train rule reads the ticket's price field rather than a total amount field.
     */
    public static final Set<BeanFieldCopy> TICKET_TRAIN_FIELDS_MAIN = new HashSet<>();

    static {

        /**
         * 汽车票总金额 -> 原票含税金额
         */
        TICKET_BUS_FIELDS_MAIN.add(
            new BeanFieldCopy(
                TicketBus.TOTAL_AMOUNT.code(),
                TicketBus.TOTAL_AMOUNT.code(),
                OriginalTicket.AMOUNT_WITH_TAX.code(),
                TicketBus.TOTAL_AMOUNT.type(),
                OriginalTicket.AMOUNT_WITH_TAX.type()
            )
        );

        /**
         * 飞机票总金额 -> 原票含税金额
         */
        TICKET_PLANE_FIELDS_MAIN.add(
            new BeanFieldCopy(
                TicketPlane.TOTAL.code(),
                TicketPlane.TOTAL.code(),
                OriginalTicket.AMOUNT_WITH_TAX.code(),
                TicketPlane.TOTAL.type(),
                OriginalTicket.AMOUNT_WITH_TAX.type()
            )
        );

        /**
         * 定额发票总金额 -> 原票含税金额
         */
        TICKET_QUOTA_FIELDS_MAIN.add(
            new BeanFieldCopy(
                TicketQuota.TOTAL_AMOUNT.code(),
                TicketQuota.TOTAL_AMOUNT.code(),
                OriginalTicket.AMOUNT_WITH_TAX.code(),
                TicketQuota.TOTAL_AMOUNT.type(),
                OriginalTicket.AMOUNT_WITH_TAX.type()
            )
        );

        /**
         * 出租车票总金额 -> 原票含税金额
         */
        TICKET_TAXI_FIELDS_MAIN.add(
            new BeanFieldCopy(
                TicketTaxi.TOTAL_AMOUNT.code(),
                TicketTaxi.TOTAL_AMOUNT.code(),
                OriginalTicket.AMOUNT_WITH_TAX.code(),
                TicketTaxi.TOTAL_AMOUNT.type(),
                OriginalTicket.AMOUNT_WITH_TAX.type()
            )
        );

        /**
         * 过路费总金额 -> 原票含税金额
         */
        TICKET_TOLL_FIELDS_MAIN.add(
            new BeanFieldCopy(
                TicketToll.TOTAL_AMOUNT.code(),
                TicketToll.TOTAL_AMOUNT.code(),
                OriginalTicket.AMOUNT_WITH_TAX.code(),
                TicketToll.TOTAL_AMOUNT.type(),
                OriginalTicket.AMOUNT_WITH_TAX.type()
            )
        );

        /**
         * 火车票票价 -> 原票含税金额
         */
        TICKET_TRAIN_FIELDS_MAIN.add(
            new BeanFieldCopy(
                TicketTrain.PRICE.code(),
                TicketTrain.PRICE.code(),
                OriginalTicket.AMOUNT_WITH_TAX.code(),
                TicketTrain.PRICE.type(),
                OriginalTicket.AMOUNT_WITH_TAX.type()
            )
        );

    }

}
