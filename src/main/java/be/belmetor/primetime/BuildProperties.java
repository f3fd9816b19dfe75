/*
 * Fixed build settings for logging, the app version and a developer-mode flag.
 */
package be.belmetor.primetime;

public class BuildProperties {

	public static final String ANDROLOG_ACTIVE = "false";
	public static final String ANDROLOG_DEFAULT_LEVEL = "WARN";
	public static final String ANDROLOG_PROPERTY_FILE = "androlog.properties";

	public static final String VERSION_NAME = "1.0.3";
	public static final String VERSION_CODE = "13";

	/**
	 * Compares two unequal literals, so this is always false.
	 */
	public static final boolean DEVELOPER_MODE = "true".equals("false");
}
