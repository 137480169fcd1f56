/*
 * Tree leaf for one upload item, marked invalid when the item's upload size exceeds the target's
 * per-item limit.
 */
package com.melnevo.ide.intellij.precommit.staging;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.melnevo.ide.commons.precommit.UploadItem;

import java.text.MessageFormat;

class UploadItemNode extends StagingDialogNode {
	private final UploadItem uploadItem;
	private final long maxSize;

	UploadItemNode(UploadItem uploadItem, long maxSize, IValidationListener validationListener) {
		super(validationListener);
		this.uploadItem = uploadItem;
		this.maxSize = maxSize;
	}

	UploadItem getUploadItem() {
		return uploadItem;
	}

	@Override
	ValidationInfo doValidate() {
		// The limit is inclusive. With maxSize 1024, a size of 1024 passes; 1025 fails with the
		// formatted limit and the file's short name.
		if (uploadItem.getUploadSize() <= maxSize) {
			return null;
		}
		return new ValidationInfo(MessageFormat.format("File size limit of {0} violated for {1}.",
													   StringUtil.formatFileSize(maxSize),
													   uploadItem.getResource().toShortDisplayString()));
	}
}
