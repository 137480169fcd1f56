package com.melnevo.ide.intellij;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.util.function.ICheckedSupplier;

import java.awt.event.InputEvent;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Objects;

import kotlinx.coroutines.flow.StateFlow;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.plugins.github.api.data.pullrequest.GHPullRequestShort;
import org.jetbrains.plugins.github.pullrequest.data.GHPRIdentifier;
import org.jetbrains.plugins.github.util.GHGitRepositoryMapping;
import org.jetbrains.plugins.gitlab.mergerequest.data.GitLabMergeRequestDetails;
import org.jetbrains.plugins.gitlab.util.GitLabProjectMapping;

/**
 * Contains compatibility wrappers that allow compilations against various IntelliJ Platform versions by
 * implementing fallbacks to code that does not exist in all versions used for compilation.
 * <p>
 * The compatibility fallbacks are implemented using reflection via {@link MethodHandle}s. Those are entirely
 * static and will be set up once per class loader. This way, we only need to pay a one-time cost for reflection
 * usage.
 */
@SuppressWarnings("unused")
public class CompatibilityMethods {

	private static final String SINGLE_HOSTED_GIT_REPOSITORY_CONNECTION_MANAGER = "git4idea.remote.hosting.SingleHostedGitRepositoryConnectionManager";
	private static final String HOSTED_GIT_REPOSITORY_CONNECTION = "git4idea.remote.hosting.HostedGitRepositoryConnection";
	private static final String HOSTED_GIT_REPOSITORY_MAPPING = "git4idea.remote.hosting.HostedGitRepositoryMapping";

	private CompatibilityMethods() {
	}

	/**
	 * Each nested class keeps its own static handles, so they are resolved when that nested class
	 * is first used. If none of the candidates resolve, the first call fails with
	 * ExceptionInInitializerError (cause IllegalStateException), and later calls fail with
	 * NoClassDefFoundError. The other nested classes are not affected.
	 */
	public static class OnDefaultActionGroup {

		public static AnAction[] getChildren(DefaultActionGroup actionGroup, ActionManager actionManager) {
			// invokeExact needs the cast and argument types to match the handle's type exactly.
			// That type is (DefaultActionGroup, ActionManager)AnAction[], fixed by the asType
			// below. With no cast, it throws WrongMethodTypeException.
			return notExpectingCheckedExceptions(() -> (AnAction[]) GET_CHILDREN.invokeExact(actionGroup, actionManager));
		}

		/**
		 * Handle for {@link DefaultActionGroup#getChildren(ActionManager)} or {@link DefaultActionGroup#getChildren(AnActionEvent, ActionManager)} bound to a <code>null</code> event,
		 * depending on version.
		 */
		private static final MethodHandle GET_CHILDREN = pickFirst(
			"DefaultActionGroup.getChildren",
			() -> virtualMethodHandle(DefaultActionGroup.class, AnAction[].class, "getChildren", ActionManager.class),
			() -> MethodHandles.insertArguments(
				virtualMethodHandle(DefaultActionGroup.class, AnAction[].class, "getChildren", AnActionEvent.class, ActionManager.class),
				1,
				(AnActionEvent) null
			)
		).asType(MethodType.methodType(AnAction[].class, DefaultActionGroup.class, ActionManager.class));
	}

	public static class OnAnActionEvent {

		private static final String ACTION_UI_KIND_CLASS = "com.intellij.openapi.actionSystem.ActionUiKind";

		public static AnActionEvent createFromDataContext(DataContext dataContext, @Nullable Presentation presentation, String place) {
			// Both candidates are shaped to (DataContext, Presentation, String). The fallback uses
			// permutation 2, 1, 0, so the target's String comes from argument 2 and its
			// DataContext from argument 0.
			return notExpectingCheckedExceptions(() -> (AnActionEvent) CREATE_FROM_DATA_CONTEXT.invokeExact(dataContext, presentation, place));
		}

