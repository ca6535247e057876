package no.quanevan.bankid.hat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A fresh SoftHSM2 token in its own directory. SoftHSM reads the conf named by SOFTHSM2_CONF (set
 * by surefire in pom.xml) at C_Initialize, so this rewrites that conf to point at the new
 * directory, then initialises a token in the free slot with softhsm2-util.
 */
public class SoftHsmToken {
	public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

	/** The slot id the token was given, as the program lists it. */
	public final String slot;

	public SoftHsmToken(File tokenDir, String label, String soPin, String userPin) throws Exception {
		String conf = System.getenv("SOFTHSM2_CONF");
		if (conf == null) {
			throw new IllegalStateException("SOFTHSM2_CONF is not set (surefire sets it, see pom.xml)");
		}
		// This overwrites the whole conf, so later C_Initialize calls see only the new token
		// directory.
		Files.write(Paths.get(conf), ("directories.tokendir = " + tokenDir.getAbsolutePath()
				+ "\nobjectstore.backend = file\nlog.level = ERROR\n").getBytes(StandardCharsets.UTF_8));
		// --free takes a free slot. The slot the token ends up in is parsed from the tool's
		// output.
		Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label,
				"--so-pin", soPin, "--pin", userPin).redirectErrorStream(true).start();
		// All output, with stderr merged in, is read before waitFor so a full pipe cannot stall
		// the process. It also serves as the failure message.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
		// A non-zero exit and a missing slot line are both failures.
		if (p.waitFor() != 0 || !m.find()) {
			throw new IllegalStateException("softhsm2-util --init-token failed: " + out);
		}
		slot = m.group(1);
	}
}
