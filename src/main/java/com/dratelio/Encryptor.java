/*
 * Command-line counterpart of Decryptor that encrypts one plain text with a password and a salt
 * flag, printing the result. It builds the same two encryptors and picks one the same way, so a
 * value decrypts only with the same password and flag.
 */
package com.dratelio;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.salt.ZeroSaltGenerator;

public class Encryptor {
	
	private static StandardPBEStringEncryptor stringEncryptor = null;
	private static StandardPBEStringEncryptor configStringEncryptor = null;

	public static void main( String args[] )
    {
        // Any argument count other than three prints the usage line and exits with status 1.
        if( args.length != 3 ) 
        {
        	usage();
            System.exit( 1 );
        }
    	
    	String plainText = args[0];
    	String password = args[1];
    	String hasSalt = args[2];
        
    	stringEncryptor = new StandardPBEStringEncryptor();
        stringEncryptor.setPassword(password);
        
        // Uses an all-zero salt, so the same input always gives the same output
        configStringEncryptor = new StandardPBEStringEncryptor();
        configStringEncryptor.setSaltGenerator(new ZeroSaltGenerator());
        configStringEncryptor.setPassword(password);
        
        // Any value other than "true" (any case) selects the zero-salt encryptor.
        Boolean needSalt = Boolean.valueOf(hasSalt);
        
        if (needSalt) {
        	// With the default random salt, encrypting the same text twice gives different output.
        	String encryptedString = stringEncryptor.encrypt(plainText);
        	System.out.println(encryptedString);
            System.exit( 0 );
        } else {
        	String encryptedString = configStringEncryptor.encrypt(plainText);
        	System.out.println(encryptedString);
        	System.exit( 0 );
        }
        
    }

	private static void usage() {
		System.out.println( "plainText Password [true|false]" );
	}
}
