package com.syrerio.xtela.core.objectmodel.resources;

/**
 * The MS proxy parameters service, looked up as "proxy_parameters".
 */
public interface ProxyParametersIF {
}
