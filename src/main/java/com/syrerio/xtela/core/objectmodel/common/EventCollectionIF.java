package com.syrerio.xtela.core.objectmodel.common;

/**
 * The MS event collection service, looked up as "eventcollection".
 */
public interface EventCollectionIF {
}
