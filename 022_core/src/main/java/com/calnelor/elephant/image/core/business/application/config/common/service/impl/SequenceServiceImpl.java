/*
 * Hands out named counters stored as one database row per name, creating the row at 1 on first
 * read. An increment reads the current value and writes it plus one while holding a Redis
 * distributed lock keyed by the name, so callers on different nodes do not get the same number.
 * Row creation takes a second lock so the row is inserted once. When the increment lock cannot be
 * taken, the increment methods return 0 instead of failing.
 */
package com.calnelor.elephant.image.core.business.application.config.common.service.impl;

import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.config.common.service.SequenceService;
import com.calnelor.elephant.image.core.repository.dao.SequenceDao;
import com.calnelor.elephant.image.core.repository.model.SequenceEntity;
import com.calnelor.elephant.image.core.repository.model.SequenceExample;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * 序列号管理接口实现
 */
@Service
@Slf4j
@AllArgsConstructor
public class SequenceServiceImpl implements SequenceService {

    private final SequenceDao sequenceDao;
    private final RedisUtils redisUtils;

    /**
     * Returns the stored value, creating the row at 1 when absent, so a fresh name reads 1.
     */
    @Override
    public Long get(String seqName) {
        check(seqName);
        SequenceEntity sequenceEntity = selectByName(seqName);
        if (sequenceEntity == null) {
            sequenceEntity = initSequence(seqName);
        }
        return sequenceEntity.getCurrentVal();
    }

    /**
     * Under the lock, reads the value (creating the row if needed), stores value plus one and
     * returns it. Example: stored 5 returns and stores 6; a brand-new name is created at 1 and
     * returns 2. A lock timeout returns 0, which callers must treat as no number.
     */
    @Override
    public Long getNextSeq(String seqName) {
        check(seqName);
        Long nextSeq = 0L;
        // getNextSeq and compareAndGetNextSeq share this lock key per name, so they exclude each
        // other on the same sequence.
        String lockKey = String.format("%s:%s", "imagev2:sequenceServiceImpl:getNextSeq", seqName);
        boolean locked = false;
        try {
            locked = redisUtils.tryGetDistributedLock(lockKey, lockKey, 15000, 10, 60L);
            if (locked) {
                Long currentVal = this.get(seqName);
                nextSeq = currentVal + 1;
                updateSeqVal(seqName, nextSeq);
            }
        } finally {
            // Releases only a lock this call acquired.
            if (locked) {
                releaseDistributedLock(lockKey);
            }
        }
        return nextSeq;
    }

    /**
     * Increments only if the stored value still equals currentVal, otherwise returns 0, like a
     * compare-and-set. Example: stored 7 with currentVal 7 gives 8, while currentVal 6 gives 0 and
     * leaves 7. Failing to get the lock also returns 0.
     */
    @Override
    public Long compareAndGetNextSeq(String seqName, Long currentVal) {
        check(seqName);
        Long nextSeq = 0L;
        String lockKey = String.format("%s:%s", "imagev2:sequenceServiceImpl:getNextSeq", seqName);
        boolean locked = false;
        try {
            if (!redisUtils.tryGetDistributedLock(lockKey, lockKey, 15000, 10, 60L)) {
                return nextSeq;
            }
            locked = true;
            Long currentValLoad = this.get(seqName);
            if (currentVal.equals(currentValLoad)) {
                nextSeq = currentVal + 1;
                updateSeqVal(seqName, nextSeq);
            } else {
                return 0L;
            }
        } finally {
            if (locked) {
                releaseDistributedLock(lockKey);
            }
        }
        return nextSeq;
    }

    /**
     * Overwrites the value without taking the lock; the row must already exist, or updateSeqVal
     * throws.
     */
    @Override
    public boolean set(String seqName, Long value) {
        check(seqName);
        updateSeqVal(seqName, value);
        return true;
    }

    private SequenceEntity selectByName(String seqName) {
        SequenceExample example = getExample(seqName);
        return sequenceDao.selectOneByExample(example);
    }

    /**
     * The name is looked up again inside the lock so that two callers who both saw no row insert
     * it only once. Whether or not this call inserted or even got the lock, it returns its own
     * entity with value 1.
     */
    private SequenceEntity initSequence(String seqName) {
        SequenceEntity sequenceEntity = new SequenceEntity();
        sequenceEntity.setSeqName(seqName);
        sequenceEntity.setCurrentVal(1L);
        String lockKey = String.format("%s:%s", "imagev2:sequenceServiceImpl:initSequence", seqName);
        try {
            if (redisUtils.tryGetDistributedLock(lockKey, lockKey, 15000, 10, 60L)) {
                SequenceEntity sequenceEntityLoad = selectByName(seqName);
                if (sequenceEntityLoad == null) {
                    int count = sequenceDao.insert(sequenceEntity);
                    if (count <= 0) {
                        log.error("序列号{}初始化插入失败", seqName);
                        throw new ElephantException("序列表插入失败");
                    }
                }
            }
        } finally {
            releaseDistributedLock(lockKey);
        }
        return sequenceEntity;
    }

    /**
     * The selective update writes only the entity's non-null fields, here just currentVal, to rows
     * matching the name; zero rows updated throws.
     */
    private void updateSeqVal(String seqName, Long value) {
        SequenceExample example = getExample(seqName);
        SequenceEntity sequenceEntity = new SequenceEntity();
        sequenceEntity.setCurrentVal(value);
        int count = sequenceDao.updateByExampleSelective(sequenceEntity, example);
        if (count <= 0) {
            log.error("序列号{}、{}更新失败", seqName, value);
            throw new ElephantException("序列表更新失败");
        }
    }

    private SequenceExample getExample(String seqName) {
        SequenceExample example = new SequenceExample();
        SequenceExample.Criteria criteria = example.createCriteria();
        criteria.andSeqNameEqualTo(seqName);
        return example;
    }

    /**
     * 释放分布式锁
     */
    private void releaseDistributedLock(String lockKey) {
        if (ValidatorUtil.isEmpty(lockKey)) {
            return;
        }
        // Release failures are logged and swallowed so they never replace the caller's result or
        // exception. The key also serves as the lock value, matching how it was acquired.
        try {
            log.info("disOrderProcess releaseDistributedLock ,lockKey:" + lockKey);
            redisUtils.releaseDistributedLock(lockKey, lockKey);
        } catch (Exception e) {
            log.error("SequenceServiceImpl releaseDistributedLock err:" + e);
        }
    }

    /**
     * Every public method calls this first, so a null or empty name fails before any lock or
     * database access.
     */
    private void check(String seqName) {
        if (ValidatorUtil.isEmpty(seqName)) {
            throw new ElephantException("序列号名称不能为空");
        }
    }

}
