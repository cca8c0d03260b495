/*
 * Checks how ForwardingWebChromeClient passes WebChromeClient events to a delegate and a client,
 * and how the value types TaggedId and ValueHolder behave. Recorder instances append their name,
 * and for progress events the value, to the shared calls list, so each test reads the order of
 * calls from it. JUnit builds a new test instance for every test method, so calls starts empty in
 * each test.
 */
package com.dralatec.traceback.reflect

import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TracebackTest {
    private val calls = ArrayList<String>()

    private inner class Recorder(private val name: String, private val answer: Boolean) : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) { calls.add("$name $newProgress") }
        override fun onJsTimeout(): Boolean { calls.add(name); return answer }
    }

    @Test
    fun eventGoesToDelegateThenClient() {
        // Delegate first, then client, each with the same progress value.
        ForwardingWebChromeClient(Recorder("client", false), Recorder("delegate", false)).onProgressChanged(null, 40)
        assertEquals(listOf("delegate 40", "client 40"), calls)
    }

    @Test
    fun returnValuesComeFromClientOrBase() {
        // The client's true wins over the delegate's false.
        assertTrue(ForwardingWebChromeClient(Recorder("client", true), Recorder("delegate", false)).onJsTimeout())
        // With no client the base class answers, whatever the delegate says.
        val alone = ForwardingWebChromeClient(null, Recorder("delegate", false))
        // WebChromeClient's own onJsTimeout answers true and its onJsAlert answers false, so these
        // results come from the base class.
        assertTrue(alone.onJsTimeout())
        assertFalse(alone.onJsAlert(null, "u", "m", null))
        // The first call reached both, delegate first; the second reached only the delegate, as
        // there is no client; onJsAlert isn't recorded by Recorder.
        assertEquals(listOf("delegate", "client", "delegate"), calls)
    }

    @Test
    fun delegateThrowIsLoggedNotPassedOn() {
        val error = IllegalStateException("delegate broke")
        val delegate = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) { throw error }
        }
        val client = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) { calls.add("client $title") }
        }
        ForwardingWebChromeClient(client, delegate).onReceivedTitle(null, "Home")
        // The client still runs after the delegate has thrown.
        assertEquals(listOf("client Home"), calls)
        // The very same exception object is logged at ERROR level.
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && it.throwable === error })
    }

    @Test
    fun callMethodUnknownNameIsNull() {
        // A method name that callMethod doesn't handle gives null.
        assertNull(ForwardingWebChromeClient(WebChromeClient(), WebChromeClient()).callMethod("client", listOf(), null, null))
    }

    @Test
    fun taggedIdKeepsNameAndCode() {
        val id = TaggedId.create("order", 42)!!
        assertEquals(42, id.code)
        assertTrue(id.toString().startsWith("order"))
        assertTrue(id.toString().endsWith("42"))
        // The 5 letters of the name, one separator character and the 2 digits of 42 make 8.
        assertEquals("order".length + 1 + 2, id.toString().length)
    }

    @Test
    fun valueHolderAsBooleanAndAsNumber() {
        for (falsy in listOf(null, false, 0, 0L, 0.0, "")) assertFalse("$falsy", ValueHolder(falsy).asBoolean())
        // Float 0 and Short 0 count as true, unlike the Int, Long and Double zeros above.
        for (truthy in listOf(true, -1, 3L, 0.5, "x", 0f, 0.toShort(), Any())) assertTrue("$truthy", ValueHolder(truthy).asBoolean())
        assertEquals(7, ValueHolder(7).asNumber())
        assertEquals(7L, ValueHolder(7L).asNumber())
        assertEquals(2.5, ValueHolder(2.5).asNumber())
        // asNumber passes on Int, Long and Double only; Float, Short and String give null.
        for (other in listOf(2.5f, 7.toShort(), "7")) assertNull("$other", ValueHolder(other).asNumber())
    }

    @Test
    fun valueHolderFlagsAreOnlySet() {
        val holder = ValueHolder("v")
        assertFalse(holder.isPending || holder.isLocked)
        // Both calls return the holder itself, so they can be chained.
        assertSame(holder, holder.markPending().lock())
        assertTrue(holder.isPending && holder.isLocked)
        // setVisible(false) leaves both flags set.
        holder.setVisible(false)
        assertTrue(holder.isPending && holder.isLocked)
    }

    @Test
    fun valueHolderToString() {
        val text = ValueHolder("abc").toString()
        val before = text.substringBefore("abc")
        // Text is wrapped in the same single character on both sides, while numbers and null are
        // printed bare.
        assertEquals(1, before.length)
        assertEquals(before + "abc" + before, text)
        assertEquals("12", ValueHolder(12).toString())
        assertEquals("null", ValueHolder(null).toString())
    }
}
