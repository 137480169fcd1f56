package com.melnevo.ide.eclipse.util.contexts;

import java.lang.annotation.Annotation;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;

/** Creates and calls e4 handlers by injection. */
public final class InjectionUtils {

	private InjectionUtils() {
	}

	/**
	 * Creates an instance of the handler class in a child of the context whose active selection is the given object,
	 * then invokes its method annotated with the given annotation (e.g. {@code @Execute}) in that context; the child
	 * context is disposed afterwards.
	 *
	 * @return the method's result, or {@code defaultValue} if the handler has no such method
	 */
	public static @Nullable Object makeAndInvokeWithSelection(Class<?> handlerClass,
			Class<? extends Annotation> qualifier, IEclipseContext context, Object selection,
			@Nullable Object defaultValue) {
		IEclipseContext child = context.createChild("Melnevo handler " + handlerClass.getSimpleName());
		try {
			child.set(IServiceConstants.ACTIVE_SELECTION, selection);
			Object handler = ContextInjectionFactory.make(handlerClass, child);
			return ContextInjectionFactory.invoke(handler, qualifier, child, defaultValue);
		} finally {
			child.dispose();
		}
	}
}
