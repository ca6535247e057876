/*
 * Walks the operator through connecting to an HSM token. First it asks for a PKCS#11 driver and
 * the native cryptoki library, then initializes cryptoki with both and lists the slots that hold a
 * token. Next it picks a slot, either by prompting or automatically when there is one, and can
 * print that token's info. It then reads the user PIN, logs in, and stores the slot id on the
 * session. All prompts go through the InteractorFactory singleton, and read errors are rethrown as
 * HATException with ERRCODE_FAILED_TO_INIT_HSM.
 */
package no.quanevan.bankid.hat.activities;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;
import no.quanevan.bankid.jnativecryptoki.vos.TokenInfo;

/**
 * Holds no fields, so each executeActivity call starts from scratch and depends only on operator
 * input and PKCS11NativeService.
 */
public class InitializeHSMActivity implements Activity{

	/**
	 * The returned ActivityResult carries nothing. Success shows only as the slot id set on
	 * sessionObject, and every failure surfaces as a thrown HATException.
	 */
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException{
		String userPIN = null;

		// Choose PKCS11-driver
		String sharedLib = choosePkcs11Driver();
		// Choose native cryptoki library
		String nativeCryptoki = chooseNativeCryptokiLibrary();
	    LogHelper.info("Initializing Cryptoki driver");
		// Both paths must be resolved before this call, because getSlotList and every later
		// PKCS11NativeService call depend on cryptoki being initialized.
		PKCS11NativeService.initializeCryptoki(nativeCryptoki, sharedLib);
		int[] slotsWithTokens=PKCS11NativeService.getSlotList();
		LogHelper.info("Found ["+slotsWithTokens.length+"] slots containing token.");

		// An empty slot list ends the step in chooseSlotId with error 1702.
		int chosenSlotId = chooseSlotId(slotsWithTokens);
		// Token info is read before the PIN prompt because its label is passed into that prompt.
		TokenInfo tokenInfo = PKCS11NativeService.getTokenInfo(chosenSlotId);
		if(shouldPrintSlotAndTokenInfo()){
			printSlotAndTokenInfo(tokenInfo);
		}
		userPIN = acquireUserPIN(chosenSlotId, tokenInfo);

		// userPIN cannot be null or empty here, because acquireUserPIN throws in that case.
		PKCS11NativeService.login(chosenSlotId,userPIN);
		LogHelper.info("Logged in to token on slot ["+chosenSlotId+"]");

		// Set the current slot id onto the session object
		sessionObject.setSlotId(chosenSlotId);

		return new ActivityResult();
	}

	/**
	 * Passes the trimmed token label (left null if the label is null) and the slot id as text into
	 * the USERPIN_FOR_TOKEN_ON_SLOT prompt. Null or empty input is rejected, but a PIN of only
	 * spaces is accepted as entered.
	 */
	private String acquireUserPIN(int chosenSlotId, TokenInfo tokenInfo) throws HATException{
		String userPIN = null;
		try{
			String tokenLabel = tokenInfo.getLabel();
			if(null != tokenLabel){
				tokenLabel = tokenLabel.trim();
			}
			userPIN = InteractorFactory.getInstance().getString(ValueKey.USERPIN_FOR_TOKEN_ON_SLOT, tokenLabel, Integer.toString(chosenSlotId));
			if(null==userPIN || "".equals(userPIN)){
				throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Input Token User PIN is invalid (null)");
			}
			// The log shows one asterisk per PIN character, so "1234" logs "Entered UserPIN
			// [****]". The length is recorded but not the digits.
			StringBuffer pinLogStatement = new StringBuffer("Entered UserPIN [");
			for(int i=0; i<userPIN.length(); i++){
				pinLogStatement.append('*');
			}
			pinLogStatement.append("]");
			LogHelper.info(pinLogStatement.toString());
		}catch(UnsupportedEncodingException ue){
			// This should never happen, since ISO-8859-1 is a
			// supported character encoding
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Reason (UnsupportedEncodingException). Check that your platform supports the ISO-8859-1 character encoding scheme");
		}catch(IOException ue){
			// UnsupportedEncodingException extends IOException, so its catch has to come before
			// this one or the code would not compile.
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Unable to read from input buffer. Reason("+ue.getMessage()+")");
		}
		return userPIN;
	}

