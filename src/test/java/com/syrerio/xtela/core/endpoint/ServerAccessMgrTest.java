/*
 * Checks that ServerAccessMgr, given its UUID and password fields directly, builds the same Basic
 * authorization string as a BasicHeader with that user name and password.
 */
package com.syrerio.xtela.core.endpoint;

import static org.junit.Assert.assertEquals;

import com.syrerio.xtela.core.TestInstall;
import com.syrerio.xtela.core.proto.security.basic.BasicHeader;

import org.junit.Test;

public class ServerAccessMgrTest {

    @Test
    public void basicAuthStringsCarryUserAndPasswordInBase64() throws Exception {
        TestInstall.shared();
        ServerAccessMgr svr = ServerAccessMgr.getInstance();
        svr.UUID = "ab";
        svr.password = "cd";
        assertEquals("Basic YWI6Y2Q=", svr.getBasicAuthStr());

        BasicHeader header = new BasicHeader();
        header.setUserName("ab");
        header.setPassword("cd");
        assertEquals("Basic YWI6Y2Q=", header.construct());
    }
}
