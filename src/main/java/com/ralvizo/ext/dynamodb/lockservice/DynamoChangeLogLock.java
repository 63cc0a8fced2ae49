package com.ralvizo.ext.dynamodb.lockservice;

import java.time.Instant;
import java.util.Date;

import liquibase.lockservice.DatabaseChangeLogLock;
import liquibase.util.NetUtil;

import lombok.Getter;

/**
 * A changelog lock read from, or to be written to, the DynamoDB lock table.
 */
@Getter
public class DynamoChangeLogLock extends DatabaseChangeLogLock {

    /**
     * The lock table holds a single item under this id.
     */
    public static final int ID = 1;

    private final DBCLLockBean dbclLockBean;

    public DynamoChangeLogLock(DBCLLockBean dbclLockBean) {
        super(dbclLockBean.getId(), Date.from(dbclLockBean.getLockGranted()), dbclLockBean.getLockedBy());
        this.dbclLockBean = dbclLockBean;
    }

    /**
     * The lock item for this host, granted now, as Liquibase names a holder: host name and address.
     */
    public static DynamoChangeLogLock buildDynamoChangeLogLock(boolean locked) {
        return new DynamoChangeLogLock(new DBCLLockBean(ID, locked, Instant.now(),
                NetUtil.getLocalHostName() + " (" + NetUtil.getLocalHostAddress() + ")"));
    }

    public boolean isLocked() {
        return Boolean.TRUE.equals(dbclLockBean.getLocked());
    }
}
