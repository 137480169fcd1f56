/*
 * Toggles the UI preference that also shows findings on the Problems tab, and hides the toggle in
 * tabs that report an id other than CurrentFile. isSelected and setSelected map the toggle state
 * onto UiPreferences. update first applies the base class logic; outside the main menu, it then
 * finds the content tab that hosts the toolbar and sets visibility from that tab's id. The id
 * comes from a MethodHandle built once when the class loads. That handle calls getTabId only on
 * components implementing the tab interface and yields null for any other component.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.concurrency.annotations.RequiresEdt;
import com.melnevo.ide.intellij.CompatibilityMethods;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.UiPreferencesToggleActionBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

import java.awt.Component;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;

import javax.swing.JComponent;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Toggles whether findings should be additionally shown on the "Problems" tab.
 */
public class ToggleShowFindingsInProblemsTabAction extends UiPreferencesToggleActionBase {

	public ToggleShowFindingsInProblemsTabAction() {
		super(MessageBundles.getMessage(ToggleShowFindingsInProblemsTabAction.class, "ToggleShowFindingsInProblemsTabAction.text"),
				MessageBundles.getMessage(ToggleShowFindingsInProblemsTabAction.class,
						"ToggleShowFindingsInProblemsTabAction.description"),
				MelnevoIcons.Actions.SHOW_FINDINGS_IN_PROBLEMS_TAB);
	}

	@Override
	protected boolean isSelected(UiPreferences preferences) {
		return preferences.isShowFindingsInProblemsTab();
	}

	@Override
	protected void setSelected(UiPreferences preferences, boolean showFindingsInProblemsTab) {
		preferences.setShowFindingsInProblemsTab(showFindingsInProblemsTab);
	}

	@Override
	public void update(@NonNull AnActionEvent event) {
		super.update(event);
		// Main-menu placements skip the tab check and keep whatever visibility the base class set.
		if (ActionPlaces.MAIN_MENU.equals(event.getPlace())) {
			return;
		}
		// Visibility changes only when an id is found: CurrentFile shows the action, any other id
		// hides it, and an empty result leaves it unchanged.
		findHostingTabId(event).ifPresent(
				tabId -> event.getPresentation().setVisible(FILE_TAB_ID.equals(tabId)));
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// EDT is required because findHostingTabId reads Swing components and is marked
		// @RequiresEdt.
		return ActionUpdateThread.EDT;
	}

	@RequiresEdt
	private static Optional<String> findHostingTabId(AnActionEvent event) {
		ContentManager contentManager = event.getData(PlatformDataKeys.CONTENT_MANAGER);
		Component toolbarTarget = event.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT);
		// Both a content manager and a Swing context component are needed; the pattern match casts
		// the component in the same step.
		if (contentManager != null && toolbarTarget instanceof JComponent toolbarTargetComponent) {
			// Looks up the tab for the toolbar's context component; with no match there is no tab
			// and so no id.
			Content tab = contentManager.getContent(toolbarTargetComponent);
			if (tab == null) {
				return Optional.empty();
			}
			return getTabId(tab.getComponent());
		}
		return Optional.empty();
	}

	/**
	 * The {@code com.intellij.analysis.problemsView.toolWindow.ProblemsViewTab} interface is accessed reflectively,
	 * so that the code stays compatible with IntelliJ versions in which it is not available.
	 * <p>
	 * This reflective solution is not high-performance, but it only runs when the action is updated in the UI.
	 * </p>
	 */
	private static final String TAB_INTERFACE = "com.intellij.analysis.problemsView.toolWindow.ProblemsViewTab";
	private static final String TAB_ID_METHOD = "getTabId";
	/**
	 * This is the only tab id for which update leaves the action visible; the field is
	 * package-visible so tests can use it.
	 */
	@VisibleForTesting
	static final String FILE_TAB_ID = "CurrentFile";
	/**
	 * The supplied handle maps a JComponent to a String. Class.isInstance, bound to the tab
	 * interface, decides whether getTabId is called or noTabId returns null. Example: a tab
	 * component whose getTabId returns CurrentFile gives "CurrentFile", while a plain panel gives
	 * null.
	 */
	private static final MethodHandle GET_TAB_ID = CompatibilityMethods.pickFirst(
			ToggleShowFindingsInProblemsTabAction.class.getSimpleName() + "." + TAB_ID_METHOD, () -> {
				try {
					Class<?> tabInterface = Class.forName(TAB_INTERFACE);
					MethodHandle getTabId = CompatibilityMethods.virtualMethodHandle(tabInterface, String.class,
							TAB_ID_METHOD);
					MethodHandle isTab = CompatibilityMethods
							.virtualMethodHandle(Class.class, boolean.class, "isInstance", Object.class)
							.bindTo(tabInterface);
					// asType adapts both branches to the (JComponent)String type that
					// guardWithTest needs for test, target and fallback, and that invokeExact in
					// getTabId relies on.
					return MethodHandles.guardWithTest(isTab.asType(MethodType.methodType(boolean.class, JComponent.class)),
							getTabId.asType(MethodType.methodType(String.class, JComponent.class)), noTabId());
				} catch (Throwable e) {
					// Rethrows the throwable unchanged without the compiler requiring it to be declared.
					throw rethrowUnchecked(e);
				}
			});

	@VisibleForTesting
	static Optional<String> getTabId(JComponent tab) {
		// A null from the handle, meaning a non-tab component, becomes Optional.empty().
		return Optional.ofNullable(CompatibilityMethods.notExpectingCheckedExceptions(() -> {
			try {
				// invokeExact needs the static types to match the handle's type exactly, hence the
				// casts on the argument and on the result; a mismatch throws
				// WrongMethodTypeException.
				return (String) GET_TAB_ID.invokeExact((JComponent) tab);
			} catch (Throwable e) {
				// See above: rethrows the throwable unchanged as if it were unchecked.
				throw rethrowUnchecked(e);
			}
		}));
	}

	private static MethodHandle noTabId() {
		// MethodHandles.zero(String.class) returns null, and dropArguments adds an ignored
		// JComponent parameter so the fallback matches the guard's signature.
		return MethodHandles.dropArguments(MethodHandles.zero(String.class), 0, JComponent.class);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The generic throws clause lets callers throw any throwable without declaring it.
		throw (T) thrown;
	}
}