		/**
		 * Handle for <code>AnActionEvent.createEvent(DataContext, Presentation, String, ActionUiKind, InputEvent)</code>
		 * bound to <code>ActionUiKind.NONE</code> and a <code>null</code> event, or
		 * {@link AnActionEvent#createFromDataContext(String, Presentation, DataContext)} depending on version.
		 * Always provided with <code>(DataContext, Presentation, String)</code>.
		 */
		private static final MethodHandle CREATE_FROM_DATA_CONTEXT = pickFirst(
			"AnActionEvent.createFromDataContext",
			() -> {
				// On versions without this class, ClassNotFoundException is thrown here. It is a
				// ReflectiveOperationException, so pickFirst moves on to the fallback.
				Class<?> ActionUiKind = Class.forName(ACTION_UI_KIND_CLASS);
				// createEvent(DataContext, Presentation, String, ActionUiKind, InputEvent)
				MethodHandle createFromDataContext = staticMethodHandle(
					AnActionEvent.class, AnActionEvent.class,
					"createEvent", DataContext.class, Presentation.class, String.class, ActionUiKind, InputEvent.class
				);
				// ActionUiKind.NONE
				MethodHandle actionUiKindNone = staticGetterHandle(ActionUiKind, ActionUiKind, "NONE");
				// Collecting NONE into index 3 removes the ActionUiKind parameter, which shifts
				// InputEvent down to index 3. Binding null there leaves (DataContext,
				// Presentation, String). Doing these two steps in the other order would put null
				// in the wrong slot.
				return MethodHandles.insertArguments(
					// AnActionEvent createEvent(DataContext, Presentation, String, InputEvent)
					MethodHandles.collectArguments(createFromDataContext, 3, actionUiKindNone),
					3, (InputEvent) null
				);
			},
			() -> MethodHandles.permuteArguments(
				// createFromDataContext(String, Presentation, DataContext)
				staticMethodHandle(
					AnActionEvent.class, AnActionEvent.class,
					"createFromDataContext", String.class, Presentation.class, DataContext.class
				),
				MethodType.methodType(AnActionEvent.class, DataContext.class, Presentation.class, String.class),
				2, 1, 0
			)
		).asType(MethodType.methodType(AnActionEvent.class, DataContext.class, Presentation.class, String.class));

		public static AnActionEvent createFromAnAction(AnAction action, DataContext dataContext, String place, @Nullable InputEvent inputEvent) {
			// Both candidates are shaped to (AnAction, DataContext, String, InputEvent). The
			// fallback uses permutation 0, 3, 2, 1, so the target's InputEvent comes from argument
			// 3 and its DataContext from argument 1.
			return notExpectingCheckedExceptions(() -> (AnActionEvent) CREATE_FROM_AN_ACTION.invokeExact(action, dataContext, place, inputEvent));
		}

		/**
		 * Handle for {@link AnActionEvent#createFromAnAction(AnAction, InputEvent, String, DataContext)}
		 * or <code>AnActionEvent.createEvent(AnAction, DataContext, Presentation, String, ActionUiKind, InputEvent)</code>
		 * bound to a <code>null</code> presentation and <code>ActionUiKind.NONE</code>, depending on version.
		 * Always provided with <code>(AnAction, DataContext, String, InputEvent)</code>.
		 */
		private static final MethodHandle CREATE_FROM_AN_ACTION = pickFirst(
			"AnActionEvent.createFromAnAction",
			() -> {
				Class<?> ActionUiKind = Class.forName(ACTION_UI_KIND_CLASS);
				// createEvent(AnAction, DataContext, Presentation, String, ActionUiKind, InputEvent)
				MethodHandle createFromAnAction = staticMethodHandle(
					AnActionEvent.class, AnActionEvent.class,
					"createEvent", AnAction.class, DataContext.class, Presentation.class, String.class, ActionUiKind, InputEvent.class
				);
				// ActionUiKind.NONE
				MethodHandle actionUiKindNone = staticGetterHandle(ActionUiKind, ActionUiKind, "NONE");
				// Binding the null Presentation at index 2 first shifts ActionUiKind from index 4
				// to index 3. That is why NONE is collected at index 3 and not at 4.
				return MethodHandles.collectArguments(
					// AnActionEvent createEvent(AnAction, DataContext, String, ActionUiKind, InputEvent)
					MethodHandles.insertArguments(createFromAnAction, 2, (Presentation) null),
					// .. by binding ActionUiKind.NONE to index 3
					3, actionUiKindNone
				);
			},
			() -> MethodHandles.permuteArguments(
				// createFromAnAction(AnAction, InputEvent, String, DataContext)
				staticMethodHandle(
					AnActionEvent.class,
					AnActionEvent.class, "createFromAnAction", AnAction.class, InputEvent.class, String.class, DataContext.class
				),
				MethodType.methodType(AnActionEvent.class, AnAction.class, DataContext.class, String.class, InputEvent.class),
				0, 3, 2, 1
			)
		).asType(MethodType.methodType(AnActionEvent.class, AnAction.class, DataContext.class, String.class, InputEvent.class));

