/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.application.ModalityState, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.application;

/** The modality a runnable may run in. */
public final class ModalityState {

	private static final ModalityState ANY = new ModalityState("ANY");
	private static final ModalityState NON_MODAL = new ModalityState("NON_MODAL");

	private final String name;

	private ModalityState(String name) {
		this.name = name;
	}

	/** Any modality. */
	public static ModalityState any() {
		return ANY;
	}

	/** No modal dialog. */
	public static ModalityState nonModal() {
		return NON_MODAL;
	}

	@Override
	public String toString() {
		return name;
	}
}
