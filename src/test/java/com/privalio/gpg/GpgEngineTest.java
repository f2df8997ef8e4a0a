/*
 * Tests the password-based file encryption end to end in a temporary folder: a round trip of
 * random bytes, a fixture made by the gpg tool, refusal of bad input, cancellation and output
 * naming. A small listener records the last progress value and can ask to cancel, and several
 * calls pass null instead.
 */
package com.privalio.gpg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GpgEngineTest {

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so file names never
     * clash between tests.
     */
    @TempDir Path dir;

    /** Records the last progress report; cancels when asked to. */
    private static final class Recorder implements GpgEngine.Listener {
        final boolean cancel;
        /**
         * Starts at -1 so a run that never reports progress fails the check for 100 instead of
         * passing by default.
         */
        int last = -1;
        Recorder(boolean cancel) { this.cancel = cancel; }
        @Override public void onProgress(int percent) { last = percent; }
        @Override public boolean isCancelled() { return cancel; }
    }

    private File write(String name, byte[] data) throws Exception {
        return Files.write(dir.resolve(name), data).toFile();
    }

    @Test
    void encryptThenDecryptGivesBackTheSameBytes() throws Exception {
        byte[] plain = new byte[600 * 1024];
        // Seeding with 7 gives the same input on every run, so a failure can be reproduced.
        new Random(7).nextBytes(plain);
        File in = write("data.bin", plain);
        File enc = GpgEngine.deriveOutputFile(in, true);
        Recorder progress = new Recorder(false);
        GpgEngine.encrypt(in, enc, "s3cret pass".toCharArray(), progress);
        assertEquals(100, progress.last);
        byte[] cipher = Files.readAllBytes(enc.toPath());
        // Arrays.copyOf trims or zero-pads the output to the input's length so the two can be
        // compared; a match would mean the bytes were stored unchanged.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(cipher, plain.length)));

        File dec = GpgEngine.deriveOutputFile(enc, false);
        progress = new Recorder(false);
        GpgEngine.decrypt(enc, dec, "s3cret pass".toCharArray(), progress);
        assertEquals(100, progress.last);
        assertArrayEquals(plain, Files.readAllBytes(dec.toPath()));
    }

    @Test
    void decryptsAnArmoredCompressedFileMadeByGpg() throws Exception {
        File in = Paths.get(getClass().getResource("/made-by-gpg.txt.asc").toURI()).toFile();
        File out = dir.resolve("out.txt").toFile();
        GpgEngine.decrypt(in, out, "fixture pass".toCharArray(), null);
        assertEquals("made by gpg --symmetric\n",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void decryptRefusesAWrongPasswordAndAPlainFile() throws Exception {
        File in = write("note.txt", "top secret".getBytes(StandardCharsets.UTF_8));
        File enc = dir.resolve("note.txt.gpg").toFile();
        GpgEngine.encrypt(in, enc, "right".toCharArray(), null);
        File out = dir.resolve("out").toFile();
        assertThrows(Exception.class, () -> GpgEngine.decrypt(enc, out, "wrong".toCharArray(), null));
        // File.length gives 0 for a missing file and for an empty one, so this checks that no
        // decrypted bytes are left after the failure.
        assertEquals(0, out.length());

        byte[] damaged = Files.readAllBytes(enc.toPath());
        // Flips the lowest bit of the byte 30 places before the end; the right password must then
        // still fail.
        damaged[damaged.length - 30] ^= 1;
        File bad = write("bad.txt.gpg", damaged);
        assertThrows(Exception.class, () -> GpgEngine.decrypt(bad, out, "right".toCharArray(), null));

        Exception e = assertThrows(Exception.class,
                () -> GpgEngine.decrypt(in, out, "right".toCharArray(), null));
        // The unencrypted note itself goes to decrypt, and its message is also shown if the
        // assertion fails.
        assertTrue(e.getMessage().startsWith("Not a PGP encrypted file"), e.getMessage());
    }

    @Test
    void cancellingStopsEncryptAndDecrypt() throws Exception {
        File in = write("a.txt", "some text".getBytes(StandardCharsets.UTF_8));
        File enc = dir.resolve("a.txt.gpg").toFile();
        assertThrows(GpgEngine.CancelledException.class,
                () -> GpgEngine.encrypt(in, dir.resolve("x.gpg").toFile(), "pw".toCharArray(), new Recorder(true)));
        // A normal run first makes a valid encrypted file, so the next cancellation check reaches
        // decrypt with good input.
        GpgEngine.encrypt(in, enc, "pw".toCharArray(), null);
        assertThrows(GpgEngine.CancelledException.class,
                () -> GpgEngine.decrypt(enc, dir.resolve("x").toFile(), "pw".toCharArray(), new Recorder(true)));
    }

    @Test
    void outputNames() throws Exception {
        assertEquals("file.txt.gpg", GpgEngine.deriveOutputName("file.txt", true));
        // A .gpg suffix is stripped in any case; other names get .decrypted appended, and null or
        // empty names fall back to file.
        assertEquals("a", GpgEngine.deriveOutputName("a.GPG", false));
        assertEquals("a.txt.decrypted", GpgEngine.deriveOutputName("a.txt", false));
        assertEquals("file.gpg", GpgEngine.deriveOutputName(null, true));
        assertEquals("file.decrypted", GpgEngine.deriveOutputName("", false));

        File in = write("file.txt.gpg", new byte[1]);
        assertEquals("file.txt", GpgEngine.deriveOutputFile(in, false).getName());
        write("file.txt", new byte[1]);
        // Once file.txt exists, a counter goes before the extension instead of overwriting it.
        assertEquals("file (1).txt", GpgEngine.deriveOutputFile(in, false).getName());
    }
}
