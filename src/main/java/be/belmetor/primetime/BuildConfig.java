package be.belmetor.primetime;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
