/*
 * The same join as QueryFormatter1, so ("a","1") gives "a=1".
 */
package com.miredex.freevpns.util

internal object QueryFormatter2 : (Pair<String, String>) -> CharSequence {
    override fun invoke(it: Pair<String, String>) = "${it.first}=${it.second}"
}
