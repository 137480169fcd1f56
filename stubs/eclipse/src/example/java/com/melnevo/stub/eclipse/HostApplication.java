package com.melnevo.stub.eclipse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;

/**
 * Stands in for the IDE's application (part of the host stand-in, not of the plug-in): runs the Eclipse workbench
 * with one perspective and, once it has started, the plug-in's jobs ({@link HostJobs}) on a separate thread, then
 * closes the workbench.
 */
public final class HostApplication implements IApplication {

	/** Framework property: the stand-in server's URL. */
	static final String SERVER_URL_PROPERTY = "melnevo.example.serverUrl";

	/** Framework property: the git working copy the workspace project is made over. */
	static final String WORKING_COPY_PROPERTY = "melnevo.example.workingCopy";

	/** Framework property: the file the host's browser writes the URLs it receives to. */
	static final String BROWSER_LOG_PROPERTY = "melnevo.example.browserLog";

	/** Framework property: the directory screenshots are saved in. */
	static final String SCREENSHOTS_PROPERTY = "melnevo.example.screenshots";

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return "com.melnevo.stub.eclipse.perspective";
				}

				/** The workspace's adapters, as the IDE registers them: the Project Explorer shows its resources. */
				@Override
				public void initialize(IWorkbenchConfigurer configurer) {
					IDE.registerAdapters();
				}

				/** The workspace, as the IDE's pages have it: the Project Explorer shows its projects. */
				@Override
				public IAdaptable getDefaultPageInput() {
					return ResourcesPlugin.getWorkspace().getRoot();
				}

				@Override
				public void postStartup() {
					Thread jobs = new Thread(() -> {
						try {
							new HostJobs().run();
						} catch (Throwable e) {
							failure.set(e);
							e.printStackTrace();
						} finally {
							display.asyncExec(() -> PlatformUI.getWorkbench().close());
						}
					}, "host-jobs");
					jobs.start();
				}
			});
		} finally {
			display.dispose();
		}
		return failure.get() == null ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
		// The workbench closes itself after the jobs.
	}

	/** Runs the callable on the UI thread and returns its result. */
	static <T> T ui(Callable<T> callable) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw new IllegalStateException(failure.get());
		}
		return result.get();
	}

	/** Runs the runnable on the UI thread. */
	static void ui(Runnable runnable) {
		ui(() -> {
			runnable.run();
			return null;
		});
	}

	/** Saves a PNG of the shell (or the whole display) under the given name. */
	static Path screenshot(Shell shell, String name) {
		return ui(() -> {
			Display display = shell.getDisplay();
			while (display.readAndDispatch()) {
				// let the shell paint
			}
			Rectangle bounds = shell.getBounds();
			Image image = new Image(display, bounds.width, bounds.height);
			GC gc = new GC(display);
			gc.copyArea(image, bounds.x, bounds.y);
			gc.dispose();
			ImageData data = image.getImageData();
			image.dispose();
			Path dir = Path.of(System.getProperty(SCREENSHOTS_PROPERTY));
			Files.createDirectories(dir);
			Path file = dir.resolve(name + ".png");
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { data };
			loader.save(file.toString(), SWT.IMAGE_PNG);
			return file;
		});
	}

	/**
	 * The host's only perspective: the Project Explorer's place, the editor area and the plug-in's findings view below
	 * it.
	 */
	public static final class Perspective implements IPerspectiveFactory {
		@Override
		public void createInitialLayout(IPageLayout layout) {
			layout.setEditorAreaVisible(true);
			layout.addPlaceholder("org.eclipse.ui.navigator.ProjectExplorer", IPageLayout.LEFT, 0.25f,
					layout.getEditorArea());
			layout.addView("com.melnevo.ide.findingsView", IPageLayout.BOTTOM, 0.6f, layout.getEditorArea());
		}
	}
}
