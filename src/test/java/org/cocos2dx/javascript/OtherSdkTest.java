/*
 * Checks that OtherSdk.getInstance yields a non-null object and returns the identical instance on
 * every call.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class OtherSdkTest {
    @Test
    public void getInstanceReturnsOneSharedInstance() {
        assertNotNull(OtherSdk.getInstance());
        assertSame(OtherSdk.getInstance(), OtherSdk.getInstance());
    }
}
