package com.dratelio.laptopagent.util;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.properties.StringProperties;
import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jasypt.encryption.pbe.StandardPBEByteEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.salt.ZeroSaltGenerator;

/**
 * Wrapper class for all encryption/decryption functions used by various
 * different classes by Application.
 */

public final class CryptoFunctions {

    // get the configuration Properties instance
    private static Properties properties = null;
    
    static private String password = null;
    static private StandardPBEStringEncryptor stringEncryptor = null;
    static private StandardPBEByteEncryptor byteEncryptor = null;
    

    static {
        // Both encryptors use the same PASSWORD property, so data can only be decrypted while the
        // same password is configured.
        properties = Utility.getConfigProperties();
        password=properties.getProperty("PASSWORD");
		stringEncryptor = new StandardPBEStringEncryptor();
		stringEncryptor.setPassword(password);
		byteEncryptor = new StandardPBEByteEncryptor();
		byteEncryptor.setPassword(password);
    }

    /**
     * Files are encrypted in chunks of 1,048,576 bytes (1 MiB), each encrypted on its own.
     */
    private static final int ENCRYPT_BLOCK_SIZE = 1048576;
    /**
     * Room for the bytes encryption adds to a full chunk: decryptFile reads 1,048,576 + 16 =
     * 1,048,592 bytes per chunk.
     */
    private static final int ENCRYPT_PADDED_BYTES = 16;

    /**
     * Private constructor to prevent instantiation.
     */
    private CryptoFunctions() {
    	
    }

    /**
     * Encrypt the string based on configured password and PBEsignature
     * algorithm.
     * 
     * @param in
     *            - String to encrypt
     * @return Encrypted string, if given string is valid, else the input string.
     */
    public static String encrypt(String in) {
        // Null and empty strings come back unchanged, without encryption.
        if (in == null || in.isEmpty()) {
            return in;
        } else {
            return stringEncryptor.encrypt(in);
        }
    }

    /**
     * Decrypt the string based on configured password and PBEsignature
     * algorithm.
     * 
     * @param in
     *            - String to decrypt
     * @return Decrypted string, if given string is valid, else the input string.
     */
    public static String decrypt(String in) {
        // Null and empty strings come back unchanged, without decryption.
        if (in == null || in.isEmpty()) {
            return in;
        } else {
        	return stringEncryptor.decrypt(in);
        }
    }

    /**
     * Encrypt the byte array based on the configured password and the PBE
     * signature algorithm.
     * 
     * @param in
     *            - byte array to be encrypted.
     * @return Encrypted byte array, if given byte array is valid, else input
     *         byte array.
     */
    public static byte[] encrypt(byte[] in) {
        // Null and empty arrays come back unchanged, without encryption.
        if (in == null || in.length == 0) {
            return in;
        } else {
        	return byteEncryptor.encrypt(in);
        }
    }

    /**
     * Decrypt the byte array based on the configured password and the PBE
     * signature algorithm.
     * 
     * @param in
     *            - byte array to be decrypted.
     * @return Decrypted byte array, if given byte array is valid, else input
     *         byte array.
     */
    public static byte[] decrypt(byte[] in) {
        // Null and empty arrays come back unchanged, without decryption.
        if (in == null || in.length == 0) {
            return in;
        } else {
        	return byteEncryptor.decrypt(in);
        }
    }

    /**
     * Encrypt the file based on the configured password and the PBE signature
     * algorithm.
     * 
     * @param file
     *            - File to be encrypted.
     * @param destinationFilePath
     *            - Destination file name for encrypted file.
     * @return File after encryption, null if the given file is not a valid file.
     * @throws IOException
     *             File encryption exception.
     */
    public static File encryptFile(File file, String destinationFilePath) throws IOException {
        // Returns null for a null argument, a missing path or a directory.
        if (file == null || !file.isFile()) {
            return null;
        }

        String encryptFilePath = null;

        // With no destination, or one equal to the source path, a name derived from the source
        // with "Encrypted" is used so the source is not written over.
        if (destinationFilePath == null || destinationFilePath.equals(file.getAbsolutePath())) {
        	encryptFilePath = UtilityFunctions.fileNameAppend(file, "Encrypted");
        } else {
        	encryptFilePath = destinationFilePath;
        }

        File encryptedFile = new File(encryptFilePath);

        // An existing output file is returned as it is, without encrypting again.
        if (encryptedFile.isFile()) {
            return encryptedFile;
        }

        //Create directories if needed
        encryptedFile.getAbsoluteFile().getParentFile().mkdirs();
        encryptedFile.createNewFile();

        boolean done = false;
        try (FileInputStream inFile = new FileInputStream(file);
                FileOutputStream outFile = new FileOutputStream(encryptedFile)) {
            byte[] tempData = new byte[ENCRYPT_BLOCK_SIZE];
            int bytesRead = 0;

            // Each read of up to 1 MiB is encrypted separately and written right after the previous
            // chunk, with no length marker; decryptFile depends on this layout.
            while ((bytesRead = inFile.read(tempData)) != -1) {
                ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
                bufOut.write(tempData, 0, bytesRead);

                byte[] encryptedOut = encrypt(bufOut.toByteArray());
                outFile.write(encryptedOut);
                outFile.flush();

            }
            inFile.close();
            outFile.close();
            done = true;
        } finally {
            if (!done) {
                encryptedFile.delete();
            }
        }
        return encryptedFile;

    }

