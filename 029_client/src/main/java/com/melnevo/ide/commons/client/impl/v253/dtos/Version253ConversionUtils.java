package com.melnevo.ide.commons.client.impl.v253.dtos;

import com.melnevo.ide.commons.client.impl.v67.dtos.Version67DtoConversionUtils;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;

import java.util.List;

/**
 * Contains static methods to convert the type mapped dtos of the 2025.3 API surface to the public model classes.
 */
public class Version253ConversionUtils {

	/**
	 * Converts the dto to the public {@link IdeFindingsWithCount} model class.
	 */
	public static IdeFindingsWithCount convertToIdeFindingsWithCount(
			PaginatedFindingsWithCount253Dto paginatedFindingsDto) {
		// Entries share the 6.7 finding DTO, so the 6.7 conversion is reused.
		List<IdeTrackedFinding> findings = Version67DtoConversionUtils.convertToIdeFindings(paginatedFindingsDto.findings);
		// All four counts are ints, so swapping their order still compiles; it must follow the
		// IdeFindingsWithCount constructor.
		return new IdeFindingsWithCount(findings, paginatedFindingsDto.resultSize, paginatedFindingsDto.nonExcludedFindingsCount, paginatedFindingsDto.toleratedFindingsCount, paginatedFindingsDto.falsePositivesCount);
	}

}
