/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.messages.MessageBusConnection, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** A connection to a message bus holding subscriptions; disconnecting drops them. */
public class MessageBusConnection {

	private final MessageBus bus;
	private final List<Map.Entry<Topic<?>, Object>> subscriptions = new ArrayList<>();

	/* package */ MessageBusConnection(MessageBus bus) {
		this.bus = bus;
	}

	/** Subscribes a handler to a topic. */
	public <L> void subscribe(@NotNull Topic<L> topic, @NotNull L handler) {
		bus.subscribe(topic, handler);
		subscriptions.add(Map.entry(topic, handler));
	}

	/** Drops all subscriptions of this connection. */
	public void disconnect() {
		subscriptions.forEach(entry -> bus.unsubscribe(entry.getKey(), entry.getValue()));
		subscriptions.clear();
	}
}
