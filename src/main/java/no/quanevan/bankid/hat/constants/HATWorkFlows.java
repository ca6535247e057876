package no.quanevan.bankid.hat.constants;

/**
 * Defines HAT specific workflows.
 * All workflows start with 0 and upwards.
 */
public interface HATWorkFlows {
    
    // General workflows:
    /** Denotes the start of the HAT and a reset */
    public static final int INITIAL_WORKFLOW = 0;
    
    /** Denotes that the active workflow is canceled */
    public static final int CANCEL_WORKFLOW = 1;

    // Activation workflows
    public static final int BANKID_ACTIVATION_INITIAL_WORKFLOW = 21;
    /**
     * Each flow uses its own band of values: activation in the 20s, renewal in the 40s, test in
     * the 50s, passphrase change at 58 and BankRA in the 60s and 70s.
     */
    public static final int BANKID_ACTIVATION_SOFT_WORKFLOW = 22;
    /**
     * In the activation and renewal bands, values go in the same order: initial, then soft, HSM,
     * soft pickup and HSM pickup. Renewal is activation plus 20, for example 22 and 42.
     */
    public static final int BANKID_ACTIVATION_HSM_WORKFLOW = 23;
    public static final int BANKID_ACTIVATION_SOFT_PICKUP_WORKFLOW = 24;
    public static final int BANKID_ACTIVATION_HSM_PICKUP_WORKFLOW = 25;
    
    // Renewal workflows:
    public static final int BANKID_RENEWAL_INITIAL_WORKFLOW = 41;
    /**
     * Keep the offset of 20 from the matching activation value.
     */
    public static final int BANKID_RENEWAL_SOFT_WORKFLOW = 42;
    public static final int BANKID_RENEWAL_HSM_WORKFLOW = 43;
    public static final int BANKID_RENEWAL_SOFT_PICKUP_WORKFLOW = 44;
    public static final int BANKID_RENEWAL_HSM_PICKUP_WORKFLOW = 45;
    
    // Test workflow:
    public static final int BANKID_TEST_INITIAL_WORKFLOW = 50;
    public static final int BANKID_TEST_SOFT_WORKFLOW = 51;
    public static final int BANKID_TEST_HSM_WORKFLOW = 52;

    // BankID change passphrase workflow:
    public static final int BANKID_CHANGE_PASSPHRASE_WORKFLOW = 58;
    
    // BankRA workflows:
    public static final int BANKRA_GENERATE_PKCS10_WORKFLOW = 61;
    /**
     * The soft version of a BankRA workflow is its base value plus 1, as in 61 and 62 or 71 and
     * 72.
     */
    public static final int BANKRA_GENERATE_PKCS10_SOFT_WORKFLOW = 62;
    public static final int BANKRA_IMPORT_CERTIFICATE_WORKFLOW = 71;
    public static final int BANKRA_IMPORT_CERTIFICATE_SOFT_WORKFLOW = 72;
}
