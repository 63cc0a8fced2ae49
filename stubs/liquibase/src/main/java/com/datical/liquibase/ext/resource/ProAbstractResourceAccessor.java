/*
 * STAND-IN for the commercial Liquibase's base of licensed resource accessors, which liquibase-core
 * 4.33.0, the open-source host this extension runs in, lacks.
 */
package com.datical.liquibase.ext.resource;

import liquibase.resource.AbstractResourceAccessor;

public abstract class ProAbstractResourceAccessor extends AbstractResourceAccessor {

    /**
     * The message given when the accessor is used without a valid licence.
     */
    protected abstract String getUnlicensedExceptionMessage();
}
