/*
 * Runs a bulk filing job for an ElectronicFillingEvent. It splits the event's row count into pages
 * of splitSize and queries each page of voucher ids. It then either files each voucher
 * electronically into the event's directory or marks it as paper received. Successes are counted
 * in a Redis atomic long under the event's progress key, and failures in a local counter. After
 * all pages are done it sends a summary notice, deletes the counter and, for electronic runs,
 * publishes a DirectoryReceivedEvent.
 */
package com.calnelor.elephant.archives.core.mq.business;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.MessageSelectEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.management.context.event.DirectoryReceivedEvent;
import com.calnelor.elephant.archives.core.business.management.context.event.ElectronicFillingEvent;
import com.calnelor.elephant.archives.core.business.management.context.event.SignatureStatusEvent;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephantarchives.dict.EncryptionStatus;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.EntityItem;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.redisson.api.RAtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * 凭证批量处理业务类
 */
@Component
@RequiredArgsConstructor
public class BatchProcessingBusiness {
	private static final Logger log = LoggerFactory.getLogger(BatchProcessingBusiness.class);

	/**
	 * Used both as the page count divisor in partition and as the page size of every query; it is
	 * 1000 unless the property is set.
	 */
	@Value("${spring.async.filing.splitSize:1000}")
	private Integer splitSize;

	private final VoucherService voucherService;
	private final EntityServiceWrapper entityServiceWrapper;
	private final ApplicationEventPublisher applicationEventPublisher;

	private final RedisService redisService;

	/**
	 * Runs the batch as the event's user and tenant where the thread has no user of its own (an MQ
	 * consumer's thread), and clears that user afterwards.
	 */
	public void batchProcess(ElectronicFillingEvent event) {
		// A user already bound to the thread is reused and left in place afterwards.
		if (UserInfoHolder.get() != null) {
			process(event);
			return;
		}
		UserDto user = new UserDto();
		user.setId(event.getUserId());
		user.setTenantId(event.getTenantId());
		UserInfoHolder.put(user);
		try {
			process(event);
		} finally {
			// The context is cleared in finally, so the thread does not keep this event's user
			// even when process throws.
			UserInfoHolder.clearContext();
		}
	}

	private void process(ElectronicFillingEvent event) {
		MessageSelectEnum messageSelectEnum;
		if (event.isElectron()) {
			messageSelectEnum = MessageSelectEnum.FILING_NOTICE;
		} else {
			messageSelectEnum = MessageSelectEnum.PAPER_RECEIVE_NOTICE;
		}

		log.info("BatchProcessingBusiness batchProcess data:{}", event.toString());

		// 计时器 ,异步执行完成后做通知处理
		Stopwatch globalStopwatch = Stopwatch.createStarted();

		// 处理失败计数
		AtomicInteger failed = new AtomicInteger(0);
		// The counter lives in Redis under the progress key; it is deleted on both the success
		// path and the error path.
		RAtomicLong atomicLong = redisService.getAtomicLong(event.getProgressKey());

		try {
			int rows = event.getRows();
			ConditionQueryRequest request = event.getRequest();
			// 构建分组条件
			List<Tuple2<Integer, Integer>> groups = partition(rows);
			// Only the id field is requested, so each returned map holds just the voucher id that
			// execute and the filing calls receive.
			List<String> includes = Collections.singletonList("id");
			EntityItem entityItem = new EntityItem();
			entityItem.setFields(includes);
			request.setEntity(entityItem);
			request.setPageSize(rows);
			// 全量分批查询数据
			List<List<Map<String, Object>>> voucherList = groups.stream().map(tuple2 -> {
				// The shared request is mutated before each query, which works because the stream
				// is sequential. Only the page number from the tuple is used: every query asks for
				// splitSize rows, so with rows 2500 the pages 1, 2 and 3 return up to 1000, 1000
				// and 500.
				request.setPageNo(tuple2._1());
				request.setPageSize(splitSize);
				Stopwatch stopwatch = Stopwatch.createStarted();
				List<Map<String, Object>> vouchers = entityServiceWrapper.findAllByCondition(
						EntityEnum.ACCOUNT_VOUCHER,
						request
				);
				stopwatch.stop();
				log.info("{}异步执行 租户:{} 组:{} 查询凭证 页数:{} 条数:{} 耗时:{}",
						messageSelectEnum.getName(),
						event.getTenantId(),
						tuple2._1() - 1,
						request.getPageNo(),
						vouchers.size(),
						stopwatch.toString()
				);
				return vouchers;
			}).collect(Collectors.toList());

			// Every page is queried before any voucher is processed, so filing cannot shift the
			// paging of later queries.
			voucherList.forEach(x -> execute(x, messageSelectEnum, event, failed, atomicLong));

			// 执行完成
			globalStopwatch.stop();
			// The success count is read from the Redis counter, while the failure count comes from
			// the local counter.
			long success = atomicLong.get();
			log.info("{}异步执行完成 租户:{} 目标条数:{} 共处理条数:{} 耗时:{}",
					messageSelectEnum.getName(),
					event.getTenantId(),
					rows,
					success,
					globalStopwatch.toString()
			);

			// The notice is sent only when a tenant is known, but the counter is deleted either
			// way.
			if (null != event.getTenantId()) {
				Map<String, String> paras = Maps.newHashMap();
				paras.put("total", CommonTools.getString(rows));
				paras.put("success", CommonTools.getString(success));
				paras.put("failed", CommonTools.getString(failed.get()));
				paras.put("cost", globalStopwatch.toString());
				messageSelectEnum.buildSender(event.getUserId(), paras).send(event.getTenantId());
			}
			atomicLong.delete();

			// 仅电子归档时发布目录接收事件
			if (event.isElectron()) {
				applicationEventPublisher.publishEvent(
						DirectoryReceivedEvent.builder()
								.useDirectoryId(event.getDirectoryId())
								.useEntityCount(success)
								.build()
				);
			}
		} catch (Exception e) {
			// On error, the counter's value at that moment is logged as the processed count, and
			// no notice or directory event is sent.
			long total = atomicLong.get();
			log.error("{}异步执行 租户:{} 已处理: {} 条 异常: ", messageSelectEnum.getName(), event.getTenantId(), total, e);
			atomicLong.delete();
		}
	}

