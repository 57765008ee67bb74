package com.brivolio.at.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DES encryption in Base64 and back. */
@RunWith(RobolectricTestRunner.class)
public class DESUtilTest {
	@Test
	public void encryptedTextDecodesToTheOriginal() throws Exception {
		String plain = "sn=1234-5678-901&udid=电视";
		String secret = DESUtil.encryptString(plain);
		assertNotEquals(plain, secret);
		assertEquals(plain, DESUtil.decodString(secret));
		assertEquals("", DESUtil.encryptString(""));
		assertEquals("", DESUtil.encryptString(null));
	}
}
