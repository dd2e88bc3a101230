/*
 * Checks Version, PlayerRegistration and SerialNumber against files written straight into the
 * app's files folder, without starting MainActivity. Each test writes a file with the file helper
 * and builds the object on that folder. It then asserts on the object's fields or on what it wrote
 * back to disk.
 */
package com.brivira.breezeplayer2;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules of what the player keeps in its files folder: version, registration, serial. */
public class StorageRulesTest extends PlayerTest {
    /**
     * Overwrites any earlier file of that name as UTF-8 and returns it, so a test can read back
     * what the code rewrote.
     */
    private File file(String name, String content) throws Exception {
        File file = new File(app.getFilesDir(), name);
        FileUtils.write(file, content, StandardCharsets.UTF_8);
        return file;
    }

    @Test
    public void versionUpdatesOnAnyDifferenceButNotToNothingOrTheSame() throws Exception {
        file("breezeversion", "1.4.181.3");
        Version version = new Version(app.getFilesDir());
        assertTrue(version.shouldUpdate("1.4.181.4"));
        assertTrue(version.shouldUpdate("1.3.200"));
        assertFalse(version.shouldUpdate("1.4.181.3"));
        assertFalse(version.shouldUpdate("0.0.0"));
        assertThrows(IllegalArgumentException.class, () -> version.shouldUpdate("1.4"));
    }

    @Test
    public void registrationReadsTheAlternateKeys() throws Exception {
        // These key names differ from those in REGISTERED, yet must fill the same four fields.
        file("registration.json", "{\"playerName\":\"P\",\"username\":\"U\",\"domain\":\"D\",\"systemId\":\"S\"}");
        PlayerRegistration registration = new PlayerRegistration(app.getFilesDir());
        assertEquals("P", registration.name);
        assertEquals("U", registration.account);
        assertEquals("D", registration.subdomain);
        assertEquals("S", registration.key);
    }

    @Test
    public void registrationSavesOnlyWhenCompleteAndClearRemovesIt() throws Exception {
        PlayerRegistration registration = new PlayerRegistration(app.getFilesDir());
        registration.name = "P";
        registration.account = "U";
        registration.subdomain = "D";
        // With key still unset, save returns false and writes no file.
        assertFalse(registration.save());
        assertFalse(new File(app.getFilesDir(), "registration.json").exists());

        registration.key = "S";
        assertTrue(registration.save());
        // clear empties the fields and also deletes the saved file.
        registration.clear();
        assertEquals("", registration.name);
        assertFalse(new File(app.getFilesDir(), "registration.json").exists());
    }

    @Test
    public void corruptOrEmptySerialFileIsReplacedByDefaults() throws Exception {
        // A malformed file and an empty file both give an empty serial and are rewritten with the
        // default JSON, whose modified time is 0.
        File serial = file("serial.json", "{broken");
        assertEquals("", new SerialNumber(app.getFilesDir()).serialNumber);
        assertEquals("{\"serialnumber\":\"\",\"serialnumbermodifiedtime\":0}", FileUtils.readFileToString(serial, StandardCharsets.UTF_8));

        file("serial.json", "");
        assertEquals("", new SerialNumber(app.getFilesDir()).serialNumber);
        assertEquals("{\"serialnumber\":\"\",\"serialnumbermodifiedtime\":0}", FileUtils.readFileToString(serial, StandardCharsets.UTF_8));
    }
}
