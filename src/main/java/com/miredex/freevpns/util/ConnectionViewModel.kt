/*
 * Exposes a connection list as read-only LiveData; updateConnections sets it directly, so it must
 * run on the main thread, and a null list is stored as is.
 */
package com.miredex.freevpns.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.miredex.freevpns.model.Connection

class ConnectionViewModel : ViewModel() {
    private val _connectionsLiveData = MutableLiveData<List<Connection>>()
    val connectionsLiveData: LiveData<List<Connection>> get() = _connectionsLiveData

    fun updateConnections(newConnections: List<Connection>?) {
        _connectionsLiveData.value = newConnections
    }
}
