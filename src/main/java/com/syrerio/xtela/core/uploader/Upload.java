package com.syrerio.xtela.core.uploader;

/**
 * The MS upload service, looked up as "upload".
 */
public interface Upload {
}