	/**
	 * Handles one page of vouchers one at a time. A failing voucher is logged and counted in
	 * failed without stopping the rest of the page.
	 */
	private void execute(List<Map<String, Object>> vouchers,
						 MessageSelectEnum messageSelectEnum,
						 ElectronicFillingEvent event,
						 AtomicInteger failed, RAtomicLong atomicLong) {

		AtomicInteger index = new AtomicInteger(1);
		Stopwatch stopwatch = Stopwatch.createStarted();
		stopwatch.stop();
		stopwatch.start();
		// The ids are collected up front, so the SignatureStatusEvent covers every voucher in the
		// page, failed ones included.
		List<Long> voucherIds = vouchers.stream().map(v -> CommonTools.getLong(v.get("id"))).collect(Collectors.toList());
		int voucherSize = vouchers.size();
		log.info("{}异步执行 租户:{} 组:{} 开始执行整理服务 条数:{}",
				messageSelectEnum.getName(),
				event.getTenantId(),
				index,
				voucherSize
		);
		vouchers.forEach(v -> {
			long voucherId = CommonTools.getLong(v.get("id"));
			try {
				if (event.isElectron()) {
					voucherService.filingElectron(v, event.getDirectoryId());
				} else {
					voucherService.receivePaper(voucherId);
				}
				// The counter is incremented only after the filing or receiving call returns
				// normally.
				atomicLong.getAndIncrement();
			} catch (Exception e) {
				int failNums = failed.incrementAndGet();
				log.error("{}异步执行 凭证编号:{} 失败次数:{} 异常",
						messageSelectEnum.getName(),
						voucherId,
						failNums,
						e
				);
			}
		});

		stopwatch.stop();
		// Published once per page, after every voucher in it has been tried.
		applicationEventPublisher.publishEvent(
				SignatureStatusEvent.builder()
						.voucherIds(voucherIds)
						.signatureStatus(EncryptionStatus._1.getCode())
						.build()
		);
		log.info("{}异步执行 租户:{} 组:{} 执行整理服务 条数:{} 耗时:{}",
				messageSelectEnum.getName(),
				event.getTenantId(),
				index,
				voucherSize,
				stopwatch.toString()
		);
	}


	/**
	 * 根据总条数总分批
	 *
	 * @param total 总条数
	 * @return 分组list
	 */
	private List<Tuple2<Integer, Integer>> partition(int total) {
        //分批次查询结果集
        List<Tuple2<Integer, Integer>> partitions = Lists.newArrayList();

        //总页数：不足一批的余数单独算一页
        int pages = total % splitSize == 0 ? total / splitSize : (total / splitSize) + 1;

        // With total 2500 and splitSize 1000 there are 3 pages: (1,1000), (2,1000), (3,500). With
        // total 800 or total 0, pages is at most 1, so a single tuple (1,total) is returned and
        // one query still runs.
        if (pages > 1) {
            for (int page = 1; page <= pages; page++) {
                // The last page takes the remainder; for example 2500 - 1000*2 = 500.
                int batchSize = (page == pages) ? total - (splitSize * (page - 1)) : splitSize;
                Tuple2<Integer, Integer> tp2 = Tuple.of(page, batchSize);
                partitions.add(tp2);
            }
        } else {
            partitions.add(Tuple.of(1, total));
        }

        return partitions;
    }
}
