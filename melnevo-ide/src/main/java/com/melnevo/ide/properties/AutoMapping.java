package com.melnevo.ide.properties;

import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ServerDetailsJobBase;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.util.swt.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Configures Melnevo for a project automatically: asks the server where it keeps a file of the project and stores
 * the prefix mapping that leads there, with the server and project, in the project's {@link PrefixMappingRegistry}.
 */
public class AutoMapping {

	private final IProject project;

	/** The server URL and Melnevo project to map to; null takes those set for the project. */
	private final @Nullable String serverUrl;
	private final @Nullable String melnevoProject;

	/** The project-relative path of the file to map; null tries the project's files until one is found. */
	private final @Nullable String path;

	/** Whether a failed mapping is shown to the user (else only logged). */
	private final boolean reportFailure;

	/** Maps the project to the given server and Melnevo project; a failure is shown to the user. */
	public AutoMapping(IProject project, String serverUrl, String melnevoProject) {
		this(project, serverUrl, melnevoProject, null, true);
	}

	/** Maps the project to the server and Melnevo project set for it, starting from the given file (may be null). */
	public AutoMapping(IProject project, @Nullable String path, boolean reportFailure) {
		this(project, null, null, path, reportFailure);
	}

	private AutoMapping(IProject project, @Nullable String serverUrl, @Nullable String melnevoProject,
			@Nullable String path, boolean reportFailure) {
		this.project = Objects.requireNonNull(project);
		this.serverUrl = serverUrl;
		this.melnevoProject = melnevoProject;
		this.path = path;
		this.reportFailure = reportFailure;
	}

	/**
	 * Runs the mapping in the background; the listener learns on the UI thread when it is done and how it ended.
	 */
	public void tryAutoMapping(IJobChangeListener listener) {
		Job job = Job.create("Automatically configuring Melnevo", this::run);
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				DisplayUtils.asyncExec(display -> listener.done(event));
			}
		});
		job.schedule();
	}

	private IStatus run(IProgressMonitor monitor) {
		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(project);
		String server = serverUrl != null ? serverUrl : registry.getMelnevoServer();
		String melnevoProjectId = melnevoProject != null ? melnevoProject : registry.getMelnevoProject();
		MelnevoConnectionDetails serverDetails = ServerDetailsJobBase.getServerDetails(server);
		if (serverDetails == null || melnevoProjectId == null || melnevoProjectId.isBlank()) {
			return fail("Choose a configured server and a Melnevo project first.", null);
		}
		IMelnevoConnectorService connectorService = EclipseServiceRegistry.getInstance()
				.getService(IMelnevoConnectorService.class);
		try {
			for (String localPath : path == null ? projectFiles() : List.of(path)) {
				List<String> mappings = connectorService.getProjectMappings(serverDetails, melnevoProjectId, "",
						List.of(localPath));
				if (mappings.size() == 1) {
					storeMapping(registry, server, melnevoProjectId, localPath, mappings.get(0));
					return Status.OK_STATUS;
				}
			}
		} catch (NetworkExceptionBase | ProjectNotFoundException | CoreException e) {
			return fail("Could not ask the server: " + e.getMessage(), e);
		}
		return fail("The Melnevo project " + melnevoProjectId + " holds none of the files of " + project.getName()
				+ ".", null);
	}

	/**
	 * Stores the mapping of the local to the Melnevo path: the folders and file name both paths end with are cut
	 * off, what is left are the two prefixes.
	 */
	private static void storeMapping(PrefixMappingRegistry registry, String server, String melnevoProjectId,
			String localPath, String melnevoPath) {
		int common = 0;
		while (common < localPath.length() && common < melnevoPath.length() && localPath
				.charAt(localPath.length() - 1 - common) == melnevoPath.charAt(melnevoPath.length() - 1 - common)) {
			common++;
		}
		while (common > 0 && !(startsSegment(localPath, localPath.length() - common)
				&& startsSegment(melnevoPath, melnevoPath.length() - common))) {
			common--;
		}
		registry.setMelnevoServer(server);
		registry.setMelnevoProject(melnevoProjectId);
		registry.setMelnevoEnabled(true);
		registry.getPrefixMappings().put(localPath.substring(0, localPath.length() - common),
				melnevoPath.substring(0, melnevoPath.length() - common));
	}

	private static boolean startsSegment(String path, int index) {
		return index == 0 || path.charAt(index - 1) == '/';
	}

	private List<String> projectFiles() throws CoreException {
		List<String> files = new ArrayList<>();
		project.accept(resource -> {
			if (resource instanceof IFile && !resource.getName().startsWith(".")) {
				files.add(resource.getProjectRelativePath().toString());
			}
			return !resource.getName().startsWith(".") || resource == project;
		});
		return files;
	}

	/** An error, which the workbench shows to the user, or a warning, which it only logs. */
	private IStatus fail(String message, @Nullable Exception cause) {
		return new Status(reportFailure ? IStatus.ERROR : IStatus.WARNING, "com.melnevo.ide", message, cause);
	}
}
