/*
 * Robolectric tests of on-device storage, each run with AndroidKeyStoreStandIn installed first.
 * They follow an identity through IdentityRepository and IdentityVault from creation to read-back,
 * deletion and expiry. They show device credentials being made once and kept, and IdentityVault
 * keeping slots in separate files and refusing a changed file.
 */
package me.m3ly.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import me.m3ly.stubs.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installKeystore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void identityIsCreatedReadBackExpiredAndDeleted() throws Exception {
        IdentityRepository repository = new IdentityRepository(new IdentityVault(context), new SecureRandom());
        // A handle with surrounding spaces and an upper-case prefix is stored as "m3ly:alice_01".
        M3lyIdentity created = repository.createPersistent(" M3LY:Alice_01 ", 1_000);

        // A fresh repository and vault read what the first one wrote.
        IdentityRepository reopened = new IdentityRepository(new IdentityVault(context), new SecureRandom());
        M3lyIdentity read = reopened.current(5_000);
        assertEquals("m3ly:alice_01", read.line());
        assertEquals(created.principalRef(), read.principalRef());

        reopened.deleteCurrent();
        // Deleting through one repository is seen by the other, because both use the same stored
        // file.
        assertNull(repository.current(5_000));

        repository.createTemporary("visitor", M3lyIdentity.TemporaryDuration.ONE_HOUR, 1_000);
        // Made at 1,000 ms for one hour, the identity is still present at 3,600,999 ms, one
        // millisecond before 1,000 + 3,600,000. At exactly 3,601,000 ms it is gone.
        assertNotNull(repository.current(3_600_999));
        assertNull(repository.current(3_601_000));
        // Reading an expired identity also removes it from the vault.
        assertNull("an expired identity is removed", new IdentityVault(context).read());
    }

    @Test
    public void deviceCredentialsAreMadeOnceAndKept() throws Exception {
        DeviceCredentialVault.Credentials first = new DeviceCredentialVault(context).credentials();
        DeviceCredentialVault.Credentials again = new DeviceCredentialVault(context).credentials();
        // The reference is "d_" plus 43 base64url characters.
        assertTrue(first.deviceRef.matches("d_[A-Za-z0-9_-]{43}"));
        assertTrue(first.deviceSecret.matches("[A-Za-z0-9_-]{43}"));
        // A second vault instance returns the same stored pair.
        assertEquals(first.deviceRef, again.deviceRef);
        assertEquals(first.deviceSecret, again.deviceSecret);
    }

    @Test
    public void vaultRefusesATamperedFileAndKeepsSlotsApart() throws Exception {
        IdentityVault vault = new IdentityVault(context, "protocol", 9 * 1024 * 1024);
        // A new slot has no state until its first write.
        assertTrue(!vault.hasState());
        vault.write(new byte[]{1, 2, 3});
        assertTrue(vault.hasState());
        assertNull("another slot is another file", new IdentityVault(context).read());

        // The protocol slot's file is "m3ly-protocol/protocol.v1" under the no-backup directory.
        // The lowest bit of its last byte is flipped.
        File file = new File(context.getNoBackupFilesDir(), "m3ly-protocol/protocol.v1");
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            raw.seek(raw.length() - 1);
            int last = raw.read();
            raw.seek(raw.length() - 1);
            raw.write(last ^ 1);
        }
        // The changed file fails with GeneralSecurityException instead of returning altered bytes.
        assertThrows(GeneralSecurityException.class, vault::read);

        vault.destroy();
        // After destroy the slot reports no state again.
        assertTrue(!vault.hasState());
    }
}
