/*
 * Deletes the file stored in the session under BANKID_DOT_NEW_FILE, which LoadDotNewFileActivity
 * puts there after loading keypairs from it. A missing session entry, a missing file or a failed
 * delete is only logged, and each of these paths returns a new ActivityResult, so the flow goes on
 * in every case.
 */
package no.quanevan.bankid.hat.activities.bankid;

import java.io.File;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Convenience activity that deletes the .new file stored in the session, if it
 * exists
 * 
 */

public class DeleteDotNewFileActivity implements Activity {

  @Override
  public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
    // The cast expects the session value under this key to be a File.
    File dotNewFile = (File) sessionObject.get("BANKID_DOT_NEW_FILE");
    if (null == dotNewFile) {
      LogHelper.info("Unable to delete .new file. File has not been created/loaded!");
      return new ActivityResult();
    }
    // Checking existence first gives a separate log message from the case where the delete itself
    // fails.
    if (!dotNewFile.exists()) {
      LogHelper.info("Unable to delete .new file. File does not exist!");
      return new ActivityResult();
    }
    LogHelper.info("Deleting .new file [" + dotNewFile.getAbsolutePath() + "]");
    // File.delete reports failure by returning false rather than throwing, so a failed delete is
    // logged below and does not stop the activation.
    boolean success = dotNewFile.delete();
    if (success) {
      LogHelper.info("The file was successfully deleted");
    } else {
      LogHelper.info("Failed to delete the file [" + dotNewFile.getAbsolutePath() + "]");
    }
    return new ActivityResult();
  }

}
