/*
 * Carries a response with a required, read-only balance string; every other field is mutable,
 * nullable and defaults to null.
 */
package mn.gmobile.gdealer.models

data class HomeResponse(
    val balance: String,
    var sim: String? = null,
    var info: String? = null,
    var action: String? = null,
    var status: String? = null,
    var errors: List<String>? = null,
    var infos: String? = null,
    var salesCheck: Int? = null,
    var date: String? = null
)
