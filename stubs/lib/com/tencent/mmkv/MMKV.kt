// Stand-in for MMKV (com.tencent:mmkv): its native library cannot load on the JVM. One key-value
// store per id, kept in memory and saved under the app's files dir; like the real one it is a
// SharedPreferences and its own Editor. The crypt key is taken and not used.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Every handle reads and writes the shared stores map under its id, so two handles with one id see
 * the same values; each put is already applied, so commit and apply do nothing more.
 */
class MMKV private constructor(private val id: String) : SharedPreferences, SharedPreferences.Editor {

    /**
     * Before initialize sets root, a store lives only in memory and nothing is saved, whereas MMKV
     * throws if it was not initialized first.
     */
    private val values: MutableMap<String, Any> get() = stores.getOrPut(id) { load(id) }

    private fun put(key: String, value: Any?): Boolean {
        synchronized(stores) {
            if (value == null) values.remove(key) else values[key] = value
            root?.let { dir ->
                dir.mkdirs()
                // Every write serializes the whole map again and rewrites its file at once, unlike
                // MMKV's memory-mapped file.
                ObjectOutputStream(File(dir, id).outputStream()).use { it.writeObject(HashMap(values)) }
            }
        }
        return true
    }

    fun encode(key: String, value: String?) = put(key, value)
    fun encode(key: String, value: Boolean) = put(key, value)
    fun encode(key: String, value: Int) = put(key, value)
    fun encode(key: String, value: Long) = put(key, value)
    fun decodeString(key: String): String? = values[key] as? String
    fun decodeString(key: String, defaultValue: String?): String? = decodeString(key) ?: defaultValue
    fun decodeBool(key: String, defaultValue: Boolean = false) = values[key] as? Boolean ?: defaultValue

    override fun getAll(): MutableMap<String, *> = HashMap(values)
    override fun getString(key: String, defValue: String?) = decodeString(key, defValue)
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defValues: MutableSet<String>?) = values[key] as? MutableSet<String> ?: defValues
    override fun getInt(key: String, defValue: Int) = values[key] as? Int ?: defValue
    override fun getLong(key: String, defValue: Long) = values[key] as? Long ?: defValue
    override fun getFloat(key: String, defValue: Float) = values[key] as? Float ?: defValue
    override fun getBoolean(key: String, defValue: Boolean) = decodeBool(key, defValue)
    override fun contains(key: String) = values.containsKey(key)
    override fun edit() = this
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {}
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {}

    override fun putString(key: String, value: String?) = apply { put(key, value) }
    override fun putStringSet(key: String, values: MutableSet<String>?) = apply { put(key, values?.let { HashSet(it) }) }
    override fun putInt(key: String, value: Int) = apply { put(key, value) }
    override fun putLong(key: String, value: Long) = apply { put(key, value) }
    override fun putFloat(key: String, value: Float) = apply { put(key, value) }
    override fun putBoolean(key: String, value: Boolean) = apply { put(key, value) }
    override fun remove(key: String) = apply { put(key, null) }
    override fun clear() = apply { values.keys.toList().forEach { put(it, null) } }
    override fun commit() = true
    override fun apply() {}

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private var root: File? = null
        private val stores = ConcurrentHashMap<String, MutableMap<String, Any>>()

        @Suppress("UNCHECKED_CAST")
        private fun load(id: String): MutableMap<String, Any> = ConcurrentHashMap<String, Any>().apply {
            val file = root?.let { File(it, id) }
            if (file != null && file.exists()) putAll(ObjectInputStream(file.inputStream()).use { it.readObject() as Map<String, Any> })
        }

        /** Points every store at this app's files dir; stores are read again from there. */
        @JvmStatic
        fun initialize(context: Context): String {
            root = File(context.filesDir, "mmkv")
            stores.clear()
            return root!!.path
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int, cryptKey: String? = null) = MMKV(mmapID)

        @JvmStatic
        fun defaultMMKV() = MMKV("mmkv.default")
    }
}
