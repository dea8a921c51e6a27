/*
 * Makes a multipart text part typed text/plain with the UTF-8 charset, so non-ASCII text is sent
 * as UTF-8.
 */
package com.ixbetro.android.gradle.http

import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MIME
import org.apache.http.entity.mime.content.StringBody

class UtfStringBody extends StringBody {

    UtfStringBody(String text) {
        super(text, ContentType.create("text/plain", MIME.UTF8_CHARSET))
    }
}
