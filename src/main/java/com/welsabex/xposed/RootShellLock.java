/*
 * Empty class whose class object serves as the lock for root shell access.
 */
package com.welsabex.xposed;

public class RootShellLock  {
}
