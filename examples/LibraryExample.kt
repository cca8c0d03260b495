// Uses the traceback library: a WebChromeClient wrapped with a delegate that throws, and two values.
// Run: mvn -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
package example

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.dralatec.traceback.reflect.ForwardingWebChromeClient
import com.dralatec.traceback.reflect.TaggedId
import com.dralatec.traceback.reflect.ValueHolder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun run() {
        val client = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) = println("client: progress $newProgress")
            override fun onReceivedTitle(view: WebView, title: String) = println("client: title $title")
        }
        val delegate = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) = throw IllegalStateException("delegate failed on $title")
        }
        val webView = WebView(RuntimeEnvironment.getApplication())
        // The wrapper passes each event to the delegate first and then to the client.
        webView.webChromeClient = ForwardingWebChromeClient(client, delegate)
        // The delegate keeps the base onProgressChanged, so only the client prints here.
        webView.webChromeClient!!.onProgressChanged(webView, 100)
        // The delegate throws, but the wrapper logs the exception at error level and still calls
        // the client, so the client's title line is printed and nothing reaches this call.
        webView.webChromeClient!!.onReceivedTitle(webView, "Home")
        // Prints the exception that the wrapper logged for the delegate.
        ShadowLog.getLogs().filter { it.throwable != null }.forEach { println("log: ${it.throwable}") }

        // code is the number given to create, here 42.
        println("TaggedId code: " + TaggedId.create("order", 42)!!.code)
        val value = ValueHolder(3L)
        // A non-zero Long counts as true and asNumber returns it as the same Long, while toString
        // gives just 3.
        println("ValueHolder: $value asBoolean=${value.asBoolean()} asNumber=${value.asNumber()}")
    }
}
