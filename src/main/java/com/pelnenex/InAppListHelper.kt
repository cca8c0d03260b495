/*
 * Reads the bundled iApp.xml asset with a SAX handler. Each inApp element adds one IApp to
 * InAppHelper.inAppsList, while itemK texts and the account value are collected on this object.
 * loadInAppSkus clears the lists, registers this object as the content handler and parses
 * synchronously. The callbacks then run in document order, so status becomes true only once the
 * closing inApps tag has been reached.
 */
package com.pelnenex

import android.content.Context
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import org.xml.sax.helpers.ParserAdapter
import javax.xml.parsers.SAXParserFactory

class InAppListHelper internal constructor() : DefaultHandler() {
    var status = false
    lateinit var currentValue: StringBuffer
    var account = "0"
    val itemsK = mutableListOf<String>()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        // Every start tag resets the buffer, so endElement sees only text read since the latest
        // opening tag, and text read before a nested child opens is dropped.
        this.currentValue = StringBuffer()

        if (localName == "inApp" && attributes != null) {
            // A missing or empty group becomes "0". Consumable wins when both flags are YES, and
            // absent flags give NON_CONSUMABLE.
            InAppHelper.inAppsList.add(
                IApp(sku = getAValue(attributes, "sku"),
                group = getAValue(attributes,"group").takeIf { it.isNotEmpty() } ?: "0",
                type =  when {
                    getAValue(attributes,"consumable") == "YES" -> TYPE.CONSUMABLE
                    getAValue(attributes,"subscription") == "YES" -> TYPE.SUBSCRIPTION
                    else -> TYPE.NON_CONSUMABLE
                }))
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        // When inApps closes, itemsK is reversed, so itemK values a, b, c are stored as c, b, a.
        when (localName) {
            "itemK" -> itemsK.add(currentValue.toString())
            "account" -> account = currentValue.toString()
            "inApps" -> { itemsK.reverse(); status = true }
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        this.currentValue.append(ch, start, length)
    }

    fun loadInAppSkus(context: Context) {
        // Clearing first stops repeated loads from duplicating entries in either list.
        InAppHelper.inAppsList.clear()
        itemsK.clear()
        val parser = SAXParserFactory.newInstance().newSAXParser()
        val reader = ParserAdapter(parser.parser)

        reader.contentHandler = this

        val inputStream = context.resources.assets.open("iApp.xml")
        val source = InputSource(inputStream)
        // Forces UTF-8 decoding of the asset, whatever the XML declaration says.
        source.encoding = "UTF-8"
        reader.parse(source)
    }

    private fun getAValue(attributes: Attributes, name: String) : String {
        // A missing attribute reads as an empty string, so callers compare against text and never
        // get null.
        return attributes.getValue(name) ?: ""
    }
}