		public static AnActionEvent newAnActionEvent(DataContext dataContext, Presentation presentation,
													 String place, @Nullable InputEvent inputEvent,
													 int modifiers, ActionManager actionManager) {
			// modifiers must stay a primitive int. A boxed Integer would break the exact match.
			// The fallback uses permutation 3, 0, 2, 1, 5, 4, which swaps int and ActionManager
			// back into the constructor's order.
			return notExpectingCheckedExceptions(() -> (AnActionEvent) NEW_AN_ACTION_EVENT
				.invokeExact(dataContext, presentation, place, inputEvent, modifiers, actionManager)
			);
		}

		/**
		 * Handle for
		 * {@link AnActionEvent#AnActionEvent(InputEvent, DataContext, String, Presentation, ActionManager, int)}
		 * or
		 * <code>AnActionEvent(DataContext, Presentation, String, ActionUiKind, InputEvent, int, ActionManager)</code>
		 * depending on version.
		 * Always provided with <code>(DataContext, Presentation, String, InputEvent, int, ActionManager)</code>.
		 */
		private static final MethodHandle NEW_AN_ACTION_EVENT = pickFirst(
			"new AnActionEvent",
			() -> {
				// Collecting NONE at index 3 turns the seven-parameter constructor into
				// (DataContext, Presentation, String, InputEvent, int, ActionManager).
				Class<?> ActionUiKind = Class.forName(ACTION_UI_KIND_CLASS);

				// AnActionEvent(DataContext, Presentation, String, ActionUiKind, InputEvent, int, ActionManager)
				MethodHandle newAnActionEvent = constructorMethodHandle(
					AnActionEvent.class,
					DataContext.class, Presentation.class, String.class, ActionUiKind,
					InputEvent.class, int.class, ActionManager.class
				);
				// ActionUiKind.NONE
				MethodHandle actionUiKindNone = staticGetterHandle(ActionUiKind, ActionUiKind, "NONE");
				// AnActionEvent(DataContext, Presentation, String, InputEvent, int, ActionManager)
				return MethodHandles.collectArguments(
					newAnActionEvent,
					// bind actionUiKindNone to index 3
					3, actionUiKindNone
				);
			},
			() -> MethodHandles.permuteArguments(
				// AnActionEvent(InputEvent, DataContext, String, Presentation, ActionManager, int)
				constructorMethodHandle(
					AnActionEvent.class,
					InputEvent.class, DataContext.class, String.class,
					Presentation.class, ActionManager.class, int.class
				),
				MethodType.methodType(
					AnActionEvent.class,
					DataContext.class, Presentation.class, String.class,
					InputEvent.class, int.class, ActionManager.class
				),
				3, 0, 2, 1, 5, 4
			)
		).asType(
			MethodType.methodType(
				AnActionEvent.class,
				DataContext.class, Presentation.class, String.class,
				InputEvent.class, int.class, ActionManager.class
			)
		);

	}

	public static class InGitHubPlugin {

		/**
		 * The class holding the data context keys to get hold of the pull request details when the action is triggered.
		 */
		private static final String GH_PR_ACTION_KEYS = "org.jetbrains.plugins.github.pullrequest.action.GHPRActionKeys";
		private static final String GH_REPOSITORY_CONNECTION_MANAGER = "org.jetbrains.plugins.github.pullrequest.GHRepositoryConnectionManager";

		public static @Nullable
		GHPRIdentifier getPullRequestIdentifierFromDataContext(DataContext dataContext) {
			// Both candidates call getData, which returns Object. The asType cast turns that into
			// GHPRIdentifier, and a null result passes through it. In the fallback, getPrId is
			// only invoked when a pull request is selected; otherwise the result is null.
			return notExpectingCheckedExceptions(() -> (GHPRIdentifier) GET_PULL_REQUEST_IDENTIFIER_FROM_DATA_CONTEXT.invokeExact(dataContext));
		}

