/*
 * Encrypts a file into an OpenPGP message protected only by a passphrase, and decrypts such
 * messages back to a file, streaming through fixed-size buffers. Both operations can take a
 * Listener: they report whole-number progress to it and poll it for cancellation before each chunk
 * is written. Encryption nests a literal-data stream inside an AES-256 encrypted stream with an
 * integrity packet. Decryption unwraps armor, marker packets, an optional compressed layer and the
 * literal packet in that order, then checks integrity after the last byte. The static block
 * registers the BouncyCastle provider that every "BC" lookup here relies on, and the name helpers
 * choose an output file beside the input that does not already exist.
 */
package com.privalio.gpg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBEDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBEKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;

/** OpenPGP symmetric (passphrase-based) encryption/decryption. */
public final class GpgEngine {

    /**
     * Size in bytes (262144) of each copy buffer and of the buffers passed to the generators' open
     * calls.
     */
    private static final int BUF = 1024 * 256;

    private GpgEngine() {}

    static {
        // Runs once, when the class is first initialized and so before any encrypt or decrypt
        // call; every setProvider("BC") below needs this name to resolve. Failures are only
        // logged, so class initialization still completes.
        try {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
                Logger.log("BouncyCastle provider registered");
            } else {
                Logger.log("BouncyCastle provider already registered");
            }
            Provider bc = Security.getProvider("BC");
            Logger.log("BC provider lookup result: "
                    + (bc != null ? bc.getName() + " v" + bc.getVersion() : "NULL"));
        } catch (Throwable t) {
            Logger.log("Failed to register BouncyCastle provider", t);
        }
    }

    /** Progress callback. */
    public interface Listener {
        /**
         * Called when the whole-number percentage changes, and again with 100 after a successful
         * run, so 100 can arrive twice.
         */
        void onProgress(int percent);
        /**
         * Polled before each chunk is written; returning true throws CancelledException, and the
         * partly written output file is left in place.
         */
        boolean isCancelled();
    }

    /** Thrown when the user cancels mid-operation. */
    public static final class CancelledException extends Exception {
        public CancelledException() { super("Cancelled by user"); }
    }

    public static void encrypt(File input, File output, char[] passPhrase, Listener listener) throws Exception {
        Logger.log("encrypt() start: input size = " + input.length() + " bytes");
        // The input's byte count is the progress denominator; a zero-length input takes the fixed
        // 50 branch, but its copy loop never runs.
        long total = input.length();
        long done = 0;
        int lastPercent = -1;

        try (InputStream in = new FileInputStream(input);
             OutputStream out = new FileOutputStream(output)) {
            Logger.log("encrypt: streams opened");

            // AES-256 with the integrity packet that decrypt later requires; the fresh
            // SecureRandom supplies the random session material.
            PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(
                    new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                            .setWithIntegrityPacket(true)
                            .setSecureRandom(new SecureRandom())
                            .setProvider("BC"));
            Logger.log("encrypt: encGen created");
            // The passphrase is the only registered way to recover the session key; addMethod has
            // to come before encGen.open.
            encGen.addMethod(new JcePBEKeyEncryptionMethodGenerator(passPhrase).setProvider("BC"));
            Logger.log("encrypt: addMethod done");

            // The nested try blocks close pOut, then cOut, then out; each close writes the
            // trailing bytes of its layer, including the integrity packet for cOut, so a different
            // order would cut the message short.
            try (OutputStream cOut = encGen.open(out, new byte[BUF])) {
                Logger.log("encrypt: encGen.open() returned cOut");
                PGPLiteralDataGenerator litGen = new PGPLiteralDataGenerator();
                // The literal packet records the input's file name and the current time.
                try (OutputStream pOut = litGen.open(cOut, PGPLiteralData.BINARY, input.getName(), new Date(), new byte[BUF])) {
                    Logger.log("encrypt: literal data stream opened, beginning copy");
                    byte[] buf = new byte[BUF];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (listener != null && listener.isCancelled()) throw new CancelledException();
                        pOut.write(buf, 0, n);
                        done += n;
                        // Example: 1,000,000 of 4,000,000 bytes gives 100,000,000 / 4,000,000 =
                        // 25. Multiplying before dividing keeps precision, and the long arithmetic
                        // avoids overflow on large files.
                        int pct = total > 0 ? (int) ((done * 100) / total) : 50;
                        // Only changes are reported, so a large file produces at most about 101
                        // callbacks rather than one per chunk.
                        if (pct != lastPercent && listener != null) {
                            listener.onProgress(pct);
                            lastPercent = pct;
                        }
                    }
                    Logger.log("encrypt: copy loop done, " + done + " bytes written");
                    if (listener != null) listener.onProgress(100);
                }
            }
            Logger.log("encrypt: all streams closed cleanly");
        }
        Logger.log("encrypt() success: output size = " + output.length() + " bytes");
    }

    /**
     * Accepts binary or ASCII-armored input; the output file is created as soon as the streams
     * open, before the input has been recognized as PGP data.
     */
    public static void decrypt(File input, File output, char[] passPhrase, Listener listener) throws Exception {
        Logger.log("decrypt() start: input size = " + input.length() + " bytes");
        long total = input.length();
        long done = 0;
        int lastPercent = -1;

        try (InputStream in = new FileInputStream(input);
             OutputStream out = new FileOutputStream(output)) {

            // Strip ASCII armor if present.
            PGPObjectFactory pgpF = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));

            // First non-marker object should be the encrypted data list.
            Object o = pgpF.nextObject();
            while (o instanceof PGPMarker) o = pgpF.nextObject();
            Logger.log("decrypt: first object class = " + (o == null ? "null" : o.getClass().getSimpleName()));

            // Any other first object, including null for an empty file, is refused before a single
            // byte is written to the output.
            if (!(o instanceof PGPEncryptedDataList)) {
                throw new Exception("Not a PGP encrypted file (got " + (o == null ? "null" : o.getClass().getSimpleName()) + ")");
            }
            PGPEncryptedDataList encList = (PGPEncryptedDataList) o;

            PGPPBEEncryptedData pbe = null;
            // Public-key entries are skipped, and the first passphrase-based entry is the only one
            // tried.
            for (int i = 0; i < encList.size(); i++) {
                PGPEncryptedData ed = encList.get(i);
                if (ed instanceof PGPPBEEncryptedData) {
                    pbe = (PGPPBEEncryptedData) ed;
                    break;
                }
            }
            if (pbe == null) {
                throw new Exception("File was not encrypted with a passphrase");
            }

            // The digest calculators run the passphrase-to-key derivation named in the encrypted
            // packet.
            PGPDigestCalculatorProvider digestProvider = new JcaPGPDigestCalculatorProviderBuilder()
                    .setProvider("BC").build();
            try (InputStream clear = pbe.getDataStream(
                    new JcePBEDataDecryptorFactoryBuilder(digestProvider).setProvider("BC").build(passPhrase))) {

                PGPObjectFactory plainF = new BcPGPObjectFactory(clear);
                // Marker packets are skipped again inside the decrypted layer.
                Object m = plainF.nextObject();
                while (m instanceof PGPMarker) m = plainF.nextObject();
                // Inner may be wrapped in a compressed-data packet.
                if (m instanceof PGPCompressedData) {
                    PGPCompressedData cd = (PGPCompressedData) m;
                    // Only one level of compression is unwrapped; a literal packet nested any
                    // deeper fails the check below.
                    PGPObjectFactory innerF = new BcPGPObjectFactory(cd.getDataStream());
                    m = innerF.nextObject();
                    while (m instanceof PGPMarker) m = innerF.nextObject();
                }
                if (!(m instanceof PGPLiteralData)) {
                    throw new Exception("Decrypted content is not literal data (got " + (m == null ? "null" : m.getClass().getSimpleName()) + ")");
                }
                PGPLiteralData lit = (PGPLiteralData) m;
                byte[] buf = new byte[BUF];
                int n;
                // The content goes straight to out, so the file name and time stored in the
                // literal packet are not used.
                InputStream ls = lit.getInputStream();
                while ((n = ls.read(buf)) != -1) {
                    if (listener != null && listener.isCancelled()) {
                        throw new CancelledException();
                    }
                    out.write(buf, 0, n);
                    done += n;
                    // Same progress rule as in encrypt, with the input file's size as the total.
                    // Compressed content can outgrow the input, so the percentage stops at 100.
                    int pct = total > 0 ? (int) Math.min(100, (done * 100) / total) : 50;
                    if (pct != lastPercent && listener != null) {
                        listener.onProgress(pct);
                        lastPercent = pct;
                    }
                }
                // The integrity packet can only be checked once all data has been read. Data that
                // was changed, or that has no integrity packet, is refused here. AEAD data checks
                // itself while it is read.
                if (!pbe.isAEAD() && !pbe.verify()) {
                    throw new Exception("Integrity check failed: the file was modified or damaged");
                }
                if (listener != null) listener.onProgress(100);
            }
        }
        Logger.log("decrypt() success: output size = " + output.length() + " bytes");
    }

    /**
     * Derive a sensible output filename from the input.
     * Encrypt: "file.txt" → "file.txt.gpg"
     * Decrypt: "file.txt.gpg" → "file.txt"; other files → "<name>.decrypted"
     */
    public static String deriveOutputName(String inputName, boolean encrypt) {
        // A null or empty name falls back to "file", giving "file.gpg" or "file.decrypted".
        if (inputName == null || inputName.isEmpty()) inputName = "file";
        if (encrypt) return inputName + ".gpg";
        // The suffix test ignores case, so "Report.GPG" becomes "Report"; cutting the last 4
        // characters keeps the rest in its original case.
        if (inputName.toLowerCase().endsWith(".gpg")) {
            return inputName.substring(0, inputName.length() - 4);
        }
        return inputName + ".decrypted";
    }

    /**
     * Same as deriveOutputName but places the file in the same directory and avoids collisions
     * by appending " (1)", " (2)", ... if the desired name already exists.
     */
    public static File deriveOutputFile(File input, boolean encrypt) {
        // For a bare relative name the parent is null, and new File(null, name) then resolves
        // against the working directory.
        File parent = input.getParentFile();
        String desired = deriveOutputName(input.getName(), encrypt);
        File candidate = new File(parent, desired);
        if (!candidate.exists()) return candidate;

        String base, ext;
        // The counter goes before the last dot: decrypting "a.txt.gpg" when "a.txt" exists gives
        // "a (1).txt", and encrypting "a.txt" when "a.txt.gpg" exists gives "a.txt (1).gpg".
        // Requiring dot > 0 keeps a leading dot in base, so ".x" becomes ".x (1)".
        int dot = desired.lastIndexOf('.');
        if (dot > 0) {
            base = desired.substring(0, dot);
            ext = desired.substring(dot);
        } else {
            base = desired;
            ext = "";
        }
        // Tries " (1)" through " (9999)" in order and returns the first that does not exist; if
        // all of them exist, the loop ends with the " (9999)" candidate as the result.
        for (int i = 1; i < 10000; i++) {
            candidate = new File(parent, base + " (" + i + ")" + ext);
            if (!candidate.exists()) return candidate;
        }
        return candidate;   // fallback
    }
}
