/*
 * Implements VolumeMapper. The storage request is copied either into a VolumeStorageDto or into a
 * VolumeStorageCommand, and the approval request into a VolumeApprovalEntity. Every method returns
 * null for null input and otherwise builds a new object. Volume id lists are copied into new
 * lists. Approvers go through the same element-by-element ApprovalUser conversion that
 * BorrowMapperImpl uses.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyApprovalUser;
import com.calnelor.elephant.archives.client.dto.volume.VolumeApprovalRequest;
import com.calnelor.elephant.archives.client.dto.volume.VolumeStorageRequest;
import com.calnelor.elephant.archives.core.business.entity.VolumeApprovalEntity;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageCommand;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class VolumeMapperImpl implements VolumeMapper {

    /**
     * Copies the warehouse, location and directory ids and the volume ids.
     */
    @Override
    public VolumeStorageDto map(VolumeStorageRequest volumeStorageRequest) {
        if ( volumeStorageRequest == null ) {
            return null;
        }

        VolumeStorageDto volumeStorageDto = new VolumeStorageDto();

        volumeStorageDto.setWarehouseId( volumeStorageRequest.getWarehouseId() );
        volumeStorageDto.setLocationId( volumeStorageRequest.getLocationId() );
        volumeStorageDto.setDirectoryId( volumeStorageRequest.getDirectoryId() );
        // If volumeIds is null, the setter is not called. A non-null list is copied, so the DTO
        // does not share the request's list.
        List<Long> list = volumeStorageRequest.getVolumeIds();
        if ( list != null ) {
            volumeStorageDto.setVolumeIds( new ArrayList<Long>( list ) );
        }

        return volumeStorageDto;
    }

    /**
     * Approvers come from examineUsers, and a null approver list stays null. A null volumeIds list
     * leaves the field at its starting value.
     */
    @Override
    public VolumeApprovalEntity map(VolumeApprovalRequest request) {
        if ( request == null ) {
            return null;
        }

        VolumeApprovalEntity volumeApprovalEntity = new VolumeApprovalEntity();

        volumeApprovalEntity.setApprovalUsers( borrowApplyApprovalUserListToApprovalUserList( request.getExamineUsers() ) );
        List<Long> list = request.getVolumeIds();
        if ( list != null ) {
            volumeApprovalEntity.setVolumeIds( new ArrayList<Long>( list ) );
        }
        volumeApprovalEntity.setDirectoryId( request.getDirectoryId() );
        volumeApprovalEntity.setReason( request.getReason() );

        return volumeApprovalEntity;
    }

    /**
     * Copies the same four properties as the VolumeStorageDto mapping; a change to one should be
     * mirrored in the other.
     */
    @Override
    public VolumeStorageCommand to(VolumeStorageRequest request) {
        if ( request == null ) {
            return null;
        }

        VolumeStorageCommand volumeStorageCommand = new VolumeStorageCommand();

        volumeStorageCommand.setWarehouseId( request.getWarehouseId() );
        volumeStorageCommand.setLocationId( request.getLocationId() );
        volumeStorageCommand.setDirectoryId( request.getDirectoryId() );
        List<Long> list = request.getVolumeIds();
        if ( list != null ) {
            volumeStorageCommand.setVolumeIds( new ArrayList<Long>( list ) );
        }

        return volumeStorageCommand;
    }

    /**
     * Copies accountId and userName; a null element gives null.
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
     * Keeps the size, order and null entries of the input list, so two approvers in yield two
     * ApprovalUser objects out.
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
