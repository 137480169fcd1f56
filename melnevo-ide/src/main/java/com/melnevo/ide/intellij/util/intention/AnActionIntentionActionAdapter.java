/*
 * Exposes an AnAction as an intention. isAvailable and invoke each build a fresh DataContext
 * holding the project, editor, PSI file and one extra key/value pair, wrap it in an AnActionEvent
 * with place "unknown", and hand it to the adaptee's update or actionPerformed. Text and icon come
 * from the adaptee's template presentation, while family name and priority are fixed at
 * construction.
 */
package com.melnevo.ide.intellij.util.intention;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.PossiblyDumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.melnevo.ide.intellij.CompatibilityMethods;

import javax.swing.Icon;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Adapter for {@link IntentionAction} that allows to use a {@link AnAction} as
 * an intention action.
 */
public class AnActionIntentionActionAdapter<T> implements IntentionAction, PriorityAction, Iconable, PossiblyDumbAware {
	private final AnAction adaptee;
	/**
	 * Together with value, forms the extra entry placed in every context passed to the adaptee.
	 */
	private final DataKey<T> dataKey;
	private final T value;
	private final String familyName;
	private final PriorityAction.Priority priority;

	public AnActionIntentionActionAdapter(AnAction adaptee, DataKey<T> dataKey, T value, String familyName,
										  Priority priority) {
		this.adaptee = adaptee;
		this.dataKey = dataKey;
		this.value = value;
		this.familyName = familyName;
		this.priority = priority;
	}

	@Override
	@IntentionName
	public @NonNull String getText() {
		// Uses the template text, so text that the adaptee sets on the event presentation during
		// update is not shown here.
		String templateText = adaptee.getTemplateText();
		if (templateText == null) {
			// Failing loudly keeps the @NonNull contract instead of handing null to the intention
			// UI.
			throw new IllegalStateException("The template text cannot be null");
		}
		return templateText;
	}

	@Override
	@IntentionFamilyName
	public @NonNull String getFamilyName() {
		return familyName;
	}

	@Override
	public boolean isAvailable(@NonNull Project project, @SuppressWarnings("removal") Editor editor, PsiFile psiFile) {
		DataContext dataContext = createDataContext(project, editor, psiFile);
		// A new Presentation per check means no state from an earlier call carries over; an
		// adaptee whose update leaves visibility and enablement untouched counts as available.
		Presentation presentation = new Presentation();
		AnActionEvent event = CompatibilityMethods.OnAnActionEvent.createFromDataContext(dataContext, presentation, "unknown");
		adaptee.update(event);
		// Both flags are required, so an action that is visible but disabled is not offered.
		return presentation.isVisible() && presentation.isEnabled();
	}

	@Override
	public void invoke(@NonNull Project project, @SuppressWarnings("removal") Editor editor, PsiFile psiFile) throws IncorrectOperationException {

		DataContext dataContext = createDataContext(project, editor, psiFile);
		Presentation presentation = new Presentation();
		// invoke does not run update first, so the text is set from the template in case
		// actionPerformed reads it from the presentation.
		presentation.setText(adaptee.getTemplateText());
		AnActionEvent event = CompatibilityMethods.OnAnActionEvent.createFromDataContext(dataContext, presentation, "unknown");
		adaptee.actionPerformed(event);
	}

	@Override
	public boolean startInWriteAction() {
		// The platform therefore calls invoke outside a write action, and the adaptee must obtain
		// any write access itself.
		return false;
	}

	@Override
	public PriorityAction.@NonNull Priority getPriority() {
		return priority;
	}

	@Override
	public Icon getIcon(int flags) {
		return adaptee.getTemplatePresentation().getIcon();
	}

	@Override
	public boolean isDumbAware() {
		return adaptee != null && adaptee.isDumbAware();
	}

	private DataContext createDataContext(Project project, @SuppressWarnings("removal") Editor editor, PsiFile psiFile) {
		// No parent context is set, so the adaptee can see only these four keys.
		return SimpleDataContext.builder()
				.add(CommonDataKeys.PROJECT, project)
				.add(CommonDataKeys.EDITOR, editor)
				.add(CommonDataKeys.PSI_FILE, psiFile)
				.add(dataKey, value).build();
	}

}