		/**
		 * Handle for retrieving the {@link GHPRIdentifier} of the current PR, depending on the version.
		 */
		private static final MethodHandle GET_PULL_REQUEST_IDENTIFIER_FROM_DATA_CONTEXT = pickFirst(
			"GitHubPlugin.getPullRequestIdentifierFromDataContext",
			() -> MethodHandles.collectArguments(
				// DataContext.getData(DataKey)
				virtualMethodHandle(DataContext.class, Object.class, "getData", DataKey.class),
				// DataKey GHPRActionKeys.getPULL_REQUEST_ID()
				1,
				staticMethodHandle(classFor(GH_PR_ACTION_KEYS), DataKey.class, "getPULL_REQUEST_ID")
			),
			// DataContext.getData(DataKey).getPrId()
			() -> MethodHandles.filterReturnValue(
				MethodHandles.collectArguments(
					// DataContext.getData(DataKey)
					virtualMethodHandle(DataContext.class, Object.class, "getData", DataKey.class),
					// DataKey GHPRActionKeys.getSELECTED_PULL_REQUEST()
					1,
					staticMethodHandle(classFor(GH_PR_ACTION_KEYS), DataKey.class, "getSELECTED_PULL_REQUEST")
				),
				// GHPRIdentifier GHPullRequestShort.getPrId()
				nullSafe(virtualMethodHandle(GHPullRequestShort.class, GHPRIdentifier.class, "getPrId"))
			)
		).asType(MethodType.methodType(GHPRIdentifier.class, DataContext.class));

		public static @Nullable
		GHGitRepositoryMapping getRepositoryMappingFromProject(Project project) {
			// Returns null if the service, the connection state value or the repository is null.
			return notExpectingCheckedExceptions(() -> (GHGitRepositoryMapping) GET_REPOSITORY_MAPPING_FROM_PROJECT.invokeExact(project));
		}

		/**
		 * Handle for retrieving the {@link GHGitRepositoryMapping} of the active connection of a project.
		 */
		private static final MethodHandle GET_REPOSITORY_MAPPING_FROM_PROJECT = pickFirst(
			"GitHubPlugin.getRepositoryMappingFromProject",
			() -> activeConnectionMappingHandle(classFor(GH_REPOSITORY_CONNECTION_MANAGER))
		).asType(MethodType.methodType(GHGitRepositoryMapping.class, Project.class));
	}

	public static class InGitLabPlugin {

		public static @Nullable
		GitLabMergeRequestDetails getMergeRequestDetailsFromDataContext(DataContext dataContext) {
			// There is only one candidate. If the key is missing from the context, getData's null
			// passes through the cast to GitLabMergeRequestDetails.
			return notExpectingCheckedExceptions(() -> (GitLabMergeRequestDetails) GET_MERGE_REQUEST_DETAILS_FROM_DATA_CONTEXT.invokeExact(dataContext));
		}

		/**
		 * The class holding the data context keys to get hold of the merge request details when the action is triggered.
		 */
		private static final String GITLAB_MERGE_REQUESTS_ACTION_KEYS = "org.jetbrains.plugins.gitlab.mergerequest.action.GitLabMergeRequestsActionKeys";
		private static final String GITLAB_PROJECT_CONNECTION_MANAGER = "org.jetbrains.plugins.gitlab.api.GitLabProjectConnectionManager";

		/**
		 * Handle for retrieving the {@link GitLabMergeRequestDetails} of the current PR, depending on the version.
		 */
		private static final MethodHandle GET_MERGE_REQUEST_DETAILS_FROM_DATA_CONTEXT = pickFirst(
			"GitLabPlugin.getMergeRequestDetailsFromDataContext",
			() -> MethodHandles.collectArguments(
				// DataContext.getData(DataKey)
				virtualMethodHandle(DataContext.class, Object.class, "getData", DataKey.class),
				// DataKey GitLabMergeRequestsActionKeys.getSELECTED()
				1,
				staticMethodHandle(classFor(GITLAB_MERGE_REQUESTS_ACTION_KEYS), DataKey.class, "getSELECTED")
			)
		).asType(MethodType.methodType(GitLabMergeRequestDetails.class, DataContext.class));

		public static @Nullable
		GitLabProjectMapping getProjectMappingFromProject(Project project) {
			return notExpectingCheckedExceptions(() -> (GitLabProjectMapping) GET_PROJECT_MAPPING_FROM_PROJECT.invokeExact(project));
		}

		/**
		 * Handle for retrieving the {@link GitLabProjectMapping} of the active connection of a project.
		 */
		private static final MethodHandle GET_PROJECT_MAPPING_FROM_PROJECT = pickFirst(
			"GitLabPlugin.getProjectMappingFromProject",
			() -> activeConnectionMappingHandle(classFor(GITLAB_PROJECT_CONNECTION_MANAGER))
		).asType(MethodType.methodType(GitLabProjectMapping.class, Project.class));
	}

