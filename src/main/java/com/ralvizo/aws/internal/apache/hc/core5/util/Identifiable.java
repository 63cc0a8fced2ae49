package com.ralvizo.aws.internal.apache.hc.core5.util;

/**
 * Unique identifiable object
 */
public interface Identifiable {

    /**
     * Returns unique identifier for this object.
     */
    String getId();

}
