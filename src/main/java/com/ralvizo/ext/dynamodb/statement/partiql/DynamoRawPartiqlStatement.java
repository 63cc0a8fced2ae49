package com.ralvizo.ext.dynamodb.statement.partiql;

import liquibase.statement.AbstractSqlStatement;

import lombok.Getter;

/**
 * PartiQL text that DynamoExecutor sends, or buffers while a transaction is open, as it stands.
 */
@Getter
public class DynamoRawPartiqlStatement extends AbstractSqlStatement {

    private final String partiql;

    public DynamoRawPartiqlStatement(String partiql) {
        this.partiql = partiql;
    }
}
