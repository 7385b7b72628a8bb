/*
 * Shows one URL in a bare WebView with no client set; the URL comes from the ExternalActivity\$Url
 * extra, and without it onCreate throws.
 */
package net.bodas.empresas.views.activities

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class ExternalActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("ExternalActivity\$Url")!!)
    }
}