	/**
	 * The same printable text goes to the interactor as one block and to the log line by line.
	 * StringTokenizer drops empty lines, so blank lines never reach the log.
	 */
	private void printSlotAndTokenInfo(TokenInfo tokenInfo) throws HATException{
		try {
			InteractorFactory.getInstance().println("##################### TOKEN INFO #######################\n");
			InteractorFactory.getInstance().println(tokenInfo.toPrintableString());
			InteractorFactory.getInstance().println("########################################################");
			LogHelper.info("##################### TOKEN INFO #######################");
			StringTokenizer tokenizer = new StringTokenizer(tokenInfo.toPrintableString(),"\n");
			while(tokenizer.hasMoreTokens()){
				LogHelper.info(tokenizer.nextToken());
			}
			LogHelper.info("########################################################");
		}catch(UnsupportedEncodingException e){
			// This exception should never occur, since ISO-8859-1 is a
			// supported character encoding
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to initialize HSM. Reason (UnsupportedEncodingException). Check that your platform supports the ISO-8859-1 character encoding scheme");
		}
	}

	/**
	 * Offers Y and N as the accepted answers. The method returns true only for "Y" in either case,
	 * and any other response, including null, gives false without an exception.
	 */
	private boolean shouldPrintSlotAndTokenInfo() throws HATException{
		String[] validChoices = new String[]{"Y","N"};
		String response = null;
		try{
			response = InteractorFactory.getInstance().getAcceptedString(ValueKey.PRINT_SLOT_TOKEN_INFO,validChoices);
		}catch(UnsupportedEncodingException ue){
			// This should never happen, since ISO-8859-1 is a
			// supported character encoding
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Reason (UnsupportedEncodingException). Check that your platform supports the ISO-8859-1 character encoding scheme");
		}catch(IOException ue){
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Unable to read from input buffer. Reason("+ue.getMessage()+")");
		}
		if("Y".equalsIgnoreCase(response)){
			return true;
		}
		return false;
	}

	/**
	 * With more than one slot the operator must pick from the listed ids. With none the method
	 * throws, and with exactly one that slot is used without a prompt. The starting value of -1 is
	 * never returned, because every branch assigns a slot or throws.
	 */
	private int chooseSlotId(int[] slotsWithTokens) throws HATException{
		int numSlotsWithTokens=slotsWithTokens.length;
		int chosenSlotId=-1;
		if(numSlotsWithTokens>1){
			StringBuffer slotIdList=new StringBuffer(100);
			String [] validSlotEntries = new String[numSlotsWithTokens];
			// More than one slot with token found
			for(int x = 0; x < slotsWithTokens.length; x++){
				if(x > 0){
					slotIdList.append(",");
				}
				// Example: slots {0, 3} build the list "0,3" and the valid entries ["0", "3"], and
				// the prompt receives "2" and "0,3" as its arguments.
				String currSlotId=""+slotsWithTokens[x];
				slotIdList.append(currSlotId);
				validSlotEntries[x] = currSlotId;
			}
			String chosenSlotIdAsString = null;
			try{
				chosenSlotIdAsString = InteractorFactory.getInstance().getAcceptedString(ValueKey.CHOOSE_SLOT,validSlotEntries, Integer.toString(numSlotsWithTokens), slotIdList.toString());
			}catch(UnsupportedEncodingException ue){
				// This should never happen, since ISO-8859-1 is a
				// supported character encoding
				throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Reason (UnsupportedEncodingException). Check that your platform supports the ISO-8859-1 character encoding scheme");
			}catch(IOException ue){
				throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Unable to read from input buffer. Reason("+ue.getMessage()+")");
			}

			try{
				// The reply is parsed as text, so a non-numeric answer ends the step here with an
				// exception.
				chosenSlotId = Integer.parseInt(chosenSlotIdAsString);
			}catch(NumberFormatException nfe){
				throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Input slotId is not a number");
			}
		}else if(numSlotsWithTokens==0){
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. No slot with a token was found");
		}else{
			// Only one slot
			chosenSlotId = slotsWithTokens[0];
		}
		LogHelper.info("Using token on slot ["+chosenSlotId+"]");

		return chosenSlotId;
	}

