/*
 * Converts borrow-related client requests into the business entities used to grant resources,
 * register borrowed materials and save or record borrow applications. Each public map overload
 * returns null for null input. Otherwise it builds a new entity and copies matching getters into
 * setters. Conversions that need more than a copy (archive lists, the borrow attribute, time
 * values) go to the static helpers in MapperUtil. Incoming lists and maps are copied into new
 * containers, so the entity never holds the caller's collection. Approvers pass through the two
 * protected helpers at the end, which build the ApprovalUser list one element at a time. The class
 * keeps no state, so one Spring bean can serve every caller.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyApprovalUser;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyForAliUserRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyForUserRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplySaveRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowGrantRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowMaterialRegistrationRequest;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyRequestEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowGrantResourceEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowMaterialRecordEntity;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class BorrowMapperImpl implements BorrowMapper {

    /**
     * Builds a grant entity. Archives are never null on the result: a null or empty archive list
     * becomes an empty list in MapperUtil.asArchive. The borrow attribute falls back to GROUP when
     * BorrowAttributeEnum cannot resolve the given string.
     */
    @Override
    public BorrowGrantResourceEntity map(BorrowGrantRequest request) {
        if ( request == null ) {
            return null;
        }

        BorrowGrantResourceEntity borrowGrantResourceEntity = new BorrowGrantResourceEntity();

        borrowGrantResourceEntity.setBorrowId( request.getBorrowId() );
        borrowGrantResourceEntity.setElectronic( request.getElectronic() );
        // If authTypes is null, the setter is not called and the entity keeps the value a new
        // object starts with. A non-null list is copied, so later changes to the request's list do
        // not reach the entity.
        List<Integer> list = request.getAuthTypes();
        if ( list != null ) {
            borrowGrantResourceEntity.setAuthTypes( new ArrayList<Integer>( list ) );
        }
        borrowGrantResourceEntity.setRemark( request.getRemark() );
        borrowGrantResourceEntity.setArchives( MapperUtil.asArchive( request.getArchives() ) );
        borrowGrantResourceEntity.setBorrowAttribute( MapperUtil.asBorrowAttribute( request.getBorrowAttribute() ) );

        return borrowGrantResourceEntity;
    }

    /**
     * Only the borrow id and the archives carry over. Archives follow the same empty-list rule as
     * the grant mapping.
     */
    @Override
    public BorrowMaterialRecordEntity map(BorrowMaterialRegistrationRequest request) {
        if ( request == null ) {
            return null;
        }

        BorrowMaterialRecordEntity borrowMaterialRecordEntity = new BorrowMaterialRecordEntity();

        borrowMaterialRecordEntity.setBorrowId( request.getBorrowId() );
        borrowMaterialRecordEntity.setArchives( MapperUtil.asArchive( request.getArchives() ) );

        return borrowMaterialRecordEntity;
    }

    /**
     * Among the application overloads here, only this one sets approvers, startProcess and type.
     * Unlike the two user variants below, it does not set flowNo or userCode.
     */
    @Override
    public BorrowApplyRequestEntity map(BorrowApplySaveRequest request) {
        if ( request == null ) {
            return null;
        }

        BorrowApplyRequestEntity borrowApplyRequestEntity = new BorrowApplyRequestEntity();

        // examineUsers on the request becomes approvalUsers on the entity. A null list stays null.
        // Order and count are kept, so [A, B] becomes two ApprovalUser objects in the same order.
        borrowApplyRequestEntity.setApprovalUsers( borrowApplyApprovalUserListToApprovalUserList( request.getExamineUsers() ) );
        borrowApplyRequestEntity.setBorrowApplyId( request.getBorrowApplyId() );
        borrowApplyRequestEntity.setStartProcess( request.getStartProcess() );
        borrowApplyRequestEntity.setApplyStartTime( request.getApplyStartTime() );
        borrowApplyRequestEntity.setApplyEndTime( request.getApplyEndTime() );
        borrowApplyRequestEntity.setReason( request.getReason() );
        borrowApplyRequestEntity.setContent( request.getContent() );
        borrowApplyRequestEntity.setType( request.getType() );
        borrowApplyRequestEntity.setCompanyId( request.getCompanyId() );
        borrowApplyRequestEntity.setCompanyName( request.getCompanyName() );
        borrowApplyRequestEntity.setDepartmentName( request.getDepartmentName() );
        borrowApplyRequestEntity.setPosition( request.getPosition() );
        borrowApplyRequestEntity.setBorrowPhone( request.getBorrowPhone() );

        return borrowApplyRequestEntity;
    }

    /**
     * Copies the same fields as the save variant, minus approvers, startProcess and type, plus
     * flowNo and userCode.
     */
    @Override
    public BorrowApplyRequestEntity map(BorrowApplyForUserRequest request) {
        if ( request == null ) {
            return null;
        }

        BorrowApplyRequestEntity borrowApplyRequestEntity = new BorrowApplyRequestEntity();

        borrowApplyRequestEntity.setBorrowApplyId( request.getBorrowApplyId() );
        borrowApplyRequestEntity.setFlowNo( request.getFlowNo() );
        borrowApplyRequestEntity.setApplyStartTime( request.getApplyStartTime() );
        borrowApplyRequestEntity.setApplyEndTime( request.getApplyEndTime() );
        borrowApplyRequestEntity.setReason( request.getReason() );
        borrowApplyRequestEntity.setContent( request.getContent() );
        borrowApplyRequestEntity.setCompanyId( request.getCompanyId() );
        borrowApplyRequestEntity.setCompanyName( request.getCompanyName() );
        borrowApplyRequestEntity.setDepartmentName( request.getDepartmentName() );
        borrowApplyRequestEntity.setPosition( request.getPosition() );
        borrowApplyRequestEntity.setBorrowPhone( request.getBorrowPhone() );
        borrowApplyRequestEntity.setUserCode( request.getUserCode() );

        return borrowApplyRequestEntity;
    }

    /**
     * Matches the BorrowApplyForUserRequest overload except that userName is also copied. Keep the
     * two in step when adding fields.
     */
    @Override
    public BorrowApplyRequestEntity map(BorrowApplyForAliUserRequest request) {
        if ( request == null ) {
            return null;
        }

        BorrowApplyRequestEntity borrowApplyRequestEntity = new BorrowApplyRequestEntity();

        borrowApplyRequestEntity.setBorrowApplyId( request.getBorrowApplyId() );
        borrowApplyRequestEntity.setFlowNo( request.getFlowNo() );
        borrowApplyRequestEntity.setApplyStartTime( request.getApplyStartTime() );
        borrowApplyRequestEntity.setApplyEndTime( request.getApplyEndTime() );
        borrowApplyRequestEntity.setReason( request.getReason() );
        borrowApplyRequestEntity.setContent( request.getContent() );
        borrowApplyRequestEntity.setCompanyId( request.getCompanyId() );
        borrowApplyRequestEntity.setCompanyName( request.getCompanyName() );
        borrowApplyRequestEntity.setDepartmentName( request.getDepartmentName() );
        borrowApplyRequestEntity.setPosition( request.getPosition() );
        borrowApplyRequestEntity.setBorrowPhone( request.getBorrowPhone() );
        borrowApplyRequestEntity.setUserCode( request.getUserCode() );
        borrowApplyRequestEntity.setUserName( request.getUserName() );

        return borrowApplyRequestEntity;
    }

    /**
     * Produces the stored application record. Start and end times arrive as Long values and become
     * LocalDateTime through MapperUtil.asLocalDateTime, which returns null for a null value. The
     * request's borrowUserName is stored as borrowUsername.
     */
    @Override
    public BorrowApplyEntity map(BorrowApplyRequest request) {
        if ( request == null ) {
            return null;
        }

        BorrowApplyEntity borrowApplyEntity = new BorrowApplyEntity();

        borrowApplyEntity.setApplyStartTime( MapperUtil.asLocalDateTime( request.getApplyStartTime() ) );
        borrowApplyEntity.setApplyEndTime( MapperUtil.asLocalDateTime( request.getApplyEndTime() ) );
        borrowApplyEntity.setBorrowUsername( request.getBorrowUserName() );
        borrowApplyEntity.setTenantId( request.getTenantId() );
        borrowApplyEntity.setFlowNo( request.getFlowNo() );
        borrowApplyEntity.setBorrowUserCode( request.getBorrowUserCode() );
        borrowApplyEntity.setCompanyName( request.getCompanyName() );
        borrowApplyEntity.setDepartmentName( request.getDepartmentName() );
        borrowApplyEntity.setBorrowPhone( request.getBorrowPhone() );
        borrowApplyEntity.setBorrowMail( request.getBorrowMail() );
        borrowApplyEntity.setPosition( request.getPosition() );
        borrowApplyEntity.setReason( request.getReason() );
        borrowApplyEntity.setContent( request.getContent() );
        // These null checks matter because String.valueOf on a null reference yields the text
        // "null". With the guard, a missing fileType or type stays null in the entity, while a
        // value such as 2 becomes "2".
        if ( request.getFileType() != null ) {
            borrowApplyEntity.setFileType( String.valueOf( request.getFileType() ) );
        }
        if ( request.getType() != null ) {
            borrowApplyEntity.setType( String.valueOf( request.getType() ) );
        }
        borrowApplyEntity.setRemark( request.getRemark() );
        // The ext map is copied into a new HashMap. This is a shallow copy: keys and value objects
        // are shared with the request, and only the map itself is new.
        Map<String, Object> map = request.getExt();
        if ( map != null ) {
            borrowApplyEntity.setExt( new HashMap<String, Object>( map ) );
        }

        return borrowApplyEntity;
    }

    /**
     * Copies accountId and userName. A null element maps to null instead of failing.
     */
    protected ApprovalUser borrowApplyApprovalUserToApprovalUser(BorrowApplyApprovalUser borrowApplyApprovalUser) {
        if ( borrowApplyApprovalUser == null ) {
            return null;
        }

        ApprovalUser approvalUser = new ApprovalUser();

        approvalUser.setAccountId( borrowApplyApprovalUser.getAccountId() );
        approvalUser.setUserName( borrowApplyApprovalUser.getUserName() );

        return approvalUser;
    }

    /**
     * The result is sized to the input and keeps null entries, so it has exactly as many elements
     * as the input, in the same order.
     */
    protected List<ApprovalUser> borrowApplyApprovalUserListToApprovalUserList(List<BorrowApplyApprovalUser> list) {
        if ( list == null ) {
            return null;
        }

        List<ApprovalUser> list1 = new ArrayList<ApprovalUser>( list.size() );
        for ( BorrowApplyApprovalUser borrowApplyApprovalUser : list ) {
            list1.add( borrowApplyApprovalUserToApprovalUser( borrowApplyApprovalUser ) );
        }

        return list1;
    }
}
