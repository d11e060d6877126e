/*
 * Keeps one shared root shell process open and feeds commands into it. getShellStream and
 * runCommands lock the RootShellLock class monitor, so shell writes from different threads do not
 * interleave. runCommands relies on getShellStream to open the shell or reopen it. Because shell
 * output is discarded, success only means the writes reached the shell. The class also reads the
 * current user's serial number through hidden system APIs and decrypts RSA data with a public key.
 */
package com.welsabex.xposed;

import android.os.IBinder;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RootShell {

    /**
     * Guarded by the RootShellLock monitor, and null until the first open or after su fails to
     * start.
     */
    public static DataOutputStream shellStream;

    /**
     * Returns the cached root shell stream, creating it on first use. A live shell is probed with
     * a newline, and a failed write closes it and opens a new one. May return null when su cannot
     * be started.
     */
    public static DataOutputStream getShellStream() {
        synchronized (RootShellLock.class) {
            if (shellStream == null)
                shellStream = openSuShell();
            else {
                // Probe the existing shell; reopen it if the write fails
                try {
                    shellStream.writeBytes("\n");
                    shellStream.flush();
                } catch (Exception e) {
                    try {
                        shellStream.close();
                    } catch (Exception ignored) {
                    }
                    shellStream = openSuShell();
                }
            }
            return shellStream;
        }
    }

    /**
     * Returns true once every command has been written and flushed, not once it has run or
     * succeeded. Returns false if no shell is available or a write throws, and commands after the
     * failing one are not sent. Java monitors are reentrant, so calling getShellStream while
     * holding the same lock is allowed.
     */
    public static boolean runCommands(String... commands) {
        synchronized (RootShellLock.class) {
            try {
                DataOutputStream os = getShellStream();
                if (os != null) {
                    for (String command : commands) {
                        LogHelper.log("WXPS", "su " + command, null);
                        os.writeBytes(command + "\n");
                        os.flush();
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                LogHelper.log("WXPS", e.getMessage(), e);
                return false;
            }
        }
    }

    /**
     * Each call starts a new su process. Only its stdin stream is returned, and the Process handle
     * is not kept.
     */
    public static DataOutputStream openSuShell() {
        try {
            // Output is never read, so it goes to /dev/null rather than filling an unread pipe
            Process shell = new ProcessBuilder("su").redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null")).start();
            return new DataOutputStream(shell.getOutputStream());
        } catch (Exception e) {
            LogHelper.log("WXPS", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Takes the calling process's user id from its UserHandle. It then asks the "user" system
     * service, through IUserManager, for that user's serial number. Returns 0 if any step fails,
     * including when the hidden classes or methods are absent.
     */
    public static int getUserSerialNumber() {
        try {
            Class<?> clsProcess = android.os.Process.class;
            Object uh = clsProcess.getMethod("myUserHandle").invoke(clsProcess);
            Class<?> clsUserHandle = uh.getClass();
            int identifier = (int) clsUserHandle.getMethod("getIdentifier").invoke(uh);
            Class<?> clsServiceManager = Class.forName("android.os.ServiceManager");
            IBinder iBinder = (IBinder) clsServiceManager.getMethod("getService", String.class).invoke(null, "user");
            Class<?> clsStub = Class.forName("android.os.IUserManager$Stub");
            Object um = clsStub.getMethod("asInterface", IBinder.class).invoke(null, iBinder);
            Class<?> clsUserManager = um.getClass();
            return (int) clsUserManager.getMethod("getUserSerialNumber", int.class).invoke(um, identifier);
        } catch (Throwable e) {
            LogHelper.log("WXPS", e.getMessage(), e);
            return 0;
        }
    }

    /**
     * The key must be a Base64 X.509 public key. Decrypting with a public key recovers data that
     * was encrypted with the matching private key. The input is read in 128-byte chunks, the block
     * size of a 1024-bit RSA key, and each chunk is decrypted separately. For example, 256 bytes
     * are processed at offsets 0 and 128, and the loop stops at 256. Empty input returns an empty
     * array without using the cipher.
     */
    public static byte[] decrypt(byte[] content, String encryptKeyPublic) throws
            IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = Base64.decode(encryptKeyPublic, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cp.init(Cipher.DECRYPT_MODE, pubKey);
        int length = content.length;
        int offset = 0;
        int block = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 对数据分段解密
        while (length - offset > 0) {
            byte[] cache;
            if (length - offset > 128) {
                cache = cp.doFinal(content, offset, 128);
            } else {
                cache = cp.doFinal(content, offset, length - offset);
            }
            out.write(cache, 0, cache.length);
            block++;
            // The next offset is computed from the block count rather than added to the previous
            // offset.
            offset = block * 128;
        }
        byte[] decrypted = out.toByteArray();
        out.close();
        return decrypted;
    }
}
