/*
 * Keeps one Bus for the whole process; every caller of getInstance posts to and registers on that
 * same instance.
 */
package be.belmetor.primetime.otto;

import com.squareup.otto.Bus;

/**
 * Holds the app's single event bus.
 */
public final class BusProvider {

	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}
}
