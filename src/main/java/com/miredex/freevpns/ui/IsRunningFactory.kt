/*
 * A function object that returns a new MutableLiveData<Boolean> with no value set on every call.
 */
package com.miredex.freevpns.ui

import androidx.lifecycle.MutableLiveData

object IsRunningFactory: () -> MutableLiveData<Boolean> {
    override fun invoke() = MutableLiveData<Boolean>()
}
