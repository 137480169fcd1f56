package com.melnevo.ide.findings;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeLineRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Shows findings as markers of the type {@link #MARKER_TYPE} (declared in plugin.xml). A marker holds the finding's
 * message, severity, {@code lineNumber} and {@code endLineNumber} (1-based, inclusive) and the finding itself as JSON
 * under {@link #FINDING_ATTRIBUTE}.
 */
public final class FindingsMarkerUtils {

	/** The marker type of findings. */
	public static final String MARKER_TYPE = "com.melnevo.ide.findingMarker";

	/** The attribute holding the last line of a finding. */
	public static final String END_LINE_NUMBER_ATTRIBUTE = "endLineNumber";

	/** The attribute holding the finding as JSON. */
	public static final String FINDING_ATTRIBUTE = "com.melnevo.ide.finding";

	private static final Logger LOGGER = LogManager.getLogger(FindingsMarkerUtils.class);

	private FindingsMarkerUtils() {
	}

	/** Returns the finding markers on the resource and its descendants. */
	public static IMarker[] getFindingMarkers(IResource resource) throws CoreException {
		return resource.findMarkers(MARKER_TYPE, false, IResource.DEPTH_INFINITE);
	}

	/** Creates one marker on the file per finding. */
	public static void createMarkers(Collection<IdeFinding> findings, IResource file) throws CoreException {
		for (IdeFinding finding : findings) {
			IdeLineRange lines = finding.getPrimaryLineRange();
			int firstLine = lines.isSpecified() ? lines.getFirstLine() : 1;
			int lastLine = lines.isSpecified() ? lines.getLastLine() : firstLine;
			file.createMarker(MARKER_TYPE, Map.of(IMarker.MESSAGE, finding.getMessage(), IMarker.SEVERITY,
					toSeverity(finding), IMarker.LINE_NUMBER, firstLine, END_LINE_NUMBER_ATTRIBUTE, lastLine,
					IMarker.LOCATION, "line " + firstLine, FINDING_ATTRIBUTE, IdeFinding.toJson(finding)));
		}
	}

	/** Removes all finding markers from the resource and its descendants; missing resources are skipped. */
	public static void removeAllMarkers(IResource resource) {
		if (!resource.exists()) {
			return;
		}
		try {
			resource.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			LOGGER.error("Cannot remove the finding markers of {}", resource, e);
		}
	}

	/** Reads the findings of the markers, sorted by their first line and then by message. */
	public static List<IdeFinding> convertMarkersToFindingListAndSort(Collection<IMarker> markers) {
		List<IdeFinding> findings = new ArrayList<>();
		for (IMarker marker : markers) {
			String json = marker.getAttribute(FINDING_ATTRIBUTE, null);
			if (json != null) {
				findings.add(IdeFinding.fromJson(json));
			}
		}
		findings.sort(Comparator.comparing(IdeFinding::getPrimaryLineRange).thenComparing(IdeFinding::getMessage));
		return findings;
	}

	private static int toSeverity(IdeFinding finding) {
		switch (finding.getAssessment()) {
		case RED:
			return IMarker.SEVERITY_ERROR;
		case YELLOW:
			return IMarker.SEVERITY_WARNING;
		default:
			return IMarker.SEVERITY_INFO;
		}
	}
}
