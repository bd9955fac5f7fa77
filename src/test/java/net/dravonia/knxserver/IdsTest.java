/*
 * Checks two ids. The device id is taken from the first usable line of its file, and a new one is
 * made when none is usable. The unique id falls back to the installation id when the Android id is
 * a known bad one.
 */
package net.dravonia.knxserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import net.dravonia.util.UniqueID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The ids handed to the KNX server: the device id file and the unique id's fallback. */
@RunWith(RobolectricTestRunner.class)
public class IdsTest {

    @Test
    public void deviceIdTakesFirstUsableLineOfItsFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), KNXConfig.DEVICEID_FILENAME);
        // "no id" does not parse and "10000" is too big for 16 bits. That leaves "8001" as the
        // first usable line, which gives 0x8001, that is -32767 as a short; "12" is never reached.
        Files.writeString(file.toPath(), "no id\n10000\n8001\n12\n");
        assertEquals((short) 0x8001, new DeviceId(RuntimeEnvironment.getApplication()).getID());

        // A zero id is not usable, so a new non-zero id is made and written back as the file's
        // first line, in the form Integer.toHexString gives for the short.
        Files.writeString(file.toPath(), "0\n");
        short made = new DeviceId(RuntimeEnvironment.getApplication()).getID();
        assertNotEquals(0, made);
        assertEquals(Integer.toHexString(made), Files.readAllLines(file.toPath()).get(0));
    }

    @Test
    public void knownBadAndroidIdFallsBackToInstallationId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String uid = new UniqueID(RuntimeEnvironment.getApplication()).getUniqueID();
        // The unique id is six fixed hex characters, then sixteen upper-case hex digits, then
        // "00". It must not be built from the rejected Android id, and a second UniqueID must
        // return the same value.
        assertTrue(uid, uid.matches("4B4E58[0-9A-F]{16}00"));
        assertNotEquals("4B4E589774D56D682E549C00", uid);
        assertEquals(uid, new UniqueID(RuntimeEnvironment.getApplication()).getUniqueID());
    }
}
