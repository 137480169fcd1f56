package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.AnnotatedParameter;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;

import org.checkerframework.checker.nullness.qual.Nullable;

/** This Jackson module alters annotation introspection so that the values of
 * parameters and fields can be null as long they are annotated with @Nullable. */
public class NullableAnnotationIntrospectorModule extends SimpleModule {

	/** Version number for serialization. */
	private static final long serialVersionUID = 1L;

	@Override
	public void setupModule(Module.SetupContext context) {
		// Inserting makes this introspector the primary one, so its answers take precedence over
		// the introspectors already registered.
		context.insertAnnotationIntrospector(new NullableAnnotationIntrospector());
	}

	private static class NullableAnnotationIntrospector extends NopAnnotationIntrospector {

		/** Version number for serialization. */
		private static final long serialVersionUID = 1L;

		@Override
		public Boolean hasRequiredMarker(AnnotatedMember member) {
			AnnotatedType annotatedType = getAnnotatedTypeForMember(member);
			// Every field, getter or parameter is reported as required unless its type use carries
			// @Nullable. The result is never null, so this decides the question for every member.
			return !annotatedType.isAnnotationPresent(Nullable.class);
		}

	}

	/** Returns the annotated type of the given field, method return value or parameter. */
	public static AnnotatedType getAnnotatedTypeForMember(AnnotatedMember member) {
		if (member instanceof AnnotatedField) {
			return ((AnnotatedField) member).getAnnotated().getAnnotatedType();
		}

		if (member instanceof AnnotatedMethod) {
			return ((AnnotatedMethod) member).getAnnotated().getAnnotatedReturnType();
		}

		if (member instanceof AnnotatedParameter) {
			AnnotatedParameter parameter = (AnnotatedParameter) member;
			int index = parameter.getIndex();
			// A parameter's owner is a constructor or method, so its annotated element is an
			// Executable.
			Executable executable = (Executable) parameter.getOwner().getAnnotated();
			return executable.getAnnotatedParameterTypes()[index];
		}

		// Only fields, methods and parameters are supported; any other member fails introspection.
		throw new IllegalArgumentException(
				"Unexpected member type " + member.getClass() + " for " + member.getName() + "!");
	}

}
