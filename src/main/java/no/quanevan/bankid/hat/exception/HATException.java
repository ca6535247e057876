package no.quanevan.bankid.hat.exception;

import java.util.ArrayList;

import no.quanevan.bankid.hat.util.StringUtil;

/**
 * Application Exception to be used in classes and methods that requires
 * specific handling in UI.
 */
public class HATException extends Exception 
{

    /**
    * Serial identifier needed for persisting HATExceptions.
    */
    public static final long serialVersionUID = 1;
    
    /**
    * ErrorCode for this exception.
    * Used for typeIdentification.
    */
    private int errorCode = -1;
    
    /**
    * External ErrorCode for this exception.
    */
    private String externalErrorCode = null; 
    
    /**
    * The errorMessage, errorMessageParam is used to format the errorMessage
    */
    private String errorMessage = null;
    
    
    /**
    * Constructor.<BR>
    * @param errorCode The application errorCode. 
    * @param errorMessage The application message.
    */
    public HATException(int errorCode, String errorMessage)
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
    
    
    /**
     * Substitutes a single parameter into the message.
     */
    public HATException(int errorCode, String errorMessage, String errorMessageParam)
    {
        this.errorCode = errorCode;
        
        // The parameter is wrapped in a one-element list so it goes through the same replaceAll
        // call as the list constructor, with "%" as the placeholder marker. A null parameter keeps
        // the message exactly as given.
        if (null != errorMessageParam){
	        StringUtil stringUtil = new StringUtil();
	        ArrayList errParams = new ArrayList();
	        errParams.add(errorMessageParam);	
	        this.errorMessage = stringUtil.replaceAll(errParams,errorMessage, "%");
        }else{
        	this.errorMessage = errorMessage;
        }
    }
 
    
    public HATException(int errorCode, String errorMessage, ArrayList errorParams)
    {
        this.errorCode = errorCode;
        
        // A null list leaves the message untouched; a non-null list is substituted into "%"
        // placeholders in errorMessage.
        if (null != errorParams){
	        StringUtil stringUtil = new StringUtil();
	        this.errorMessage = stringUtil.replaceAll(errorParams,errorMessage, "%");
        }else{
        	this.errorMessage = errorMessage;
        }
    }
    
    
    public int getErrorCode()
    {
        return errorCode;
    }
    
    @Override
    public String getMessage() 
    {
        // The code is always prefixed, so callers that show getMessage see e.g. "1703 - Value for
        // key [X] not defined.".
        return errorCode + " - " + errorMessage;
    }
    
    /**
    * Sets the external error code.
    * @param errorCode
    */
    public void setExternalErrorCode(String errorCode)
    {
        // Kept apart from errorCode; it is never part of getMessage.
        externalErrorCode = errorCode;
    }
    
    public String getExternalErrorCode()
    {
        return externalErrorCode;
    }
    
}
