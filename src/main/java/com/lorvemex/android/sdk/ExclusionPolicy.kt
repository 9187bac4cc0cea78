package com.lorvemex.android.sdk

/**
 * Which slots are scanned. DisallowIncludeExclude scans every slot but those the exclude list
 * matches (unless the include list matches them too); IncludeOnly scans only the slots the include
 * list matches (unless the exclude list matches them too).
 */
internal enum class ExclusionPolicy {
    /**
     * A slot matched by both lists is scanned under this policy but skipped under IncludeOnly.
     */
    DisallowIncludeExclude,
    IncludeOnly,
}
