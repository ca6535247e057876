/*
 * Defines the full soft-key activation: soft key pairs are generated and written to a .new file
 * before the PKCS#10 request is built and sent, then the BID file is saved, acknowledged, and the
 * .new file removed.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDActivationSoftWorkFlow extends WorkFlow
{
    public BankIDActivationSoftWorkFlow()
    {
        // The .new file is written before SendPKCS10 and deleted only after the acknowledgement,
        // so it spans all the network steps.
        states = new int[] {
            OPERATION_ENTER_STORAGE_DIR, // EnterBIDFileStorageDirectoryActivity
            OPERATION_ENTER_BIDFILE_PWD, // EnterBIDFilePasswordActivity
            OPERATION_START_GENERATEKEYPAIR_SOFT_USECASE, // GenerateSoftKeyPairsActivity
            OPERATION_BANKID_SAVE_DOT_NEW_FILE, // SaveDotNewFileActivity
            OPERATION_START_PKCS10GENERATION_USECASE, // GeneratePKCS10Activity
            OPERATION_START_SENDPKCS10_USECASE, // SendPKCS10Activity
            OPERATION_START_CREATEPKCS12_USECASE, // SaveBIDFileActivity
            OPERATION_START_SENDACK_USECASE, // SendAcknowledgeActivity
            OPERATION_BANKID_DELETE_DOT_NEW_FILE // DeleteDotNewFileActivity
        };
    }
}
