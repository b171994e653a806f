/*
 * Stand-in for the outside type com.ibm.pkcs11.P11Key: a key held on a
 * PKCS#11 token (a device, not rebuilt here). Nothing here makes one.
 */
package com.ibm.pkcs11;

import java.security.Key;

public interface P11Key extends Key {

    /** Removes the key from its token. */
    void rm();
}
