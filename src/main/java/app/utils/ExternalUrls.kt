/*
 * Holds the link suffixes that mark a URL as a document popup.
 */
package app.utils

object ExternalUrls {
    // Documents that the system opens rather than the WebView.
    val popupUrls = listOf(".pdf", ".doc", ".docx")
}
