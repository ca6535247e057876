/*
 * Re-encrypts a .bid file under a new passphrase. It opens the file with the old passphrase,
 * rebuilds the certificate chains and any private keys from it, and writes a new file at the same
 * path. The file name and old password come from the session, and the new passphrase is a char
 * array stored under "NEW_BID_FILE_PASSPHRASE". For each of the authentication and signing
 * certificates that is present, one hex-encoded PKCS#7 chain is kept, plus a key pair if its
 * private key loads. The old file is renamed to a ".old" backup first and that backup is deleted
 * only after the save succeeds.
 */
package no.quanevan.bankid.hat.activities;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.jce.SecurityProvider;
import no.quanevan.bankid.hat.jce.interfaces.CryptoUtil;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Change the passphrase on the .bid-file.
 */
public class ChangePassphraseActivity implements Activity {

   /**
    * {@inheritDoc}
    */
   @Override
   public ActivityResult executeActivity(SessionObject sessionObject)
         throws HATException {

      File file = new File(sessionObject.getInputFilename());
      char[] oldPassphrase = sessionObject.getBidFilePassword().toCharArray();
      // The new passphrase must be stored as a char array. A value of any other type throws
      // ClassCastException here, before validation and outside the try block.
      char[] newPassphrase = (char[]) sessionObject.get("NEW_BID_FILE_PASSPHRASE");

      // Validation runs before any file access. A missing or empty passphrase ends the activity
      // with ERRCODE_INVALID_INPUT_VALUE and leaves the file untouched.
      this.validateInput(file, oldPassphrase, newPassphrase);

      try {
         final CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();
         // Any JCEException raised while reading the file with the old passphrase is turned into
         // ERRCODE_CHANGE_PASSPHRASE_FAILED by the catch block further down.
         final BIDFileContent bidFileContent = cryptoUtil.loadContext(new String(oldPassphrase), file.getAbsolutePath(), sessionObject);

         // build data structures to store to new file
         final ArrayList certificateChains = new ArrayList();
         // Both lists are filled auth first, then sign. With both certificates present, chains
         // becomes [auth, sign]. keyPairs only gets entries for keys that actually loaded, so a
         // file without keys gives two chains and zero key pairs.
         final ArrayList keyPairs = new ArrayList();

         // get auth cert info, if any
         if (bidFileContent.getAuthCertificate() != null) {
            final X509Certificate[] certChainArray = bidFileContent.getAuthCertificateChain();
            final X509Certificate rootCert = bidFileContent.getBankIDRootCertificate();
            // Each chain array plus the BankID root certificate is packed into one hex PKCS#7
            // string, using the crypto provider registered at startup.
            final String certChain = PKCS7Util.createHexEncodedPKCS7(certChainArray, rootCert, SecurityProvider.getSecurityProviderName());
            certificateChains.add(certChain);

            try {
               // The private key is read again from the same file with the old passphrase, picked
               // by the matching certificate.
               final PrivateKey privateKey = PKCS12UtilFactory.getInstance().loadPrivateKey(file,
                  oldPassphrase,
                  bidFileContent.getAuthCertificate());
               // A null key adds no key pair, but the chain above is still kept for the new file.
               if (privateKey != null) {
                  LogHelper.debug("Found authentication cert private key");
                  keyPairs.add(new KeyPair(bidFileContent.getAuthCertificate().getPublicKey(), privateKey));
               }
            } catch (Exception e) {
               LogHelper.info("Failed to load private key from file: " + file);
               LogHelper.info("Reason: [" + e.getClass().getName() + "]: " + e.getMessage());
               throw new HATException(HATErrors.ERRCODE_CHANGE_PASSPHRASE_FAILED,
                  "The .bid file has a format we don't recognize; hence we cannot change the password");
            }
         }

         // get sign cert info
         if (bidFileContent.getSignCertificate() != null) {
            final X509Certificate[] certChainArray = bidFileContent.getSignCertificateChain();
            final X509Certificate rootCert = bidFileContent.getBankIDRootCertificate();
            final String certChain = PKCS7Util.createHexEncodedPKCS7(certChainArray, rootCert, SecurityProvider.getSecurityProviderName());
            certificateChains.add(certChain);
            try {
               final PrivateKey privateKey = PKCS12UtilFactory.getInstance().loadPrivateKey(file,
                  oldPassphrase,
                  bidFileContent.getSignCertificate());
               if (privateKey != null) {
                  LogHelper.debug("Found signing cert private key");
                  keyPairs.add(new KeyPair(bidFileContent.getSignCertificate().getPublicKey(), privateKey));
               }
            } catch (Exception e) {
               LogHelper.info("Failed to load private key from file: " + file);
               LogHelper.info("Reason: [" + e.getClass().getName() + "]: " + e.getMessage());
               throw new HATException(HATErrors.ERRCODE_CHANGE_PASSPHRASE_FAILED,
                  "The .bid file has a format we don't recognize; hence we cannot change the password");
            }
         }

         // Rename the old BID-file
         File backupBIDFile = new File(file.getAbsoluteFile() + ".old");
         // The backup path appends ".old", so /dir/a.bid becomes /dir/a.bid.old. If the rename
         // fails, backupBIDFile is set to null and the later cleanup skips it.
         boolean isRenamed = file.renameTo(backupBIDFile);
         LogHelper.info("Created a backup of the old BID-file [" + isRenamed + "]");
         if (isRenamed) {
            LogHelper.debug("The BID file has been backed up as [" + backupBIDFile
               + "]");
         } else {
            backupBIDFile = null;
         }

         // After a successful rename the original path normally no longer exists. This prompt is
         // therefore reached mainly when the rename failed and the old file is still in place.
         if (file.exists()) {

            try {
               // Only Y or N is accepted, and the file path is passed along for the prompt text.
               String answer = InteractorFactory.getInstance().getAcceptedString(
                  ValueKey.CONFIRM_FILE_OVERWRITE, new String[] {"Y", "N"}, file.getAbsolutePath());

               if (!"Y".equalsIgnoreCase(answer)) {
                  LogHelper.info("The user choose NOT to overwrite file. Ending HAT session without storing the BID file.");
                  InteractorFactory.getInstance().println("The BID file was NOT created.");
                  ActivityResult ar = new ActivityResult();
                  // HAT.run switches to the cancel workflow only if this result also reports
                  // finished.
                  ar.setNewWorkFlow(HATWorkFlows.CANCEL_WORKFLOW);

                  return ar;
               }

               LogHelper.info("User choose to overwrite file [" + file + "]");

               // The old file is deleted first so the save below writes a fresh file rather than
               // merging into the existing one.
               boolean isDeleted = file.delete();

               if (!isDeleted) {
                  InteractorFactory.getInstance()
                     .println(" --> File cannot be deleted. The file is probably in use by another program.");
                  // A NOT_FINISHED result makes HAT.run stay on the current operation and run this
                  // activity again, including the rename and the prompt.
                  return new ActivityResult(ActivityResult.NOT_FINISHED);
               }

            } catch (IOException e) {
               throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
                  "User dialog failed with IOException [" + e.getMessage() + "].");
            }

         }
         // create the big data structures
         String[] chains = new String[certificateChains.size()];
         chains = (String[]) certificateChains.toArray(chains);

         // The presence of at least one key pair decides the output format. With keys, a
         // soft-token file holding chains and keys is written. With none, an HSM file with chains
         // only is written.
         if (keyPairs.size() > 0) { // return SoftToken file, still with keys

            KeyPair[] keyPairsArray = new KeyPair[keyPairs.size()];
            keyPairsArray = (KeyPair[]) keyPairs.toArray(keyPairsArray);

            PKCS12UtilFactory.getInstance().saveBIDFileSoft(file,
               newPassphrase,
               chains,
               keyPairsArray);
            LogHelper.info("Saved Soft file [" + file.getAbsolutePath() + "]");

         } else { // no keys -> HSM file does not have keys
            PKCS12UtilFactory.getInstance().saveBIDFileHSM(file,
               newPassphrase,
               chains);
            LogHelper.info("Saved HSM file [" + file.getAbsolutePath() + "]");

         }

         InteractorFactory.getInstance().println("The password was changed successfully for file [" + file + "].");

         // The backup is removed only once the save has returned. If saving throws, control jumps
         // to the catch blocks and the .old file stays on disk.
         if (null != backupBIDFile && backupBIDFile.exists()) {
            boolean isDeleted = backupBIDFile.delete();
            LogHelper.info("Deleted backup of the old BID-file [" + isDeleted + "]");
            if (!isDeleted) {
               InteractorFactory.getInstance().println("Warning: The backup of the old BID-file could not be deleted. \nPlease delete the file manually: ["
                  + backupBIDFile + "]");
            }
         }

      } catch (JCEException e) {
         throw new HATException(HATErrors.ERRCODE_CHANGE_PASSPHRASE_FAILED,
            "Change passphrase failed. Reason: " + e.getCause() + " Message: " + e.getMessage());
      } catch (HATException e) {
         // HATExceptions are rethrown as they are, so their specific codes are not rewrapped by
         // the generic catch below.
         throw e;
      } catch (Exception e) {
         throw new HATException(HATErrors.ERRCODE_CHANGE_PASSPHRASE_FAILED,
            "Change passphrase failed. Reason: [" + e.getClass().getName() + "]: " + e.getMessage());
      }

      return new ActivityResult();
   }

   /**
    * The checks run in order file, old passphrase, new passphrase, so only the first missing value
    * is reported.
    */
   private void validateInput(File file, char[] oldPwd, char[] newPwd) throws HATException {
      if (file == null) {
         throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
            "Required session parameters not set. Missing bid-file name.");
      }

      if ((oldPwd == null) || (oldPwd.length == 0)) {
         throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
            "Required session parameters not set. Missing old passphrase.");
      }

      if ((newPwd == null) || (newPwd.length == 0)) {
         throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
            "Required session parameters not set. Missing new passphrase.");
      }

   }

}
