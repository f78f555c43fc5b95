/*
 * Tests the LicenseCreator command-line tool end to end. keytool generates a key pair into a
 * keystore in a temporary directory. The tool then runs in a separate JVM on the test classpath,
 * with its input fed and its output captured. Each written license is deserialized, and its
 * signature is checked against its embedded certificate. Private fields are read through
 * reflection because License exposes few getters.
 */
package local.tomas.license;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseCreatorTest {
	@TempDir
	Path dir;

	/**
	 * Runs a tool from the current JDK's bin directory, inside the temporary directory; for
	 * "java", the classpath and main class come before the arguments.
	 */
	private String exec(String tool, String input, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(Path.of(System.getProperty("java.home"), "bin", tool).toString());
		if (tool.equals("java"))
			command.addAll(List.of("-cp", System.getProperty("java.class.path"), LicenseCreator.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Input is written and the stream closed, so a tool reading the console sees the end of
		// input instead of blocking.
		try (OutputStream in = process.getOutputStream()) {
			in.write(input.getBytes());
		}
		String output = new String(process.getInputStream().readAllBytes());
		// Error output is merged in, and "exit N" is appended, so callers can check the text and
		// the exit code with one string.
		return output + "exit " + process.waitFor();
	}

	private void keytool(String... args) throws Exception {
		// Every key uses the same subject name and store password "secret", which the console test
		// then types.
		List<String> all = new ArrayList<String>(List.of("-genkeypair", "-dname", "CN=Test", "-storepass", "secret"));
		all.addAll(List.of(args));
		assertTrue(exec("keytool", "", all.toArray(new String[0])).endsWith("exit 0"));
	}

	private License read(String name) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dir.resolve(name).toFile()))) {
			return (License)in.readObject();
		}
	}

	private static Object field(License license, String name) throws Exception {
		Field field = License.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(license);
	}

	private static boolean verifies(License license) throws Exception {
		X509Certificate cert = (X509Certificate)field(license, "certificate");
		// The verifier takes the algorithm named in the certificate itself and recomputes the
		// signable bytes from the current fields, so any change after signing makes verification
		// fail.
		Signature signature = Signature.getInstance(cert.getSigAlgName());
		signature.initVerify(cert.getPublicKey());
		signature.update(license.getSignable());
		return signature.verify((byte[])field(license, "signature"));
	}

	@Test
	void createsSignedLicenseWithRsaKeyInJksStore() throws Exception {
		keytool("-keystore", "ks", "-storetype", "JKS", "-alias", "a", "-keypass", "keypass", "-keyalg", "RSA");
		String output = exec("java", "", "-keystore", "ks", "-alias", "a", "-storepass", "secret", "-keypass", "keypass",
				"-file", "out", "-days", "30", "-licensee", "ACME Ltd", "-serial", "S-1", "product=Security", "seats=5", "note=a=b");
		assertTrue(output.contains("License created on out"), output);
		License license = read("out");
		assertTrue(verifies(license));
		long validMillis = ((Date)field(license, "validUntil")).getTime() - license.getValidFrom().getTime();
		// 30 days is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, measured from validFrom.
		assertEquals(30L * 24 * 60 * 60 * 1000, validMillis);
		assertEquals("a=b", ((Map<?, ?>)field(license, "attributes")).get("note"));
		// Changing one attribute after signing must break verification, which proves the
		// attributes are covered.
		license.setAttribute("seats", "6");
		assertFalse(verifies(license));
	}

	@Test
	void missingLicenseePrintsUsageAndExits() throws Exception {
		// With no -licensee, the tool must print usage, exit with 1 and write no file.
		String output = exec("java", "", "-file", "out");
		assertTrue(output.startsWith("Usage: LicenseCreator") && output.endsWith("exit 1"), output);
		assertFalse(Files.exists(dir.resolve("out")));
	}

	@Test
	void readsPasswordFromConsoleForEcKeyInDefaultStore() throws Exception {
		keytool("-keystore", "ks", "-alias", "e", "-keyalg", "EC");
		// No -storepass is given, so the tool prompts, and it must accept a CRLF line ending; no
		// -keypass is given to keytool or to the tool.
		String output = exec("java", "secret\r\n", "-keystore", "ks", "-alias", "e", "-file", "out", "-licensee", "ACME Ltd");
		assertTrue(output.startsWith("Keystore password: License created on out"), output);
		assertTrue(verifies(read("out")));
		// A wrong password must surface as LicenseException and leave no output file.
		output = exec("java", "wrong\n", "-keystore", "ks", "-alias", "e", "-file", "bad", "-licensee", "ACME Ltd");
		assertTrue(output.contains("LicenseException"), output);
		assertFalse(Files.exists(dir.resolve("bad")));
	}
}
