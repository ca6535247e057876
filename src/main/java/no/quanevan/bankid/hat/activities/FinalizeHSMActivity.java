/*
 * Ends the PKCS#11 session if one is open; a slot id of -1 means there is none. It logs out of the
 * slot first, then finalizes Cryptoki, and resets the id to -1 so that a repeat call does nothing.
 */
package no.quanevan.bankid.hat.activities;

import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class FinalizeHSMActivity implements Activity {

    @Override
    public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

        if (sessionObject.getSlotId() != -1) {
            PKCS11NativeService.logout(sessionObject.getSlotId());
            PKCS11NativeService.finalizeCryptoki();
            sessionObject.setSlotId(-1);
            LogHelper.info("Cryptoki session successfully terminated.");

        }

        return new ActivityResult();
    }

}
