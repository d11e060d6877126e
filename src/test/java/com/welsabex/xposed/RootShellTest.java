/*
 * Tests the root shell helper under Robolectric. It checks four things: commands go through one
 * persistent shell stream; an exited shell is reopened; the user serial number comes from the
 * "user" binder service, with zero and a logged throwable when that service is missing; and
 * decrypt undoes RSA encryption made with a private key. The command tests see their effects only
 * through files in a temporary folder, and they poll for those files before checking them.
 */
package com.welsabex.xposed;

import static org.junit.Assert.*;

import android.os.IUserManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class RootShellTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls up to 100 times at 50 ms intervals, about five seconds in all, and then asserts that
     * the file exists.
     */
    private static void waitFor(File file) throws InterruptedException {
        for (int i = 0; i < 100 && !file.exists(); i++)
            Thread.sleep(50);
        assertTrue(file.exists());
    }

    @Test
    public void runCommandsWritesEachCommandToOneRootShell() throws Exception {
        File uid = new File(tmp.getRoot(), "uid"), done = new File(tmp.getRoot(), "done");
        // Getting the stream before running commands lets the test check that runCommands reuses
        // it instead of starting a second shell.
        DataOutputStream shell = RootShell.getShellStream();
        // More output than a pipe holds must not stall the shell
        assertTrue(RootShell.runCommands("head -c 99999 /dev/zero | tee /dev/stderr", "id -u > " + uid, "touch " + done));
        assertSame(shell, RootShell.shellStream);
        // The done file is touched last, so once it exists the uid file has been written, and "0"
        // is the root user id.
        waitFor(done);
        assertEquals("0", new String(Files.readAllBytes(uid.toPath())).trim());
    }

    @Test
    public void exitedShellIsReopenedAndLaterCommandsRun() throws Exception {
        DataOutputStream shell = RootShell.getShellStream();
        assertTrue(RootShell.runCommands("exit"));
        // Waits for every child process of the test JVM to end, so the shell has really exited
        // before the next command is sent.
        ProcessHandle.current().children().forEach(su -> su.onExit().join());
        File later = new File(tmp.getRoot(), "later");
        assertTrue(RootShell.runCommands("touch " + later));
        // A different stream shows that the exited shell was detected and replaced.
        assertNotSame(shell, RootShell.shellStream);
        waitFor(later);
    }

    @Test
    public void getUserSerialNumberAsksTheUserService() {
        // The proxy answers getUserSerialNumber with the user id plus 10 and returns null for
        // every other method, so a matching result can only have come from this service.
        IUserManager userManager = (IUserManager) Proxy.newProxyInstance(IUserManager.class.getClassLoader(),
                new Class<?>[]{IUserManager.class},
                (proxy, method, args) -> method.getName().equals("getUserSerialNumber") ? (int) args[0] + 10 : null);
        ShadowServiceManager.addBinderService("user", IUserManager.class, userManager);
        assertEquals(android.os.Process.myUserHandle().getIdentifier() + 10, RootShell.getUserSerialNumber());
    }

    @Test
    public void getUserSerialNumberWithoutUserServiceLogsAndGivesZero() {
        // With the service marked unavailable, the fallback must return zero and log an exception
        // under the tag WXPS.
        ShadowServiceManager.setServiceAvailability("user", false);
        assertEquals(0, RootShell.getUserSerialNumber());
        assertNotNull(ShadowLog.getLogsForTag("WXPS").get(0).throwable);
    }

    @Test
    public void decryptUndoesPrivateKeyEncryptionBlockByBlockAndRejectsTheWrongKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] plain = new byte[300];
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) i;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // 117 bytes is the largest PKCS#1 v1.5 payload for a 1024-bit key (128 minus 11). So 300
        // bytes become three 128-byte blocks, 384 bytes in all, which decrypt must split back into
        // blocks.
        for (int offset = 0; offset < plain.length; offset += 117)
            encrypted.write(cipher.doFinal(plain, offset, Math.min(117, plain.length - offset)));
        assertEquals(384, encrypted.size());
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        assertArrayEquals(plain, RootShell.decrypt(encrypted.toByteArray(), publicKey));
        // A public key from a fresh pair cannot unpad these blocks, so decrypt must throw a
        // GeneralSecurityException.
        String wrongKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.DEFAULT);
        assertThrows(GeneralSecurityException.class, () -> RootShell.decrypt(encrypted.toByteArray(), wrongKey));
    }
}
