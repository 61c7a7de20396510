/*
 * Command-line tool that decrypts one string from three arguments: the encrypted value, a password
 * and a salt flag. It builds two password-based encryptors with the same password, one with the
 * library's default salt handling and one with the zero-salt generator. The flag picks which one
 * decrypts, and the plain text is printed to standard output.
 */
package com.dratelio;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.salt.ZeroSaltGenerator;

public class Decryptor {
	private static StandardPBEStringEncryptor stringEncryptor = null;
	private static StandardPBEStringEncryptor configStringEncryptor = null;

	public static void main( String args[] )
    {
        // Any argument count other than three prints the usage line and exits with status 1 before
        // any encryptor is built.
        if( args.length != 3 ) 
        {
        	usage();
            System.exit( 1 );
        }
    	
    	String encryptedString = args[0];
    	String password = args[1];
    	String hasSalt = args[2];
    	
    	stringEncryptor = new StandardPBEStringEncryptor();
        stringEncryptor.setPassword(password);
        
        // Uses an all-zero salt, for values that were encrypted without a random salt
        configStringEncryptor = new StandardPBEStringEncryptor();
        configStringEncryptor.setSaltGenerator(new ZeroSaltGenerator());
        configStringEncryptor.setPassword(password);
        
        // Boolean.valueOf gives true only for "true" in any letter case, so "yes", "1" or a typo
        // all select the zero-salt branch.
        Boolean needSalt = Boolean.valueOf(hasSalt);
        
        if (needSalt) {
        	String plainText = stringEncryptor.decrypt(encryptedString);
        	System.out.println(plainText);
            System.exit( 0 );
        } else {
        	String plainText = configStringEncryptor.decrypt(encryptedString);
        	System.out.println(plainText);
        	System.exit( 0 );
        }
        
    }

	private static void usage() {
		System.out.println( "plainText Password [true|false]" );
	}
}
