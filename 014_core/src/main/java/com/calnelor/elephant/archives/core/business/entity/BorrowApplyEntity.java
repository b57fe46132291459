/*
 * Extends the borrow apply record with an ext map and a list of Archive objects, and derives the
 * apply's borrow situation from them. loadArchives reads the apply's borrow resources from
 * BorrowService and groups them by ArchivesTypeEnum. It then fetches each group's rows through the
 * ArchiveContext strategy for that type and appends one Archive per row.
 * setBorrowSituationWithArchives condenses a list of archives into NOT, ALL or PART. Both Spring
 * lookups need an initialized context.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveContext;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.elephantarchives.dict.MaterialSituation;
import com.calnelor.elephantarchives.entity.BorrowApplyInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The generated equals and hashCode include the superclass fields as well as ext and archives.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BorrowApplyEntity extends BorrowApplyInfo{

    /**
     * 拓展参数
     */
    private Map<String,Object> ext = Maps.newHashMap();

    /**
     * Only ever appended to by loadArchives and never cleared, so loading twice duplicates
     * entries.
     */
    private List<Archive> archives = Lists.newArrayList();

    public BorrowApplyEntity(){

    }
    /**
     * 设置借阅申请的状态和借阅情况
     * @param status         选填
     * @param borrowSituation 选填
     */
    public BorrowApplyEntity(String status, String borrowSituation) {
        this.setStatus(status);
        this.setBorrowSituation(borrowSituation);
    }

    /**
     * 审批流节点列表
     * @param processInfos 审批流节点列表
     * @return 操作实体本身
     */
    public BorrowApplyEntity setApprovalProcessInfos(List<ApprovalUser> processInfos){
       // A null or empty list leaves approvalProcessInfo as it was instead of writing an empty
       // JSON array; returns this for chaining.
       if(CollectionUtils.isNotEmpty(processInfos)){
           setApprovalProcessInfo(JsonUtils.toJsonString(processInfos));
       }
       return this;
    }

    public BorrowApplyEntity loadArchives(Long borrowId) {

        BorrowService borrowService = SpringContextUtils.getBean(BorrowService.class);

        List<Map<String,Object>> borrowResources = borrowService.listBorrowResource(borrowId);

        // No resources leaves archives untouched and returns at once.
        if(CollectionUtils.isEmpty(borrowResources)){
            return this;
        }
        // The key comes from the integer resource_type mapped to ArchivesTypeEnum;
        // Collectors.groupingBy throws NullPointerException if that mapping yields null for any
        // row.
        Map<ArchivesTypeEnum, List<Map<String, Object>>> borrowResourceGroup =
                borrowResources.stream().collect(Collectors.groupingBy(a -> EnumUtil.fromValue
                    (ArchivesTypeEnum.class, CommonTools.getInteger(a.get("resource_type")))));
        for(Map.Entry<ArchivesTypeEnum, List<Map<String, Object>>> entry:borrowResourceGroup.entrySet()){
            ArchiveContext archiveContext = SpringContextUtils.getBean(ArchiveContext.class);
            // Collecting into a Set means a resource id listed twice for one type is fetched once.
            Set<Long> ids = entry.getValue().stream().map(e -> CommonTools.getLong(e.get("resource_id")))
                .collect(Collectors.toSet());
            List<Map<String, Object>> archiveList = archiveContext.choose(entry.getKey()).listArchive(ids);
            if(CollectionUtils.isNotEmpty(archiveList)){
                archiveList.forEach(map->{
                    String borrowSituation = CommonTools.getString(map.get("borrow_situation"));
                    String materialSituation = CommonTools.getString(map.get("material_situation"));

                    // For attachments the row's borrow_situation is ignored: a borrow_status equal
                    // to BorrowStatus._1's code gives ALL, and any other value, missing included,
                    // gives NOT.
                    if(ArchivesTypeEnum.ATTACHMENT.equals(entry.getKey())){
                        String borrowStatus = CommonTools.getString(map.get("borrow_status"));
                        if(BorrowStatus._1.getCode().equals(borrowStatus)){
                            borrowSituation = BorrowSituation.ALL.getCode();
                        }else{
                            borrowSituation = BorrowSituation.NOT.getCode();
                        }
                    }

                    // A blank borrow situation falls back to NOT. Only a null material_situation
                    // becomes null; any other string, empty included, goes through
                    // MaterialSituation.fromCode.
                    archives.add(new Archive(CommonTools.getLong(map.get("id")), entry.getKey(),
                        StringUtils.isBlank(borrowSituation)?
                            BorrowSituation.NOT:BorrowSituation.fromCode(borrowSituation),
                        null==materialSituation?null:MaterialSituation.fromCode(materialSituation)));
                });
            }
        }

        return this;
    }

    /**
     * 根据档案设置借阅申请的部分借阅状态
     * 逻辑:
     * 全部档案均为"未借阅"时,借阅状态=未借阅,
     * 全部档案均为"全部借阅"时,借阅状态=全部借阅,
     * 否则为部分借阅
     *
     * @param applyArchives 数据
     */
    public void setBorrowSituationWithArchives(List<Archive> applyArchives) {
        // A null or empty list leaves the current borrow situation unchanged.
        if (CollectionUtils.isNotEmpty(applyArchives)) {
            long unBorrowCount = applyArchives.stream()
                    .filter(p -> BorrowSituation.NOT.equals(p.getBorrowSituation())).count();
            long borrowedCount = applyArchives.stream()
                    .filter(p -> BorrowSituation.ALL.equals(p.getBorrowSituation())).count();
            long totalCount = applyArchives.size();

            // Three archives all NOT give NOT, three all ALL give ALL, and two NOT plus one ALL
            // give PART. An archive with PART or null counts in neither tally, so it always forces
            // PART.
            if (totalCount == unBorrowCount) {
                setBorrowSituation(BorrowSituation.NOT.getCode());
            } else if (totalCount == borrowedCount) {
                setBorrowSituation(BorrowSituation.ALL.getCode());
            } else {
                setBorrowSituation(BorrowSituation.PART.getCode());
            }
        }
    }
}
