package com.common.module.model

/** Ad-config answer of /app/getAds; [changeStatus] is what DemoActivity shows. */
class AdDataResponse(
    val isStatusChanged: Boolean = false,
    val changeStatus: ChangeStatus? = null
) {
    class ChangeStatus(
        val appLogo: String? = null,
        val description: String? = null,
        val buttonText: String? = null,
        val playStoreUrl: String? = null
    )
}
