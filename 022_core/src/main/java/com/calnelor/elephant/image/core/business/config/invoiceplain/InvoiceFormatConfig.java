/*
 * Cleans ticket field values against per-column format rules bound from the image.invoice.clean
 * properties. getAllFormats merges the built-in main and detail rules with the configured ones,
 * and a Guava cache keyed by part holds each part's filtered rules for cacheSeconds. clear walks
 * one part's cached rules and converts or truncates each non-null value to a string. It collects
 * the changes in a side map and then writes them into the caller's map in place. Failures are
 * logged rather than thrown.
 */
package com.calnelor.elephant.image.core.business.config.invoiceplain;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.image.core.business.util.LogUtil;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.xlog.core.model.LogContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "image.invoice.clean")
@Data
public class InvoiceFormatConfig {
    private static final Logger log = LoggerFactory.getLogger(InvoiceFormatConfig.class);
    /**
     * Rules from configuration. When this is null or empty, only the defaults apply; otherwise
     * each entry replaces a default that has the same part, column and type.
     */
    private List<InvoiceFormat> formats;
    /**
     * Defaults to 600 seconds. The initial cache below is built with this value because field
     * initializers run in declaration order.
     */
    private long cacheSeconds = TimeUnit.MINUTES.toSeconds(10);
    /**
     * Default main rules cut the invoice number to 20 characters and the invoice code to 12.
     */
    private List<InvoiceFormat> mainFormats = Lists.newArrayList(
            InvoiceFormat.builder().part(InvoicePart.MAIN)
                    .column(EntityMeta.Ticket.INVOICE_NO.code())
                    .type(InvoiceColumnType.STRING)
                    .limitLength(20)
                    .build(),
            InvoiceFormat.builder().part(InvoicePart.MAIN)
                    .column(EntityMeta.Ticket.INVOICE_CODE.code())
                    .type(InvoiceColumnType.STRING)
                    .limitLength(12)
                    .build()
    );
    private List<InvoiceFormat> detailFormats = Lists.newArrayList(
            InvoiceFormat.builder().part(InvoicePart.DETAILS)
                    .column(EntityMeta.TicketInvoiceDetail.QUANTITY_UNIT.code())
                    .type(InvoiceColumnType.STRING)
                    .limitLength(100)
                    .build()
    );
    /**
     * Each part's rules are resolved on first use and reloaded only after expiry, so edits to the
     * format lists stay unseen until then.
     */
    private LoadingCache<InvoicePart, List<InvoiceFormat>> loadingCache = CacheBuilder.newBuilder()
            .expireAfterWrite(cacheSeconds, TimeUnit.SECONDS)
            .build(new CacheLoader<InvoicePart, List<InvoiceFormat>>() {
                @Override
                public List<InvoiceFormat> load(final InvoicePart part) throws Exception {
                    return getAllFormats().stream().filter(f -> f.getPart() == part).collect(Collectors.toList());
                }
            });

    /**
     * Rebuilding the cache is what makes a new expiry take effect, and it also drops every entry
     * loaded so far.
     */
    public void setCacheSeconds(final long cacheSeconds) {
        this.cacheSeconds = cacheSeconds;

        loadingCache = CacheBuilder.newBuilder()
                .expireAfterWrite(cacheSeconds, TimeUnit.SECONDS)
                .build(new CacheLoader<InvoicePart, List<InvoiceFormat>>() {
                    @Override
                    public List<InvoiceFormat> load(final InvoicePart part) throws Exception {
                        return getAllFormats().stream().filter(f -> f.getPart() == part).collect(Collectors.toList());
                    }
                });
    }

    /**
     * 清洗主信息
     * @param ticketData 票据数据
     * @return 清洗后的票据数据
     */
    public Map<String, Object> clearMain(final Map<String, Object> ticketData) {
        return clear(ticketData, InvoicePart.MAIN);
    }

    /**
     * 清洗明细信息
     * @param ticketData 票据数据
     * @return 清洗后的票据数据
     */
    public Map<String, Object> clearDetails(final Map<String, Object> ticketData) {
        return clear(ticketData, InvoicePart.DETAILS);
    }

