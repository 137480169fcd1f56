package com.melnevo.ide.eclipse.findings;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.eclipse.Icons;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/** Encapsulates the generation of icons for findings */
public class FindingIcons {

    /**
     * Returns the {@link ImageDescriptor} for the finding.
     */
    public static ImageDescriptor getImageDescriptor(IdeFinding finding) {

	ImageDescriptor baseImage = getBaseImageDescriptor(finding);

	// A finding without a base branch is treated as new and gets the added overlay. Every call
	// builds a fresh overlay descriptor.
	if (!finding.getBaseBranch().isPresent()) {
	    // When the finding is new, we add a little "*"/"+"/"add" overlay.
	    return new DecorationOverlayIcon(baseImage, Icons.ADDED_OVERLAY, IDecoration.BOTTOM_RIGHT);
	} else {
	    return baseImage;
	}

    }

    /**
     * Returns the image which represents the given finding type.
     */
    public static ImageDescriptor getBaseImageDescriptor(IdeFinding finding) {
	ISharedImages sharedImages = PlatformUI.getWorkbench().getService(ISharedImages.class);
	ImageDescriptor baseImage = null;
	// Only YELLOW and RED have an icon. Any other assessment throws IllegalArgumentException, so
	// callers must not pass such findings.
	switch (finding.getAssessment()) {
	case YELLOW:
	    baseImage = sharedImages.getImageDescriptor(ISharedImages.IMG_OBJS_WARN_TSK);
	    break;
	case RED:
	    baseImage = sharedImages.getImageDescriptor(ISharedImages.IMG_OBJS_ERROR_TSK);
	    break;
	default:
	    throw new IllegalArgumentException(finding.getAssessment().name());
	}
	return baseImage;
    }
}
