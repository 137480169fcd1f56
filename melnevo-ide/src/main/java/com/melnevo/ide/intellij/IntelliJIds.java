/*
 * Collects the string identifiers the plugin uses for tool windows, actions, action groups, action
 * places, notification groups and one data key, grouped into nested holder classes that cannot be
 * instantiated. Most values are a per-category prefix concatenated with a suffix, so each category
 * shares one namespace, while the tool-window and place values are plain literals. Every field is
 * static and final, so nothing here holds mutable state and every value is fixed once its class is
 * initialized.
 */
package com.melnevo.ide.intellij;

import com.google.common.annotations.VisibleForTesting;
import com.intellij.openapi.actionSystem.DataKey;
import com.melnevo.ide.commons.findings.IdeFinding;

public final class IntelliJIds {

	/**
	 * The private constructor keeps this a pure constant holder, and each nested class repeats the
	 * same pattern.
	 */
	private IntelliJIds() {
	}

	public static final class ToolWindows {

		/**
		 * A plain literal rather than a prefixed ID, so it does not share the BASE_ID namespaces
		 * used by the other holders.
		 */
		public static final String TOOL_WINDOW_ID = "Findings";

		public static final String CHECK_DESCRIPTIONS = "Check Descriptions";

		private ToolWindows() {
		}

	}

	public static final class Actions {

		/**
		 * Prefix for every action ID below, and each constant is a compile-time concatenation of
		 * it. For example, REFRESH_FINDINGS is this prefix followed by "RefreshFindings", so
		 * changing the prefix changes all action IDs at once.
		 */
		private static final String BASE_ID = "com.melnevo.ide.intellij.actions.";

		public static final String FLAG_FINDING_AS_FALSE_POSITIVE = BASE_ID + "FlagFindingAsFalsePositive";

		public static final String FLAG_FINDING_AS_TOLERATED = BASE_ID + "FlagFindingAsTolerated";

		public static final String OPEN_FINDING_IN_BROWSER = BASE_ID + "OpenFindingInBrowser";

		public static final String OPEN_FILE_RESOURCE_IN_BROWSER = BASE_ID + "OpenFileResourceInBrowser";

		public static final String OPEN_FOLDER_RESOURCE_IN_BROWSER = BASE_ID + "OpenFolderResourceInBrowser";

		public static final String OPEN_REMOTE_RESOURCE_IN_BROWSER = BASE_ID + "OpenRemoteResourceInBrowser";

		public static final String OPEN_CHECK_DESCRIPTION = BASE_ID + "OpenCheckDescription";

		public static final String SHOW_FINDINGS_IN_PROBLEMS_TAB = BASE_ID + "ShowFindingsInProblemsTab";

		/**
		 * The constant name leaves out "Enable" but the ID suffix keeps it, so search for
		 * "EnableAutomaticPreCommitAnalysis" when tracing this action by its string.
		 */
		public static final String AUTOMATIC_PRECOMMIT_ANALYSIS = BASE_ID + "EnableAutomaticPreCommitAnalysis";

		public static final String SHOW_ASSESSMENT_IN_EDITOR_GUTTER = BASE_ID + "ShowAssessmentInEditorGutter";

		public static final String SHOW_ONLY_PRE_COMMIT_FINDINGS_IN_EDITOR_GUTTER =
				BASE_ID + "ShowOnlyPreCommitFindingsInEditorGutter";

		public static final String FOLLOW_SELECTION = BASE_ID + "FollowSelection";

		public static final String NAVIGATE_WITH_SINGLE_CLICK = BASE_ID + "NavigateWithSingleClick";

		public static final String DETAILED_FILE_ICONS = BASE_ID + "DetailedFileIcons";

		public static final String REFRESH_FINDINGS = BASE_ID + "RefreshFindings";

		public static final String VERIFY_IDE_CONFIGURATION = BASE_ID + "VerifyIdeConfiguration";

		private Actions() {
		}
	}

	public static final class ActionGroups {

		/**
		 * This prefix ends in "actionGroups." rather than the "actions." used for actions, and
		 * group suffixes are lower camel case. A group and an action with similar names therefore
		 * get distinct IDs.
		 */
		private static final String BASE_ID = "com.melnevo.ide.intellij.actionGroups.";

		public static final String FINDINGS_FETCHING = BASE_ID + "findingsFetching";
		public static final String EDITOR_FINDINGS = BASE_ID + "editorFindings";
		public static final String MELNEVO_RESULTS = BASE_ID + "melnevoResults";
		public static final String STATUS_BAR_FINDINGS = BASE_ID + "statusBarFindings";
		public static final String PROBLEMS_TAB_FINDINGS = BASE_ID + "problemsTabFindings";

		private ActionGroups() {
		}
	}

