/*
 * After a borrow-application page search, adds an operable_type value to each returned row, worked
 * out from the borrow resources linked to that application. The row ids are collected and the
 * linked BorrowResource records are fetched in one BorrowService call. They are grouped by borrow
 * id, and each row gets a comma-joined list of codes: 1 if some resource has status _1 and a
 * material situation other than _0, and 2 if the same holds for status _2. The result rows are
 * changed in place, so callers see the new key in the same list.
 */
package com.calnelor.elephant.archives.handler.intercept.impl;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.handler.intercept.AbsPageSearchStrategyInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.PageInterceptor;
import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.elephant.archives.handler.intercept.enums.StrategyEnum;
import com.calnelor.elephantarchives.dict.BorrowResourceStatus;
import com.calnelor.elephantarchives.dict.MaterialSituation;
import com.calnelor.elephantarchives.entity.BorrowResource;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
@MetaCodeInterceptor(entity = EntityEnum.BORROW_APPLY_INFO)
public class BorrowApplySearchInterceptor extends AbsPageSearchStrategyInterceptor {

	private final BorrowService borrowService;
	
	@PageInterceptor(pageCode = ConfigPageCodeEnum.BORROW_APPLY_INFO, strategy = StrategyEnum.AFTER)
	public void afterBorrowApplyInfo(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either) {

		// Only the second element of the Tuple, the page of rows, is used. The rows are edited
		// directly, not copied.
		List<Map<String, Object>> result = either.get()._2;

		// Collecting into a set drops duplicate ids, so each borrow application is looked up only
		// once.
		Set<Long> borrowIds = result.stream().map(d -> CommonTools.getLong(d.get("id")))
				.collect(Collectors.toSet());

		// With no rows there is nothing to look up, and no row gains operable_type.
		if (CollectionUtils.isNotEmpty(borrowIds)) {

			// 获取借阅申请关联借阅资源
			List<BorrowResource> borrowResources = borrowService.listBorrowResources(borrowIds);

			// If no resource is linked to any application on the page, the rows get no
			// operable_type key at all. Rows on a page where other applications do have resources
			// get the trimmed value instead.
			if (CollectionUtils.isNotEmpty(borrowResources)) {

				// Grouping by borrow id lets each row find its resources with one map lookup
				// instead of scanning the whole list for every row.
				Map<Long, List<BorrowResource>> brGroup = borrowResources.stream()
						.collect(Collectors.groupingBy(BorrowResource::getBorrowId));

				String operableType = "operable_type";

				result.forEach(r -> {

					// A row whose id has no resources gets an empty list, so both checks below
					// fail and the value stays empty.
					List<BorrowResource> brs = brGroup.getOrDefault(CommonTools.getLong(r.get("id")), Collections.emptyList());
					
					String operableTypeValue = "";

					// Example: resources (status _1, situation _0) and (status _2, another
					// situation) give only "2,", because the first resource is excluded by its
					// material situation.
					if (brs.stream().anyMatch(br -> BorrowResourceStatus._1.getCode().equals(br.getResourceStatus())
							&& !MaterialSituation._0.getCode().equals(br.getMaterialSituation()))) {
						
						operableTypeValue += "1,";
					}

					if (brs.stream().anyMatch(br -> BorrowResourceStatus._2.getCode().equals(br.getResourceStatus())
							&& !MaterialSituation._0.getCode().equals(br.getMaterialSituation()))) {
						
						operableTypeValue += "2,";
					}

					// trimEnd is given the separator so the trailing comma goes, e.g. "1,2,"
					// becomes "1,2". The checks run in a fixed order, so 1 always comes before 2.
					r.put(operableType, CommonTools.trimEnd(operableTypeValue, ","));
				});

			}
		}

	}
	
	
	/**
	 * Spring passes the BorrowService through this constructor, and the final field is set only
	 * here.
	 */
	public BorrowApplySearchInterceptor(BorrowService borrowService) {
		this.borrowService = borrowService;
	}
}