	/**
	 * Prompts until a path resolves to an existing file, offering ./nativelib/ (built with the
	 * platform separator) as the default. The loop ends only when a path is accepted or an
	 * exception is thrown.
	 */
	private String chooseNativeCryptokiLibrary() throws HATException{
		String nativeCryptoki = null;
		try{
			boolean choiceAccepted = false;
			String fileSeparator = System.getProperty("file.separator");
			String defaultDir = "."+fileSeparator+"nativelib"+fileSeparator;

			while(!choiceAccepted){
				nativeCryptoki = InteractorFactory.getInstance().getStringOrDefault(ValueKey.NATIVECRYPTOKI_LOCATION,defaultDir);
				if(null==nativeCryptoki || "".equals(nativeCryptoki)){
					InteractorFactory.getInstance().println(" --> You must enter a valid NativeCryptoki path.");
				}else{
					// Sanitize nativeCryptoki
					int index = nativeCryptoki.indexOf("\"");
					// Removes double quotes one at a time until none remain, so a pasted
					// "C:\lib\x" becomes C:\lib\x.
					while(index != -1){
						nativeCryptoki = nativeCryptoki.substring(0,index)+nativeCryptoki.substring(index+1);
						index = nativeCryptoki.indexOf("\"");
					}
					File file = new File(nativeCryptoki);
					if(file.exists() && file.isFile()){
						nativeCryptoki = file.getAbsolutePath();
						LogHelper.debug("Accepted the NativeCryptoki library: ["+nativeCryptoki+"]");
						choiceAccepted = true;
					}else{
						if(file.exists() && file.isDirectory()){
							// See if we can append the dll name for the current os
							String filename = System.mapLibraryName("NativeCryptoki");
							file = new File(file,filename);
							LogHelper.debug("Added filename to the directory: ["+filename+"]");
						}
						if(file.exists() && file.isFile()){
							nativeCryptoki = file.getAbsolutePath();
							LogHelper.debug("Resolved the NativeCryptoki name successfully: ["+nativeCryptoki+"]");
							choiceAccepted = true;
						}else{
							// The loop repeats after this message, with the default offered again.
							InteractorFactory.getInstance().println(" --> Unable to resolve a valid NativeCryptoki library. Please enter full path to the NativeCryptoki library");
						}
					}
				}
			}
		}catch(UnsupportedEncodingException ue){
			// This should never happen, since ISO-8859-1 is a
			// supported character encoding
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Reason (UnsupportedEncodingException). Check that your platform supports the ISO-8859-1 character encoding scheme");
		}catch(IOException ue){
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Unable to read from input buffer. Reason("+ue.getMessage()+")");
		}
		LogHelper.info("User entered the NativeCryptoki library ["+nativeCryptoki+"]");
		return nativeCryptoki;
	}

	/**
	 * Only checks that the input is non-empty. Unlike the native library, the value is not checked
	 * against the file system, so a bare file name is passed on to initializeCryptoki unchanged.
	 */
	private String choosePkcs11Driver() throws HATException{
		String sharedLib = null;
		try{
			boolean choiceAccepted = false;
			while(!choiceAccepted){
				sharedLib = InteractorFactory.getInstance().getString(ValueKey.PKCS11_DRIVER);
				if(null==sharedLib || "".equals(sharedLib)){
					InteractorFactory.getInstance().println(" --> You must enter a valid PKCS#11 driver.");
					InteractorFactory.getInstance().println("\nExample PKCS#11 drivers for the Windows environment:");
					InteractorFactory.getInstance().println("\tbp201w32HSM.dll   - AEP Systems Sureware Keyper Professional");
					InteractorFactory.getInstance().println("\tcryptoki.dll      - SafeNet Luna SA, v3.1");
					InteractorFactory.getInstance().println("\tdkck201.dll       - Rainbow Technologies iKey\n");
				}else{
					choiceAccepted = true;
				}
			}
			// Sanitize sharedLib
			int index = sharedLib.indexOf("\"");
			while(index != -1){
				sharedLib = sharedLib.substring(0,index)+sharedLib.substring(index+1);
				index = sharedLib.indexOf("\"");
			}
		}catch(UnsupportedEncodingException ue){
			// This should never happen, since ISO-8859-1 is a
			// supported character encoding
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Reason (UnsupportedEncodingException). Check that your platform supports the ISO-8859-1 character encoding scheme");
		}catch(IOException ue){
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM,"Failed to Initialize HSM. Unable to read from input buffer. Reason("+ue.getMessage()+")");
		}
		LogHelper.info("User entered HSM PKCS#11 Driver ["+sharedLib+"]");
		return sharedLib;
	}

}
