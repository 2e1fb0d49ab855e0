package com.lorvetec.api.superauthority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvetec.api.NativeLibraries;
import com.lorvetec.api.foundation.mzEncryptUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence and secret natives refuse: no module is licensed and nothing is decrypted. */
@RunWith(RobolectricTestRunner.class)
public class mzDradavoAuthTest {

    @Test
    public void licenceNativesRefuse() {
        NativeLibraries.loadLibraries();
        mzDradavoAuth.setDeviceId("0123456789");
        mzDradavoAuth.init(System.getProperty("java.io.tmpdir"));
        assertEquals(0, mzDradavoAuth.getModuleCount());
        assertNull(mzDradavoAuth.getModuleByIndex(0));
        assertTrue(mzDradavoAuth.checkModuleValid("20991231", 1, "20260101") <= 0);
        assertNull(mzEncryptUtil.decrypt(new byte[] { 1, 2, 3, 4 }, 0, 4));
    }
}
