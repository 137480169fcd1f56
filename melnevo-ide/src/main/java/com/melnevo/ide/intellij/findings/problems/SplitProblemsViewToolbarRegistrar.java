/*
 * Adds the show-findings action to the end of the split Problems view toolbar group once the
 * application frame exists. It does nothing when that group is missing or not a
 * DefaultActionGroup, when the action is not registered, or when the group already holds it.
 */
package com.melnevo.ide.intellij.findings.problems;

import com.intellij.ide.AppLifecycleListener;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Registers the Melnevo findings action to the Problems view toolbar, which is shown only if the split problems
 * view is in use.
 */
public class SplitProblemsViewToolbarRegistrar implements AppLifecycleListener {

  private static final Logger LOGGER = LogManager.getLogger(SplitProblemsViewToolbarRegistrar.class);
  private static final String SPLIT_TOOLBAR_GROUP_ID = "ProblemsView.Frontend.Toolbar";

  @Override
  public void appFrameCreated(@NonNull List<String> commandLineArgs) {
    ActionManager actionManager = ActionManager.getInstance();

    // The pattern binds toolbarGroup only when the lookup yields a DefaultActionGroup.
    if (!(actionManager.getAction(SPLIT_TOOLBAR_GROUP_ID) instanceof DefaultActionGroup toolbarGroup)) {
      LOGGER.debug(
          "This IDE has no {}, the Problems view's classic toolbar applies", SPLIT_TOOLBAR_GROUP_ID
      );
      return;
    }

    AnAction action =
        actionManager.getAction("com.melnevo.ide.intellij.actions.ShowFindingsInProblemsTab");
    if (action == null) {
      LOGGER.debug(
          "Cannot add {} to {}, as the action is not registered",
          "com.melnevo.ide.intellij.actions.ShowFindingsInProblemsTab", SPLIT_TOOLBAR_GROUP_ID
      );
      return;
    }

    // Keeps a repeated call from adding the action a second time.
    if (toolbarGroup.containsAction(action)) {
      return;
    }

    // Constraints.LAST appends after the group's existing actions.
    toolbarGroup.add(action, Constraints.LAST, actionManager);
    LOGGER.debug(
        "Added {} to {}", "com.melnevo.ide.intellij.actions.ShowFindingsInProblemsTab", SPLIT_TOOLBAR_GROUP_ID
    );
  }
}
