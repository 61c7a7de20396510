package com.dratelio.laptopagent.simpledds;

import com.dratelio.Externalization;
import com.dratelio.laptopagent.Utility;

import org.apache.log4j.Logger;

/**
 * list of DDS error codes
 *
 */ 
 
public final class ErrorHandler 
{
	private static Logger logger = Utility.getLogger(ErrorHandler.class);
		
	/**
	 * Number of DDS_ReturnCodeID_t enumeration values
	 */
	public static final int NR_ERROR_CODES = 13;
	/**
	 * NR_ERROR_CODES unique error names
	 */
	private static String[] retCodeName = new String[NR_ERROR_CODES];
	private ErrorHandler()
	{
		
	}
	
	/**
	 * Order matters: each name's index is its return code, from 0 for DDS_RETCODE_OK to 12 for
	 * DDS_RETCODE_ILLEGAL_OPERATION. Adding a name without raising NR_ERROR_CODES makes class
	 * initialisation fail.
	 */
	static
	{
        int i = 0;
		retCodeName[i++] 
		 = new String("DDS_RETCODE_OK");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_ERROR");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_UNSUPPORTED");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_BAD_PARAMETER");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_PRECONDITION_NOT_MET");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_OUT_OF_RESOURCES");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_NOT_ENABLED");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_IMMUTABLE_POLICY");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_INCONSISTENT_POLICY");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_ALREADY_DELETED");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_TIMEOUT");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_NO_DATA");
		retCodeName[i++] 
		 = new String("DDS_RETCODE_ILLEGAL_OPERATION");
	}
	
    /**
     * Returns the name of an error code.
     * @param status the error code of the last operation.
     */
    public static String getErrorName(final int status)
    {
    	// Valid only for 0 to 12; any other status throws ArrayIndexOutOfBoundsException, and
    	// checkStatus passes that on.
    	return retCodeName[status];
    }
    
    /**
     * Checks the error status of an operation.
     * @param status the error code of the last operation.
     * @param info a string name of the DDS entity or method returning the status
     */        
    public static void checkStatus(final int status, final String info)
    {   
        // OK (0) and NO_DATA (11) are not logged; status 10 logs the info text followed by ":
        // DDS_RETCODE_TIMEOUT".
        if (status != 0 && status != 11) 
        {
			logger.error(Externalization.getString("Error")+ info + ": " + getErrorName(status));
        }
    }  
    
    /**
     * Checks the handle to an expected object.
     * @param handle objects' handle
     * @param info a string name of the object 
     */        
    public static void checkHandle(final Object handle, final String info)
    {
        // Only logs; a null handle is not rejected, so callers must still check it themselves.
        if (handle == null)
        {
        	logger.error(Externalization.getString("Error") + info + Externalization.getString("ErrorHandler.InvalidHandle"));
        }
    }     	
}
