package be.belmetor.primetime;

/**
 * Placeholder class for some AndroidManifest.xml elements that need to be referenced by other
 * classes in this package, e.g. custom permissions.
 */
public final class Manifest {

	public static final class permission {
		/**
		 * Must match the custom permission name declared in the manifest.
		 */
		public static final String WRITE_DATA = "be.belmetor.primetime.permission.WRITE_DATA";
	}
}
