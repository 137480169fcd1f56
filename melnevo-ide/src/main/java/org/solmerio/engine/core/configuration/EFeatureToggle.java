package org.solmerio.engine.core.configuration;

import io.swagger.v3.oas.annotations.Hidden;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Enum containing the list of available feature toggles. Each toggle is backed by a Java system property whose name
 * is the toggle ID.
 */
@ExportToTypeScript
public enum EFeatureToggle {

	/** Placeholder toggle with a blank {@link #id}. */
	@Hidden
	NONE(""),

	/** Code Usage widget. */
	CODE_USAGE_WIDGET("com.melnevo.feature-toggle.code-usage-widget"),

	/** Enable the "Coverable Volume" finding filter. */
	BMW_COVERABLE_VOLUME_FILTER("bmw.melnevo.feature-toggle.coverable-volume-filter"),

	/** Enable the demo landing page. */
	ENABLE_DEMO_LANDING_PAGE("com.melnevo.landing.enable"),

	/** Disable the memory check. */
	DISABLE_MEMORY_CHECK("com.melnevo.disable-memory-check"),

	/** Disable the "Commit Chart" widget. */
	DISABLE_COMMIT_CHART_WIDGET("com.melnevo.feature-toggle.disable-commit-chart-widget"),

	/** Use coverable lines from coverage reports. */
	USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS(
			"com.melnevo.feature-toggle.use-coverable-lines-from-coverage-reports"),

	/** Skip class attributes when processing coverage. */
	SKIP_CLASS_ATTRIBUTES_FOR_COVERAGE("com.melnevo.feature-toggle.skip-class-attributes-for-coverage"),

	/** Enable the SolmeRio in-file rating. */
	ENABLE_SOLMERIO_INFILE_RATING("com.melnevo.feature-toggle.solmerio-infile-rating"),

	/** Enable monitoring uploads. */
	ENABLE_MONITORING_UPLOAD("com.melnevo.enable-monitoring-uploads"),

	/** Enable the RA eX features. */
	ENABLE_RAEX("com.melnevo.feature-toggle.raex"),

	/** Set when running in dev mode. */
	ENABLE_DEV_MODE("com.melnevo.dev-mode"),

	/** Disable the UI dev server mode. */
	DISABLE_UI_DEV_SERVER_MODE("com.melnevo.ui-dev-server-mode"),

	/** Switch Melnevo into melnevo.io mode. */
	MELNEVO_IO_MODE("melnevo.io-mode"),

	/** Disable the extraction of dependencies from Simulink models. */
	DISABLE_SIMULINK_DEPENDENCY_EXTRACTION(
			"com.melnevo.simulink.dependency-extracion.disable"),

	/** Make the instance label option visible. */
	INSTANCE_LABEL_OPTION_VISIBLE("com.melnevo.instance-label-option.visible"),

	/** Disable the creation of default analysis profiles. */
	DISABLE_DEFAULT_ANALYSIS_PROFILES_CREATION("com.melnevo.feature-toggle.disable-default-analysis-profiles-creation"),

	/** Suppress the warning about an unsafe admin user. */
	NO_WARN_ON_UNSAFE_ADMIN_USER("com.melnevo.feature-toggle.no-warn-on-unsafe-admin-user"),

	/** Enable the Model Advisor report item for report creation. */
	ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM("com.melnevo.feature-toggle.enable-nordex-model-advisor-report-item"),

	/** Enable logging of performance details. */
	ENABLE_LOG_PERFORMANCE_DETAILS("com.melnevo.log_performance_details"),

	/** Enable logging of scheduler performance details. */
	ENABLE_LOG_SCHEDULER_PERFORMANCE_DETAILS("com.melnevo.log_scheduler_performance_details"),

	/** Allow triggering `git gc --auto` on git operations */
	ENABLE_GIT_AUTO_GC("com.melnevo.experimental.git-auto-gc"),

	/** Enable customer-specific features. */
	@Hidden
	ENABLE_APPLE_SPECIFIC_FEATURES("com.melnevo.customers.enable-apple-features"),

	/** Enable the test mode. */
	ENABLE_TEST_MODE("com.melnevo.test-mode"),

	/** Clean up orphaned database entries. */
	CLEANUP_ORPHANED_DATABASE_ENTIRES("com.melnevo.cleanup-database"),

	/** Disable the trigger for persistence maintenance. */
	DISABLE_PERSISTENCE_MAINTENANCE_TRIGGER("com.melnevo.disable-persistence-maintenance"),

	/** Specify count of maximum modified Gerrit patch set files */
	GERRIT_PATCHSET_MAX_FILES_CHANGED_FILTER_COUNT("com.melnevo.gerrit.patchset-max-files"),