    /**
     * Decrypt the file based on the configured password and the PBE signature
     * algorithm.
     * 
     * @param encryptedFile
     *            - Encrypted file object.
     * @param destinationFilePath
     *            - Destination file name for decrypted file.
     * @return File after decryption, null if the given file is not a valid file.
     * @throws IOException
     *             File decryption exception.
     */
    public static File decryptFile(File encryptedFile, String destinationFilePath) throws IOException {
        if (encryptedFile == null || !encryptedFile.isFile()) {
            return null;
        }

        String decryptFilePath = null;

        // With no destination, or one equal to the source path, a name derived from the source
        // with "Decrypted" is used so the source is not written over.
        if (destinationFilePath == null || destinationFilePath.equals(encryptedFile.getAbsolutePath())) {
        	decryptFilePath = UtilityFunctions.fileNameAppend(encryptedFile, "Decrypted");
        } else {
        	decryptFilePath = destinationFilePath;
        }

        File decryptedFile = new File(decryptFilePath);

        // An existing output file is returned as it is, without decrypting again.
        if (decryptedFile.isFile()) {
            return decryptedFile;
        }

        // Create directories if needed
        decryptedFile.getAbsoluteFile().getParentFile().mkdirs();
        decryptedFile.createNewFile();

        boolean done = false;
        try (FileInputStream inFile = new FileInputStream(encryptedFile);
                FileOutputStream outFile = new FileOutputStream(decryptedFile)) {
            // Sized for one full encrypted chunk: 1,048,576 plain bytes grow to 1,048,592.
            byte[] tempData = new byte[ENCRYPT_BLOCK_SIZE + ENCRYPT_PADDED_BYTES];
            int bytesRead = 0;

            // Each read must line up with one chunk written by encryptFile, since every chunk is
            // decrypted on its own.
            while ((bytesRead = inFile.read(tempData)) != -1) {

                ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
                bufOut.write(tempData, 0, bytesRead);

                byte[] decryptedOut = decrypt(bufOut.toByteArray());
                outFile.write(decryptedOut);
                outFile.flush();

            }
            inFile.close();
            outFile.close();
            done = true;
        } finally {
            if (!done) {
                decryptedFile.delete();
            }
        }
        return decryptedFile;
    }

    /**
     * Encrypt configuration text with the zero-salt form, keyed by the PASSWORD of the string
     * properties (conf.properties' own PASSWORD is inside the encrypted text).
     * 
     * @param in
     *            - config text to encrypt
     * @return Encrypted text
     */
    public static String encryptConfigString(String in) {
        return configStringEncryptor().encrypt(in);
    }

    /**
     * Decrypt configuration text written by encryptConfigString.
     * 
     * @param in
     *            - encrypted config text
     * @return Decrypted text
     */
    public static String decryptConfigString(String in) {
        return configStringEncryptor().decrypt(in);
    }

    private static StandardPBEStringEncryptor configStringEncryptor() {
        StandardPBEStringEncryptor configEncryptor = new StandardPBEStringEncryptor();
        configEncryptor.setSaltGenerator(new ZeroSaltGenerator());
        configEncryptor.setPassword(Utility.getStringProperties().getProperty("PASSWORD"));
        return configEncryptor;
    }

