package no.quanevan.bankid.hat.version;

/**
 * Exposes a constant with the version of this API, typically the maven artifact version.
 * Also exposes the artifactname of this API, typically the maven artifact artifactid.
 */
public class ArtifactVersion {
	/**
	 * Kept as a compile-time constant, so code compiled against it inlines the value and must be
	 * rebuilt when it changes.
	 */
	public static final String ARTIFACT_VERSION = "1.9.0";
	public static final String ARTIFACT_NAME = "hat";
}