    /**
     * 按配置的格式清洗指定部分的数据
     * @param ticketData 票据数据
     * @param part 票据部分
     * @return 清洗后的票据数据
     */
    public Map<String, Object> clear(final Map<String, Object> ticketData, final InvoicePart part) {
        try {
            // Changes are gathered here and applied to ticketData only after every rule has run.
            final Map<String, Object> modified = new HashMap<>();
            // On a miss, getUnchecked runs the loader, and any loader failure is rethrown
            // unchecked and reaches the catch below.
            ListUtils.emptyIfNull(loadingCache.getUnchecked(part)).forEach(f -> {
                Object value = MapUtils.getObject(ticketData, f.getColumn());
                // Missing or null values are skipped, so rules never add a column.
                // MapUtils.getObject also yields null for a null map, so a null input is returned
                // as is.
                if (Objects.nonNull(value)) {
                    final String key = f.getColumn();
                    // When several rules target one column with different types, each later rule
                    // works on the earlier rule's result.
                    if (modified.containsKey(key)) {
                        value = modified.get(key);
                    }

                    switch (f.getType()) {
                        case INT:
                            // The result is always a String, so a non-string value such as Integer
                            // 5 differs from "5" and is rewritten as text.
                            final String asInteger = GeneralUtil.asInteger(value, 0).toString();
                            if (ObjectUtils.notEqual(value, asInteger)) {
                                modified.put(key, asInteger);
                                LogContext.setLogPoint("clean" + key + f.getType().name(), f.getType().name());
                            }
                            break;
                        case DOUBLE:
                            // Unparsable text falls back to 0.0, and "12.50" becomes "12.5", which
                            // counts as a change.
                            final String asDouble = Double.toString(NumberUtils.toDouble(StringHelp.safeToString(value), 0.0));
                            if (ObjectUtils.notEqual(value, asDouble)) {
                                modified.put(key, asDouble);
                                LogContext.setLogPoint("clean" + key + f.getType().name(), f.getType().name());
                            }
                            break;
                        case BIGDECIMAL:
                            final boolean isNumber = NumberUtils.isParsable(StringHelp.safeToString(value));
                            // toScaledBigDecimal rounds to two decimals, so "12.3" becomes
                            // "12.30", and unparsable text becomes "0".
                            final String asBigDecimal = isNumber ? NumberUtils.toScaledBigDecimal(StringHelp.safeToString(value)).toString() : "0";
                            // Unlike the INT and DOUBLE branches, this compares string forms, so a
                            // value already printing as "12.30" is left alone.
                            if (ObjectUtils.notEqual(StringHelp.safeToString(value), asBigDecimal)) {
                                modified.put(key, asBigDecimal);
                                LogContext.setLogPoint("clean" + key + f.getType().name(), f.getType().name());
                            }
                            break;
                        case STRING:
                            // With limit 12, "1234567890123" becomes "123456789012". A shorter
                            // string compares equal and is skipped.
                            final String asString = StringUtils.substring(StringHelp.safeToString(value), 0, f.getLimitLength());
                            if (ObjectUtils.notEqual(value, asString)) {
                                modified.put(key, asString);
                                LogContext.setLogPoint("clean" + key + f.getType().name(), f.getType().name() + "" + f.getLimitLength());
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

            // Records whether this part needed any cleaning.
            LogUtil.attachIsCleanData(part, !modified.isEmpty());
            modified.forEach((k, v) -> ticketData.put(k, v));
        } catch (Exception e) {
            // Errors are not rethrown, and all changes collected so far are dropped because
            // write-back happens only after the loop.
            LogUtil.attachError("clean error");
            log.error("clean error", e);
        }

        return ticketData;
    }

    public List<InvoiceFormat> getAllFormats() {
        // Without configured rules, the defaults are concatenated without de-duplication.
        if (IterableUtils.isEmpty(formats)) {
            return ListUtils.sum(mainFormats, detailFormats);
        }
        // Keys join part, column and type. A later put replaces the value but keeps the first
        // insertion position, so configured rules override defaults in place.
        final Map<String, InvoiceFormat> all = Maps.newLinkedHashMapWithExpectedSize(50);
        mainFormats.forEach(m -> {
            final InvoiceFormat format = all.put(m.getPart() + m.getColumn() + m.getType(), m);
        });
        detailFormats.forEach(m -> {
            final InvoiceFormat format = all.put(m.getPart() + m.getColumn() + m.getType(), m);
        });
        // For example, a configured MAIN invoice-number STRING rule with limit 30 replaces the
        // default limit of 20.
        formats.forEach(m -> {
            final InvoiceFormat format = all.put(m.getPart() + m.getColumn() + m.getType(), m);
        });

        final List<InvoiceFormat> result = new ArrayList<>(40);
        all.values().forEach(m -> result.add(m));

        return result;
    }
}