    /**
     * Decrypt a downloaded file with the cipher the DOWNLOAD_FILE_ENCRYPT_* string properties
     * describe; their pass serves as both key and IV.
     * 
     * @param encryptedFile
     *            - Encrypted file object.
     * @param destinationFilePath
     *            - Destination file name for decrypted file.
     * @return File after decryption, null if the given file is not a valid file.
     * @throws IOException
     *             File decryption exception.
     */
    public static File decryptDownloadFile(File encryptedFile, String destinationFilePath) throws IOException {
        if (encryptedFile == null || !encryptedFile.isFile()) {
            return null;
        }
        StringProperties strings = EntityFactory.getStringProperties();
        byte[] pass = strings.getDownloadEncryptPass().getBytes(strings.getDownloadEncryptEncode());
        File decryptedFile = new File(destinationFilePath);
        decryptedFile.getAbsoluteFile().getParentFile().mkdirs();
        try (InputStream in = new CipherInputStream(new FileInputStream(encryptedFile), downloadCipher(strings, pass));
                FileOutputStream out = new FileOutputStream(decryptedFile)) {
            byte[] buffer = new byte[ENCRYPT_BLOCK_SIZE];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
        return decryptedFile;
    }

    private static Cipher downloadCipher(StringProperties strings, byte[] pass) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(strings.getDownloadEncryptAlgorithm() + "/"
                    + strings.getDownloadEncryptMode() + "/" + strings.getDownloadEncryptPadding());
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pass, strings.getDownloadEncryptAlgorithm()),
                    new IvParameterSpec(pass));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Encrypt the message that contains the content using public key provided.
     * 
     * @param content
     *            content message to encrypt
     * @param publickey
     *            publickey to encrypt content
     * @return Encrypted string message
     * @throws UnsupportedEncodingException
     *             If the named charset is not supported
     * @throws IllegalBlockSizeException
     *             If this cipher is a block cipher, no padding has been
     *             requested (only in encryption mode), and the total input
     *             length of the data processed by this cipher is not a multiple
     *             of block size
     * @throws BadPaddingException
     *             If this cipher is in decryption mode, and (un)padding has
     *             been requested, but the decrypted data is not bounded by the
     *             appropriate padding bytes
     * @throws NoSuchAlgorithmException
     *             When solicited transformation can not be achieved
     * @throws NoSuchPaddingException
     *             When pad can not be achieved
     * @throws InvalidKeyException
     *             If the given key is inappropriate for this cipher, or its
     *             encoding format is unsupported, or cannot be parsed by the
     *             KeySpec mentioned in the key's specification
     */
    public static String encryptMessage(final String content, final PublicKey publickey)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {

        // Cipher object to perform encryption
        final Cipher cipher = Cipher.getInstance(properties.getProperty("INSTANCE"));

        // Initialize cipher to encrypt using public key
        cipher.init(Cipher.ENCRYPT_MODE, publickey);

        // The transformation comes from INSTANCE; content is turned into bytes with the platform
        // default charset and the result into a String with ENCODING.
        return new String(cipher.doFinal(content.getBytes()), properties.getProperty("ENCODING"));
    }

    /**
     * Get the public key from the keymessage passed.
     * 
     * @param keyMessage
     *            content message used to get public key
     * @return Public Key, null if the key file is not available
     * @throws InvalidKeySpecException
     *             If the given key specification is inappropriate for this
     *             digital signature algorithm
     * @throws IOException
     *             If the key file cannot be read
     * @throws NoSuchAlgorithmException
     *             If the configured key algorithm is not available
     */
    public static PublicKey getKeyFile(final XMLMessage keyMessage) throws InvalidKeySpecException, IOException,
            NoSuchAlgorithmException {
        File file = null;

        // The key path is the admin key from the message appended to currentPath.
        if (keyMessage.getHeaderRequest().getXmlParam().getAdminKey() != null) {
            final String basePath = properties.getProperty("currentPath");
            file = new File(basePath
                    + keyMessage.getHeaderRequest().getXmlParam().getAdminKey());
            // The canonical path must lie under the base folder, so paths that climb out through
            // ".." or links give a null result.
            if (!isInsideFolder(new File(basePath == null ? "" : basePath), file)) {
                file = null;
            }
        }

        if (file != null && file.exists()) {
            final FileInputStream fis = new FileInputStream(file);
            final DataInputStream dis = new DataInputStream(fis);
            // The whole key file is read into memory; its length is cast to int.
            final byte[] keyBytes = new byte[(int) file.length()];
            dis.readFully(keyBytes);
            dis.close();

            final X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            // Key algorithm comes from SERVICELOG_ALGORITHM; the bytes must be an X.509-encoded
            // public key.
            final KeyFactory kf = KeyFactory.getInstance(properties.getProperty("SERVICELOG_ALGORITHM"));
            final PublicKey pk = kf.generatePublic(spec);
            return pk;
        } else {
            return null;
        }

    }

    /**
     * Both paths are made canonical; the trailing separator keeps "/keys" from matching
     * "/keys2/a", as the folder becomes "/keys/".
     */
    private static boolean isInsideFolder(final File folder, final File file) throws IOException {
        String folderPath = folder.getCanonicalFile().getPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalFile().getPath().startsWith(folderPath);
    }
}