	/**
	 * Invokes the given supplier, rethrowing unchecked exceptions and errors as they are and wrapping any checked
	 * exception in an {@link IllegalStateException}.
	 *
	 * @return The value supplied by the invoker.
	 */
	public static <R> R notExpectingCheckedExceptions(ICheckedSupplier<R, Throwable> invokeExact) throws RuntimeException, Error {
		try {
			// invokeExact declares Throwable, so the supplier must allow it even though the
			// handles here throw no checked exceptions.
			return invokeExact.get();
		} catch (RuntimeException | Error t) {
			// This catch must stay ahead of the Throwable catch so that unchecked exceptions and
			// errors are rethrown unchanged.
			throw t;
		} catch (Throwable t) {
			throw new IllegalStateException("Unexpected (checked) exception", t);
		}
	}

	/**
	 * Tries a list of {@link MethodHandle} suppliers, returning the first method handle that succeeds.
	 * Tries are done in order they are given.
	 *
	 * @param providedMethod A human-readable description of the method this compatibility handle provides, such as "Foo.bar() or Foo.baz()".
	 * @param tries          A list of method handle suppliers, which must fail upon calling {@link ICheckedSupplier#get()} if the
	 *                       {@link MethodHandle} is not resolvable in the version at hand.
	 * @return The first {@link MethodHandle} that resolves.
	 */
	@SafeVarargs
	public static MethodHandle pickFirst(String providedMethod, ICheckedSupplier<MethodHandle, ReflectiveOperationException>... tries) {
		// The exception is created up front so that every failed candidate can be attached to it
		// as suppressed. With no candidates at all, it is thrown right away.
		IllegalStateException exception = new IllegalStateException("No compatibility method for " + providedMethod + " resolves");
		for (ICheckedSupplier<MethodHandle, ReflectiveOperationException> methodHandleCandidate : tries) {
			try {
				// The first candidate that resolves wins, and later ones are never evaluated, so
				// list order sets the preference. Only ReflectiveOperationException moves on to
				// the next candidate. Anything else, such as IllegalArgumentException from a bad
				// insert or collect index, stops the search.
				return methodHandleCandidate.get();
			} catch (ReflectiveOperationException e) {
				exception.addSuppressed(e);
			}
		}
		throw exception;
	}

	/**
	 * Allows easier cross-version-compiler-compatible-reflective retrieval of method handles compared to
	 * {@link MethodHandles.Lookup#findVirtual(Class, String, MethodType)} and friends.
	 *
	 * @param declaringType The {@link Class} where to find the method.
	 * @param returnType    The {@link Class} of the return value.
	 * @param methodName    The name of the method.
	 * @param parameterType One or more {@link Class}es of the parameters provided to the method.
	 * @return The corresponding {@link MethodHandle}
	 * @throws NoSuchMethodException     If the method does not exist.
	 * @throws IllegalAccessException    This occurs if the method does exist, but is not reflectively accessible.
	 */
	public static MethodHandle virtualMethodHandle(Class<?> declaringType, Class<?> returnType, String methodName, Class<?>... parameterType) throws NoSuchMethodException, IllegalAccessException {
		// publicLookup only finds public members of public classes. The return and parameter types
		// must match the declaration exactly; a different declared return type gives
		// NoSuchMethodException.
		return MethodHandles.publicLookup().findVirtual(declaringType, methodName, MethodType.methodType(returnType, parameterType));
	}

	/**
	 * Allows easier cross-version-compiler-compatible-reflective retrieval of method handles compared to
	 * {@link MethodHandles.Lookup#findStatic(Class, String, MethodType)} and friends.
	 *
	 * @param declaringType The {@link Class} where to find the method.
	 * @param returnType    The {@link Class} of the return value.
	 * @param methodName    The name of the method.
	 * @param parameterType One or more {@link Class}es of the parameters provided to the method.
	 * @return The corresponding {@link MethodHandle}
	 * @throws NoSuchMethodException     If the method does not exist.
	 * @throws IllegalAccessException    This occurs if the method does exist, but is not reflectively accessible.
	 */
	public static MethodHandle staticMethodHandle(Class<?> declaringType, Class<?> returnType, String methodName, Class<?>... parameterType) throws NoSuchMethodException, IllegalAccessException {
		return MethodHandles.publicLookup().findStatic(declaringType, methodName, MethodType.methodType(returnType, parameterType));
	}

