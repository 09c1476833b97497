/*
 * Reads the environment name and two endpoint origins from BuildConfig, requires each to be a bare
 * http or https origin, and offers helpers that build API URLs and test whether a URL belongs to
 * the web origin. validateOrigin runs as each property initializes, and init then checks both
 * hosts, so any failure is thrown on first access to the object.
 */
package com.soldefen.beta

import java.net.URI

/**
 * Endpoints from BuildConfig. The init block fails on first access if either host is outside the
 * allowlist.
 */
object RuntimeEnvironment {
  val name: String = BuildConfig.PTM_ENVIRONMENT
  val apiBaseUrl = validateOrigin(BuildConfig.API_BASE_URL, "API_BASE_URL")
  val webOrigin = validateOrigin(BuildConfig.WEB_ORIGIN, "WEB_ORIGIN")
  private val allowedHosts = BuildConfig.ALLOWED_HOSTS
    .split(',')
    .map { it.trim().lowercase() }
    .filter { it.isNotBlank() }
    .toSet()

  init {
    require(allowedHosts.isNotEmpty()) { "runtime_host_allowlist_missing" }
    require(URI(apiBaseUrl).host.lowercase() in allowedHosts) { "api_host_not_allowed" }
    require(URI(webOrigin).host.lowercase() in allowedHosts) { "web_host_not_allowed" }
  }

  fun apiUrl(path: String): String {
    // apiBaseUrl has no trailing slash, so "/api/x" yields the base followed by "/api/x".
    require(path.startsWith("/api/")) { "api_path_required" }
    return "$apiBaseUrl$path"
  }

  fun isAllowedWebUrl(rawUrl: String?): Boolean {
    if (rawUrl.isNullOrBlank()) return false
    val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
    val origin = URI(webOrigin)
    if (!uri.scheme.equals(origin.scheme, ignoreCase = true)) return false
    // A URL without a host fails here, because null is never in the set.
    if (uri.host?.lowercase() !in allowedHosts) return false
    if (!uri.host.equals(origin.host, ignoreCase = true)) return false
    if (effectivePort(uri) != effectivePort(origin)) return false
    return uri.userInfo == null
  }

  private fun effectivePort(uri: URI): Int = when {
    uri.port >= 0 -> uri.port
    uri.scheme.equals("https", ignoreCase = true) -> 443
    else -> 80
  }

  private fun validateOrigin(value: String, label: String): String {
    require(value.isNotBlank()) { "${label}_missing" }
    val uri = runCatching { URI(value) }.getOrElse { error("${label}_invalid") }
    require(uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank()) { "${label}_invalid" }
    require(
      uri.userInfo == null &&
        (uri.path.isNullOrBlank() || uri.path == "/") &&
        uri.query == null &&
        uri.fragment == null
    ) { "${label}_must_be_origin" }
    // Trailing slashes are dropped so apiUrl can append paths that start with a slash.
    return value.trimEnd('/')
  }
}
