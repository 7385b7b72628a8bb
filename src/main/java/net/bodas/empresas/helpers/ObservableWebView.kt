/*
 * A plain WebView subclass, inflatable from layout XML through its two-argument constructor.
 */
package net.bodas.empresas.helpers

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class ObservableWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs)