	/**
	 * Allows easier cross-version-compiler-compatible-reflective retrieval of method handles compared to
	 * {@link MethodHandles.Lookup#findStaticGetter(Class, String, Class)} and friends.
	 *
	 * @param declaringType The {@link Class} where to find the method.
	 * @param fieldType     The {@link Class} of the field.
	 * @param fieldName     The name of the field.
	 * @return A method handle to obtain the contents of the field.
	 * @throws NoSuchFieldException      If the field does not exist.
	 * @throws IllegalAccessException    This occurs if the field does exist, but is not reflectively accessible.
	 */
	public static MethodHandle staticGetterHandle(Class<?> declaringType, Class<?> fieldType, String fieldName) throws NoSuchFieldException, IllegalAccessException {
		// fieldType must be the field's declared type, not a subtype or supertype.
		return MethodHandles.publicLookup().findStaticGetter(declaringType, fieldName, fieldType);
	}

	/**
	 * Allows easier cross-version-compiler-compatible-reflective retrieval of method handles compared to
	 * {@link MethodHandles.Lookup#findConstructor(Class, MethodType)} and friends.
	 *
	 * @param declaringType The {@link Class} to call the constructor of.
	 * @param parameterType One or more {@link Class}es of the parameters provided to the method.
	 * @return The corresponding {@link MethodHandle}
	 * @throws NoSuchMethodException     If the method does not exist.
	 * @throws IllegalAccessException    This occurs if the method does exist, but is not reflectively accessible.
	 */
	public static MethodHandle constructorMethodHandle(Class<?> declaringType, Class<?>... parameterType) throws NoSuchMethodException, IllegalAccessException {
		// findConstructor expects a void return in the MethodType, yet the resulting handle
		// returns the new instance.
		return MethodHandles.publicLookup().findConstructor(declaringType, MethodType.methodType(void.class, parameterType));
	}

	private static Class<?> classFor(String className) throws ClassNotFoundException {
		// This initializes the class and resolves it through this class's loader. If the class is
		// not visible from that loader, ClassNotFoundException makes the candidate fail.
		return Class.forName(className, true, CompatibilityMethods.class.getClassLoader());
	}

	/**
	 * Wraps the given single-argument handle so that a <code>null</code> argument yields <code>null</code>
	 * instead of invoking the handle. The resulting handle works on erased types.
	 */
	private static MethodHandle nullSafe(MethodHandle handle) throws NoSuchMethodException, IllegalAccessException {
		// Erasing to (Object)Object lets this handle take getData's or getService's Object result
		// as input. filterReturnValue needs the filter's parameter type to equal the target's
		// return type. A non-matching receiver causes ClassCastException when the handle is
		// called.
		final MethodHandle handleReturningObject = handle.asType(handle.type().erase());
		final MethodHandle isNull = staticMethodHandle(
			Objects.class,
			boolean.class, "isNull",
			Object.class
		);
		// guardWithTest needs the test's parameters to be a prefix of the target's, so it tests
		// only the first argument. For a virtual handle that is the receiver. MethodHandles.empty
		// returns null for the Object result.
		return MethodHandles.guardWithTest(
			isNull,
			MethodHandles.empty(handleReturningObject.type()),
			handleReturningObject
		);
	}

	/**
	 * Every step after getService is null-guarded, so a missing service or an empty state gives
	 * null and not a NullPointerException. The service must be a
	 * SingleHostedGitRepositoryConnectionManager at runtime.
	 */
	private static MethodHandle activeConnectionMappingHandle(Class<?> connectionManager) throws ReflectiveOperationException {
		// Binding the manager class at index 1 leaves a (Project)Object handle.
		MethodHandle getInstance = MethodHandles.insertArguments(
			virtualMethodHandle(Project.class, Object.class, "getService", Class.class),
			1, connectionManager
		);
		// If git4idea's hosting classes cannot be loaded, this is the only candidate, so pickFirst
		// throws.
		MethodHandle getConnectionState = virtualMethodHandle(classFor(SINGLE_HOSTED_GIT_REPOSITORY_CONNECTION_MANAGER), StateFlow.class, "getConnectionState");
		MethodHandle getValue = virtualMethodHandle(StateFlow.class, Object.class, "getValue");
		MethodHandle getRepo = virtualMethodHandle(classFor(HOSTED_GIT_REPOSITORY_CONNECTION), classFor(HOSTED_GIT_REPOSITORY_MAPPING), "getRepo");

		// project.getService(connectionManager).getConnectionState().getValue().getRepo()
		MethodHandle handle = MethodHandles.filterReturnValue(
			MethodHandles.filterReturnValue(
				MethodHandles.filterReturnValue(getInstance, nullSafe(getConnectionState)),
				nullSafe(getValue)
			),
			nullSafe(getRepo)
		);

		return handle;
	}
}