	public static final class ActionPlaces {

		/**
		 * Each popup place is its toolbar place with "popup@" in front, as with "EditorGutter" and
		 * "popup@EditorGutter".
		 */
		public static final String EDITOR_GUTTER_TOOLBAR = "EditorGutter";
		public static final String EDITOR_GUTTER_POPUP = "popup@EditorGutter";
		public static final String FINDINGS_TOOL_WINDOW_TOOLBAR = "FindingsToolWindow";
		public static final String FINDINGS_TOOL_WINDOW_POPUP = "popup@FindingsToolWindow";

		private ActionPlaces() {
		}

	}

	public static final class NotificationGroups {

		/**
		 * Unlike the private prefixes in the other holders, this one is public and marked visible
		 * for testing, so test code can match notification group IDs by prefix.
		 */
		@VisibleForTesting
		public static final String BASE_ID = "com.melnevo.ide.intellij.notificationGroups.";

		/**
		 * Constants ending in _BASE hold the complete prefixed ID, not a fragment to be extended
		 * further.
		 */
		public static final String NO_MELNEVO_SERVER_BASE = BASE_ID + "NoMelnevoServer";

		public static final String NO_MELNEVO_PROJECT_BASE = BASE_ID + "NoMelnevoProject";

		public static final String PRE_COMMIT_PROBLEM_BASE = BASE_ID + "PreCommitProblem";

		public static final String SERVER_URL_NOT_FOUND_BASE = BASE_ID + "ServerUrlNotFound";

		public static final String SERVER_DISABLED_BASE = BASE_ID + "ServerDisabled";

		public static final String CONNECTION_FAILURE_BASE = BASE_ID + "ConnectionFailure";

		public static final String RATIONALE_REQUIRED_BASE = BASE_ID + "RationaleRequired";

		public static final String FINDING_FLAGGING_FAILED_BASE = BASE_ID + "FindingFlaggingFailed";

		public static final String API_NOT_SUPPORTED_BASE = BASE_ID + "ApiNotSupported";

		public static final String PROJECT_NOT_FOUND_BASE = BASE_ID + "ProjectNotFound";

		public static final String MELNEVO_BRANCH_NOT_FOUND_BASE = BASE_ID + "MelnevoBranchNotFound";

		public static final String RESOURCE_NOT_MELNEVO_ENABLED_BASE = BASE_ID + "ResourceNotMelnevoEnabled";

		public static final String NO_MAPPING_FOUND_BASE = BASE_ID + "NoMappingFound";

		public static final String TOML_CONFIG_INVALID_BASE = BASE_ID + "TomlConfigInvalid";

		public static final String FAILED_OPEN_URIS_BASE = BASE_ID + "FailedOpenUris";

		public static final String CHECK_DESCRIPTION_NOT_FOUND_BASE = BASE_ID + "CheckDescriptionNotFound";

		public static final String SSL_CERTIFICATE_PROBLEM_BASE = BASE_ID + "SslCertificateProblem";

		public static final String HTTP_DOWNGRADE_BASE = BASE_ID + "HttpDowngrade";

		public static final String CREDENTIAL_HELPER_FAILURE_BASE = BASE_ID + "CredentialHelperFailure";

		public static final String RESOURCE_NOT_UNDER_VERSION_CONTROL_BASE = BASE_ID + "ResourceNotUnderVersionControl";

		public static final String UNSUPPORTED_TYPE_BASE = BASE_ID + "UnsupportedType";

		public static final String PROXY_CONNECTION_FAILURE_BASE = BASE_ID + "ProxyConnectionFailure";

		public static final String UNEXPECTED_RESOURCE_TYPE_BASE = BASE_ID + "UnexpectedResourceType";

		/**
		 * The last three constants drop the _BASE ending from their names but follow the same
		 * prefix-plus-suffix rule as the ones above.
		 */
		public static final String SERVER_NOT_PERSISTED = BASE_ID + "ServerNotPersisted";

		public static final String VERIFY_IDE_CONFIGURATION_FINISHED = BASE_ID + "VerifyIdeConfigurationFinished";

		public static final String OPEN_MERGE_REQUEST_IN_BROWSER_FAILED =
				BASE_ID + "OpenMergeRequestInBrowserFailed";

		private NotificationGroups() {
		}

	}

	public static final class DataKeys {

		private static final String BASE_ID = "com.melnevo.ide.intellij.dataKeys.";

		private DataKeys() {
		}

		/**
		 * A typed key under which an IdeFinding can travel through IntelliJ's data context. Its
		 * name uses this holder's own prefix.
		 */
		public static final DataKey<IdeFinding> IDE_FINDING = DataKey.create(BASE_ID + "IdeFinding");

	}

}
