/*
 * Turns a pair into "key=value", with no escaping of either part.
 */
package com.miredex.freevpns.util

internal object QueryFormatter1 : (Pair<String, String>) -> CharSequence {
    override fun invoke(it: Pair<String, String>) = "${it.first}=${it.second}"
}
