/*
 * Holds one static object meant to be used as a process-wide lock for synchronized blocks.
 */
package com.mivador.youwake;

public class global {

    public  static final Object g_sharedLock = new Object();
}
