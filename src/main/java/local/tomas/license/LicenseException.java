/*
 * Checked exception that wraps the cause of a failed license operation.
 */
package local.tomas.license;

public class LicenseException extends Exception {
	public LicenseException(Throwable cause) {
		super(cause);
	}
}
