package com.miredex.freevpns.ui

import androidx.appcompat.app.AppCompatActivity
import com.miredex.freevpns.databinding.ActivityCoreBinding
import com.miredex.freevpns.model.ConnectionResponse
import com.miredex.freevpns.util.Helper
import com.miredex.freevpns.util.MmkvManager
import com.miredex.freevpns.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoreActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCoreBinding
    var pingResult = mutableListOf<Pair<String, Long>>()

    private suspend fun handleConnectionResponse(config: ConnectionResponse) {
        delay(100)
        get_config?.cancel()
        withContext(Dispatchers.Main) {
            iLog("3036")
            delay(100)
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    iLog("3037")
                    try {
                        val servers = config.connections
                        // A null or empty list skips the import and goes to connectToVpn; any
                        // exception below does the same.
                        if (servers.isNullOrEmpty())
                        {
                            get_config.cancel()
                            iLog("3039")
                            connectToVpn()
                            iLog("3040")
                        } else {
                            Helper.set(config.connections)
                            Helper.importByList()
                            delay(100)
                            checkAndConnect()
                            iLog("3038")
                        }
                    } catch (e: Exception) {
                        logger("crash")
                        iLog("3041")
                        get_config.cancel()
                        connectToVpn()
                    }
                }
            }
        }
    }

    private suspend fun checkAndConnectWithDelay() {
        //ping servers
        realTestAll()
        binding.mainInclude.bConnect.isEnabled = true
        connectionHandler(1)

        logger("2")
        var pingTime = 15000L

        // Fixed 15000 ms wait so results from realTestAll can collect in pingResult before it is
        // read.
        delay(pingTime)

        logger("3")
        logger("4")
        // No result after the wait wipes the stored servers and takes the connectToVpn fallback.
        if (pingResult.size <= 0) {
            Helper.set(emptyList())
            MmkvManager.removeAllServer()
            connectToVpn()
        } else {
            // Sorted ascending by the Long value, so index 0 is the lowest; e.g.
            // [("a",300),("b",120)] selects "b".
            pingResult = pingResult.sortedBy { it.second }.toMutableList()
            mainStorage.encode("SELECTED_SERVER", pingResult[0].first)
            // Cleared so the next round starts empty.
            pingResult.clear()
            startV2Ray()
            delay(1000)
            requestToConnect = true
            logger("5")
            userConnectedToVPN()
        }
    }

    private suspend fun connectionHandlerStop()
    {
        Utils.stopVService(this)
        // connectionHandler(0) runs on Main only after stopVService returns.
        withContext(Dispatchers.Main) {
            connectionHandler(0)
        }
    }

    private suspend fun resetConnectionHandler()
    {
        connectionHandler(0)
    }

    companion object {
        var requestToConnect: Boolean? = false
    }

}
