/*
 * Wraps two WebChromeClient instances so that each WebView chrome callback is first passed to a
 * delegate inside a try/catch and then handled by the primary client, or by the base
 * WebChromeClient behaviour when no client is set. Any Throwable from the delegate goes to
 * ErrorLogger.log with a shared tag string and a per-callback message string. Both strings are
 * rebuilt at run time by decodeString from a static char table that the class initializer fills.
 * The delegate's return values are dropped, so every result the WebView sees comes from the client
 * or from super. Through the JsBridgeHandler interface, callMethod hands out either wrapped
 * instance by name.
 */
package com.dralatec.traceback.reflect;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.util.List;

/**
 *  Wraps and forwards a {@link WebChromeClient} to report exceptions.
 */
public final class ForwardingWebChromeClient extends WebChromeClient implements JsBridgeHandler {



    /**
     * Primary handler whose return values are what the WebView receives. It may be null, in which
     * case each callback falls back to the WebChromeClient default via super. Exceptions it throws
     * are not caught here and reach the caller.
     */
    private WebChromeClient client;
    /**
     * Secondary handler called first in every callback, only for its side effects. Anything it
     * throws is caught and logged rather than propagated, including the NullPointerException
     * raised on each call if this field is null.
     */
    private WebChromeClient delegate;
    /**
     * Stores both references as given, with no null check, and neither field is reassigned
     * anywhere in this class.
     */
    public ForwardingWebChromeClient(WebChromeClient _client, WebChromeClient _delegate) {
        this.client = _client;
        this.delegate = _delegate;
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        // The delegate runs before the client, so a failure in it is logged without stopping or
        // changing the client's handling of the same event.
        try {
            delegate.onProgressChanged(webView, newProgress);
        }
        catch (Throwable e) {
            // The first decodeString call, 31 chars from offset 0, is the same tag in every
            // callback. The second picks a per-callback slice, here 38 chars from offset 31, which
            // ends at 69 where the next callback's slice begins. The final false argument is the
            // same in all calls.
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(38, 31, '\0').intern(), e, false);
        }
        // This null check chooses between the client and the base implementation. The same pattern
        // repeats in every callback below; some write the branches in the opposite order, but the
        // effect is the same.
        if (client != null) {
            client.onProgressChanged(webView, newProgress);
        } else {
            super.onProgressChanged(webView, newProgress);
        }
    }

    @Override
    public final void onReceivedTitle(WebView webView, String title) {
        try {
            delegate.onReceivedTitle(webView, title);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(36, 69, '\ucb90').intern(), e, false);
        }
        if (client == null) {
            super.onReceivedTitle(webView, title);
        } else {
            client.onReceivedTitle(webView, title);
        }
    }

    @Override
    public final void onReceivedIcon(WebView webView, Bitmap bitmap) {
        try {
            delegate.onReceivedIcon(webView, bitmap);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(35, 105, '\0').intern(), e, false);
        }
        if (client == null) {
            super.onReceivedIcon(webView, bitmap);
        } else {
            client.onReceivedIcon(webView, bitmap);
        }
    }

    @Override
    public final void onReceivedTouchIconUrl(WebView webView, String url, boolean precomposed) {
        try {
            delegate.onReceivedTouchIconUrl(webView, url, precomposed);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(43, 140, '\ud21a').intern(), e, false);
        }
        if (client == null) {
            super.onReceivedTouchIconUrl(webView, url, precomposed);
        } else {
            client.onReceivedTouchIconUrl(webView, url, precomposed);
        }
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        try {
            delegate.onShowCustomView(view, customViewCallback);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(37, 183, '\0').intern(), e, false);
        }
        if (client == null) {
            super.onShowCustomView(view, customViewCallback);
        } else {
            client.onShowCustomView(view, customViewCallback);
        }
    }

    @Override
    @Deprecated
    public final void onShowCustomView(View view, int requestedOrientation, CustomViewCallback customViewCallback) {
        try {
            delegate.onShowCustomView(view, requestedOrientation, customViewCallback);
        }
        catch (Throwable e) {
            // Both onShowCustomView overloads log the same message slice, 37 chars at offset 183,
            // so a log entry does not tell the two apart.
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(37, 183, '\0').intern(), e, false);
        }
        if (client == null) {
            super.onShowCustomView(view, requestedOrientation, customViewCallback);
        } else {
            client.onShowCustomView(view, requestedOrientation, customViewCallback);
        }
    }

    @Override
    public final void onHideCustomView() {
        try {
            delegate.onHideCustomView();
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(37, 220, '\0').intern(), e, false);
        }
        if (client == null) {
            super.onHideCustomView();
        } else {
            client.onHideCustomView();
        }
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        try {
            // The delegate's boolean is discarded, so only the client's or super's answer decides
            // whether a new window is created.
            delegate.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(35, 257, '\ue8ed').intern(), e, false);
        }
        return client == null ? super.onCreateWindow(webView, isDialog, isUserGesture, resultMsg) : client.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public final void onRequestFocus(WebView webView) {
        try {
            delegate.onRequestFocus(webView);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(35, 292, '\u279d').intern(), e, false);
        }
        if (client == null) {
            super.onRequestFocus(webView);
        } else {
            client.onRequestFocus(webView);
        }
    }

    @Override
    public final void onCloseWindow(WebView webView) {
        try {
            delegate.onCloseWindow(webView);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(34, 327, '\0').intern(), e, false);
        }
        if (client == null) {
            super.onCloseWindow(webView);
        } else {
            client.onCloseWindow(webView);
        }
    }

    @Override
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        try {
            // As with the other boolean callbacks, true from the delegate does not count as
            // handling the dialog. The returned value comes only from the client or super.
            delegate.onJsAlert(webView, url, message, jsResult);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(30, 361, '\ua3a2').intern(), e, false);
        }
        return client == null ? super.onJsAlert(webView, url, message, jsResult) : client.onJsAlert(webView, url, message, jsResult);
    }

    @Override
    public final boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
        try {
            delegate.onJsConfirm(webView, url, message, jsResult);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(32, 391, '\ub772').intern(), e, false);
        }
        return client == null ? super.onJsConfirm(webView, url, message, jsResult) : client.onJsConfirm(webView, url, message, jsResult);
    }

    @Override
    public final boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        try {
            delegate.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(31, 423, '\u9e7a').intern(), e, false);
        }
        return client == null ? super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult) : client.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
    }

    @Override
    public final boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult jsResult) {
        try {
            delegate.onJsBeforeUnload(webView, url, message, jsResult);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(37, 454, '\0').intern(), e, false);
        }
        return client == null?super.onJsBeforeUnload(webView, url, message, jsResult):client.onJsBeforeUnload(webView, url, message, jsResult);
    }

    @Override
    @Deprecated
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        try {
            delegate.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }
        catch (Throwable e) {
            // This message slice spans 44 chars from offset 491 and ends at 535, the offset used
            // by the next callback.
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(44, 491, '\0').intern(), e, false);
        }
        if (client != null) {
            client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        } else {
            super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }
    }

    @Override
    @Deprecated
    public final void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        try {
            delegate.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(45, 535, '\u6426').intern(), e, false);
        }
        if (client != null) {
            client.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        } else {
            super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        }
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        try {
            delegate.onGeolocationPermissionsShowPrompt(origin, callback);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(55, 580, '\0').intern(), e, false);
        }
        if (client != null) {
            client.onGeolocationPermissionsShowPrompt(origin, callback);
        } else {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    @Override
    public final void onGeolocationPermissionsHidePrompt() {
        try {
            delegate.onGeolocationPermissionsHidePrompt();
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(55, 635, '\0').intern(), e, false);
        }
        if (client == null) {
            super.onGeolocationPermissionsHidePrompt();
        } else {
            client.onGeolocationPermissionsHidePrompt();
        }
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        try {
            delegate.onPermissionRequest(permissionRequest);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(40, 690, '\u29b1').intern(), e, false);
        }
        if (client == null) {
            super.onPermissionRequest(permissionRequest);
        } else {
            client.onPermissionRequest(permissionRequest);
        }
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        try {
            delegate.onPermissionRequestCanceled(permissionRequest);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(48, 730, '\u4c49').intern(), e, false);
        }
        if (client == null) {
            super.onPermissionRequestCanceled(permissionRequest);
        } else {
            client.onPermissionRequestCanceled(permissionRequest);
        }
    }

    @Override
    @Deprecated
    public final boolean onJsTimeout() {
        try {
            delegate.onJsTimeout();
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(32, 778, '\ub9f7').intern(), e, false);
        }
        return client == null?super.onJsTimeout():client.onJsTimeout();
    }

    @Override
    @Deprecated
    public final void onConsoleMessage(String message, int lineNumber, String sourceId) {
        try {
            delegate.onConsoleMessage(message, lineNumber, sourceId);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(37, 810, '\u7a3e').intern(), e, false);
        }
        if (client != null) {
            client.onConsoleMessage(message, lineNumber, sourceId);
        } else {
            super.onConsoleMessage(message, lineNumber, sourceId);
        }
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        try {
            delegate.onConsoleMessage(consoleMessage);
        }
        catch (Throwable e) {
            // Shares the message slice at offset 810 with the deprecated three-argument overload,
            // so both overloads log the same text.
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(37, 810, '\u7a3e').intern(), e, false);
        }
        return client == null?super.onConsoleMessage(consoleMessage):client.onConsoleMessage(consoleMessage);
    }

    @Override
    public final Bitmap getDefaultVideoPoster() {
        try {
            // The delegate's Bitmap is fetched only so that its exceptions surface, then it is
            // thrown away. The poster returned is the client's or super's.
            delegate.getDefaultVideoPoster();
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(42, 847, '\u7978').intern(), e, false);
        }
        return client == null?super.getDefaultVideoPoster():client.getDefaultVideoPoster();
    }

    @Override
    public final View getVideoLoadingProgressView() {
        try {
            delegate.getVideoLoadingProgressView();
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(48, 889, '\u522b').intern(), e, false);
        }
        return client == null?super.getVideoLoadingProgressView():client.getVideoLoadingProgressView();
    }

    @Override
    public final void getVisitedHistory(ValueCallback<String[]> valueCallback) {
        try {
            delegate.getVisitedHistory(valueCallback);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(38, 937, '\u536f').intern(), e, false);
        }
        if (client == null) {
            super.getVisitedHistory(valueCallback);
        } else {
            client.getVisitedHistory(valueCallback);
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        try {
            delegate.onShowFileChooser(webView, valueCallback, fileChooserParams);
        }
        catch (Throwable e) {
            ErrorLogger.log(decodeString(31, 0, '\uc831').intern(), decodeString(38, 975, '\u13a9').intern(), e, false);
        }
        return client == null ? super.onShowFileChooser(webView, valueCallback, fileChooserParams) : client.onShowFileChooser(webView, valueCallback, fileChooserParams);
    }



    /**
     * Maps a bridge method name to one of the two wrapped clients. The params, call and callback
     * arguments are never read. A null name throws NullPointerException from hashCode, which is
     * not caught.
     */
    @Override
    public final Object callMethod(String _methodName, List<Object> _params,
                                   BridgeCall _call, BridgeCallback _callback) {

        // -1 marks an unknown name and leads to the default branch, which returns null.
        int target = -1;
        // Switching on hashCode picks a candidate first. The equals check inside each case rejects
        // a different string that has the same hash. A name matching neither decoded string leaves
        // target at -1.
        switch (_methodName.hashCode()) {
            case 1442029578:
                if (_methodName.equals(decodeString(25, 1013, '\ue422').intern())) {
                    target = 0;
                }
                break;
            case 1395849045:
                // This 20-char slice at offset 1038 ends exactly at 1058, the table length, so it
                // is the last slice in the table.
                if (_methodName.equals(decodeString(20, 1038, '\0').intern())) {
                    target = 1;
                }
                break;
        }

        // Target 0 returns the client field and 1 the delegate field, and either may be null. So a
        // null result does not by itself mean the name was unknown.
        switch (target) {
            case 0:
                return client;
            case 1:
                return delegate;
            default:
                return null;
        }
    }


    /**
     * Multiplier mixed into each decoded char as i * decodeKey, so its effect differs at each
     * position within a string. It is set once in the static block.
     */
    private static long decodeKey;

    /**
     * Source chars for every decodeString call. Slices are addressed by offset and length and must
     * fit inside its 1058 entries.
     */
    private static char[] decodeTable;

    static {
        try {
            // 1058 chars are filled from 2116 bytes, two bytes per char.
            char[] buf = new char[1058];

            // ISO-8859-1 turns each of the 2116 source chars into exactly one byte. asCharBuffer
            // then joins each consecutive byte pair into one char, high byte first because
            // ByteBuffer defaults to big-endian order, giving 2116 / 2 = 1058 chars.
            ByteBuffer.wrap(new String(new char[2116]).getBytes("ISO-8859-1")).asCharBuffer().get(buf, 0, 1058);

            decodeTable = buf;
            decodeKey = -643066896520354601L;
        } catch (Throwable t) {
            // getBytes declares the checked UnsupportedEncodingException. rethrow lets it leave
            // the initializer unwrapped, and the class then fails to initialize.
            throw rethrow(t);
        }
    }


    // XOR-decodes len chars of decodeTable starting at offset.
    private static String decodeString(int len, int offset, char xorWith) {
        // One output char is made per requested position. A len of 0 yields an empty string, and
        // offset + len above 1058 throws ArrayIndexOutOfBoundsException.
        char[] buf = new char[len];
        for (int i = 0; i < len; i++) {
            // i * decodeKey is a long, so the XOR is computed in 64 bits and the cast to char
            // keeps only the low 16 bits. At i = 0 the key term is zero, so the first char is just
            // the table entry XORed with xorWith. When xorWith is '\0', only the key term changes
            // each char.
            buf[i] = (char) (decodeTable[offset + i] ^ i * decodeKey ^ xorWith);
        }
        return new String(buf);
    }


    /**
     * The cast to a type parameter is erased, so t is thrown as is, even when it is a checked
     * exception, without being declared or wrapped. It never returns normally; the
     * RuntimeException return type only lets callers write throw rethrow(t) so the compiler sees
     * that the block cannot complete.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
