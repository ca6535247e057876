/*
 * Defines the BankRA soft-key request flow: choose the output directory, request file name and
 * password, generate a soft key pair and its PKCS#10, store a preliminary BID file, then write the
 * PKCS#10 file.
 */
package no.quanevan.bankid.hat.workflows;

public class BankRACreateP10SoftWorkFlow extends WorkFlow
{
    public BankRACreateP10SoftWorkFlow()
    {
        states = new int[] {
            OPERATION_ENTER_OUTPUT_DIRECTORY, // EnterOutputDirectoryActivity
            OPERATION_ENTER_PKCS10_FILENAME, // EnterP10FilenameActivity
            OPERATION_ENTER_BIDFILE_PWD, // EnterBIDFilePasswordActivity
            OPERATION_BANKRA_GENERATE_SOFT_KEYPAIR, // GenerateSoftKeyPairActivity
            OPERATION_BANKRA_GENERATE_SOFT_PKCS10, // GenerateSoftPKCS10Activity
            OPERATION_BANKRA_SAVE_PRELIMINARY_BID_FILE, // SavePreliminaryBIDFileActivity
            OPERATION_BANKRA_SAVE_PKCS10 // SavePKCS10Activity
        };
    }
}