	/** Disable the check for dead connectors. */
	DISABLE_DEAD_CONNECTOR_CHECK("com.melnevo.disable-dead-connector-check"),

	/** Enable preemptive HTTP Basic Auth for Git. */
	ENABLE_PREEMPTIVE_GIT_BASIC_AUTH("com.melnevo.enable-preemptive-git-basic-auth"),

	/** Disable the test case extraction. */
	DISABLE_TEST_CASE_EXTRACTION("com.melnevo.disable-test-case-extraction"),

	/** Enable the automatic import of LDAP groups. */
	ENABLE_LDAP_GROUP_AUTO_IMPORT("com.melnevo.enable-ldap-group-auto-import"),

	/** Enable debugging of scheduler store overlaps. */
	ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG("com.melnevo.scheduler-store-overlap-debug"),

	/** Disable log truncation of workers. */
	DISABLE_WORKER_LOG_TRUNCATION("com.melnevo.disable-worker-log-truncation"),

	/** Force a full delta for external uploads. */
	FORCE_FULL_EXTERNAL_UPLOAD_DELTA("com.melnevo.external-uploads.enable-full-delta"),

	/** Disable the version display. */
	DISABLE_VERSION_DISPLAY("com.melnevo.feature-toggle.disable-version-display"),

	/** Disable the file system connector. */
	DISABLE_FILE_SYSTEM_CONNECTOR("com.melnevo.feature-toggle.disable-file-system-connector"),

	/** Show hidden languages. */
	SHOW_HIDDEN_LANGUAGES("com.melnevo.feature-toggle.show-hidden-languages"),

	/** Do not reparse C/C++ files when a header file changes. */
	CPP_DISABLE_REPARSE_ON_HEADER_CHANGE("com.melnevo.experimental.cpp-disable-reparse-on-header-change"),

	/** Disable the automatic pre-commit analysis. */
	PRECOMMIT3_DISABLED("com.melnevo.diable_automatic_precommit_analysis"),

	/** Disable the automatic repair of inconsistent commits on backup import. */
	DISABLE_AUTO_REPAIR_INCONSISTENT_COMMITS_ON_BACKUP_IMPORT("com.melnevo.index.backup.disable-auto-repair-backup-on-import"),

	/** Disable coverage merging. */
	DISABLE_COVERAGE_MERGING("com.melnevo.disable-coverage-merging"),

	/** Prefix the descriptions of custom findings. */
	PREFIX_CUSTOM_FINDING_DESCRIPTION("com.melnevo.feature-toggle.prefix-custom-finding-description"),

	/** Enable independent SonarLint analysis. */
	ENABLE_INDEPENDENT_SOLAR_LINT_ANALYSIS("com.melnevo.enable-independent-sonar-lint-analysis"),

	/** Disable parsing of the Bullseye control flow. */
	DISABLE_BULLSEYE_CONTROL_FLOW_PARSING("com.melnevo.disable-bullseye-control-flow-parsing"),

	/** Disable Gravatar. */
	DISABLE_GRAVATAR("com.melnevo.disable-gravatar"),

	/** Audit features. */
	@Hidden
	AUDIT_FEATURES("com.melnevo.audit-features"),

	/** Enable SVN thorough authentication check support. */
	SVN_THOROUGH_AUTH_CHECK_SUPPORT("com.melnevo.enable-svn-thorough-auth-check-support"),
	/**
	 * New toggles go above this line. Each id must be distinct, because it is the system property
	 * name; two constants sharing an id would always be enabled and disabled together.
	 */
	;

	/** Returns true if the feature toggle is enabled. */
	public boolean isEnabled() {
		// The property is read on every call and never cached, so a later setFeatureToggle or
		// System.setProperty takes effect immediately. An unset property counts as disabled. Only
		// the text "true", in any letter case, enables the toggle; values such as "1" or "yes"
		// leave it disabled.
		return Boolean.getBoolean(id);
	}

	/** Unique ID of the feature toggle */
	private final String id;

	/** Sole constructor. */
	private EFeatureToggle(String id) {
		// The id is stored as given and used verbatim as the system property key, with no
		// validation.
		this.id = id;
	}

	/** Returns the toggle ID */
	public String getId() {
		// This is the name to pass as a JVM -D option, e.g. -Dcom.melnevo.disable-gravatar=true,
		// to enable the toggle at startup.
		return id;
	}

	/** Sets the system property according to the given value. */
	public void setFeatureToggle(boolean value) {
		// This changes JVM-wide state, so every thread and every reader of this property sees the
		// new value, and it replaces any value set by a -D option at startup. Passing false stores
		// the text "false" rather than removing the property; isEnabled then reports false just as
		// it would for an unset property.
		System.setProperty(id, Boolean.toString(value));
	}
}
