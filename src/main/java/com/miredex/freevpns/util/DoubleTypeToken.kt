/*
 * Gives Gson the Double type through a TypeToken subclass.
 */
package com.miredex.freevpns.util

import com.google.gson.reflect.TypeToken

internal class DoubleTypeToken : TypeToken<Double>()
