/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.messages.MessageBus, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/** Delivers calls on a topic's publisher to all subscribers, on the calling thread. */
public class MessageBus {

	private final Map<Topic<?>, List<Object>> subscribers = new ConcurrentHashMap<>();

	/** Opens a connection for subscribing. */
	public @NotNull MessageBusConnection connect() {
		return new MessageBusConnection(this);
	}

	/** A publisher whose calls reach every current subscriber of the topic. */
	public <L> @NotNull L syncPublisher(@NotNull Topic<L> topic) {
		Class<L> listenerClass = topic.getListenerClass();
		Object proxy = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass },
				(self, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return switch (method.getName()) {
							case "hashCode" -> System.identityHashCode(self);
							case "equals" -> self == args[0];
							default -> "Publisher of " + topic;
						};
					}
					for (Object subscriber : subscribers.getOrDefault(topic, List.of())) {
						try {
							method.invoke(subscriber, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
					return null;
				});
		return listenerClass.cast(proxy);
	}

	/* package */ void subscribe(Topic<?> topic, Object handler) {
		subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
	}

	/* package */ void unsubscribe(Topic<?> topic, Object handler) {
		List<Object> list = subscribers.get(topic);
		if (list != null) {
			list.remove(handler);
		}
	}
}
