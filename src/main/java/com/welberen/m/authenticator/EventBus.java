/*
 * A single shared instance holds listeners that are told, with no payload, to refresh. Registering
 * the same listener twice adds it once, and post walks a copy, so a listener may unregister during
 * onRefresh.
 */
package com.welberen.m.authenticator;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners that the accounts have changed.
 */
public class EventBus {

	public interface BusListener {
		void onRefresh();
	}

	private static final EventBus instance = new EventBus();

	private final List<BusListener> listeners = new ArrayList<>();

	public static EventBus getInstance() {
		return instance;
	}

	public void register(BusListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregister(BusListener listener) {
		listeners.remove(listener);
	}

	public void post() {
		for (BusListener listener : new ArrayList<>(listeners)) {
			listener.onRefresh();
		}
	}
}
