/*
 * Reads, backs up, restores and clears IAB TCF consent values kept in the app's default
 * SharedPreferences, together with values kept in a separate CMP preferences file. Every public
 * method resolves both stores from Utils.activity on each call, so nothing is cached between
 * calls. The TcfKey and CmpKey enums drive private copy helpers: fromPrefToJson turns stored
 * values into JSON for exportBackup and the getters, and fromJsonToPref does the reverse for
 * importBackup. Backup JSON has the shape {"tcf": {...}, "cmp": {...}}, where tcf properties use
 * the raw preference names and cmp properties use each CmpKey's storeKey.
 */
package com.cydevan.beacon.tcfconsent

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject

object Inspector {

    /**
     * Internal class. Encapsulates TC/AC String preference keys.
     */
    private enum class TcfKey(val key: String, val type: DataType)
    {
        /**
         * Each key string is both the preference name and the property name inside the backup's
         * tcf object, so renaming it changes the backup format; type must match how the value is
         * really stored, or the typed SharedPreferences getter fails.
         */
        CMP_SDK_ID("IABTCF_CmpSdkID", DataType.INT),
        CMP_SDK_VERSION("IABTCF_CmpSdkVersion", DataType.INT),
        TCF_VERSION("IABTCF_PolicyVersion", DataType.INT),
        CONSENT_STRING("IABTCF_TCString", DataType.STRING),
        GDPR_STATUS("IABTCF_gdprApplies", DataType.INT),
        PURPOSE_ONE_TREATMENT("IABTCF_PurposeOneTreatment", DataType.INT),
        SPECIAL_FEATURES("IABTCF_SpecialFeaturesOptIns", DataType.STRING),
        PUBLISHER_COUNTRY("IABTCF_PublisherCC", DataType.STRING),
        PUBLISHER_CONSENTS("IABTCF_PublisherConsent", DataType.STRING),
        PUBLISHER_INTERESTS("IABTCF_PublisherLegitimateInterests", DataType.STRING),
        PUBLISHER_CUSTOM_CONSENTS("IABTCF_PublisherCustomPurposesConsents", DataType.STRING),
        PUBLISHER_CUSTOM_INTERESTS("IABTCF_PublisherCustomPurposesLegitimateInterests", DataType.STRING),
        PURPOSE_CONSENTS("IABTCF_PurposeConsents", DataType.STRING),
        PURPOSE_INTERESTS("IABTCF_PurposeLegitimateInterests", DataType.STRING),
        VENDOR_CONSENTS("IABTCF_VendorConsents", DataType.STRING),
        VENDOR_INTERESTS("IABTCF_VendorLegitimateInterests", DataType.STRING),
        UI_STANDARD_TEXT("IABTCF_UseNonStandardTexts", DataType.INT),
        EXT_GOOGLE_NONSTANDARD_STACKS("IABTCF_UseNonStandardStacks", DataType.INT),
        EXT_GOOGLE_IDFA_FLOW("IABTCF_idfaFlowControl", DataType.INT),
        EXT_GOOGLE_RECORD_UID("IABTCF_UserConsentRecordId", DataType.STRING),
        /**
         * This raw value is also split into vendor IDs by getAdditionalConsentsData.
         */
        EXT_GOOGLE_ADDITIONAL_CONSENTS("IABTCF_AddtlConsent", DataType.STRING),
    }

    /**
     * Internal class. Encapsulates CMP preference keys.
     */
    private enum class CmpKey(val cmpKey: String, val storeKey: String) {
        /**
         * cmpKey is the name inside the CMP preferences file, storeKey the property name in the
         * backup's cmp object; the two differ for OPTIONS_STATUS and STORED_KEYS.
         */
        CONSENT_STATUS("consent_status", "consent_status"),
        OPTIONS_STATUS("privacy_options_requirement_status", "options_status"),
        STORED_INFO("stored_info", "stored_info"),
        STORED_KEYS("written_values", "stored_keys"),
    }

    /**
     * Internal. Data types that can be encountered from backups to not to fail on unexpected.
     */
    private enum class DataType {
        STRING,
        BOOLEAN,
        INT,
        LONG,
        FLOAT,
        /**
         * ARRAY pairs a SharedPreferences string set with a JSON array of strings.
         */
        ARRAY,
    }

    // Preferences file of the Google CMP SDK
    private const val GOOGLE_PREFS_NAME = "__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__"

    /**
     * Top-level property names of the backup JSON; importBackup requires both to hold JSON
     * objects.
     */
    private const val KEY_CMP = "cmp"
    private const val KEY_TCF = "tcf"
    private const val TAG = "BeaconConsentSDK"

    /**
     * Import backup of TCF data from JSON.
     * @param json TCF backup data
     */
    @JvmStatic
    fun importBackup(json: String) {
        // Info logs are gated by Log.isEnabled, while debug logs that print full consent data also
        // need Utils.isDebug.
        if (Log.isEnabled()) {
            Log.i(TAG, "Importing TCF consent backup from JSON data.")
        }

        if (Log.isEnabled() && Utils.isDebug()) {
            Log.d(TAG, "JSON backup data: $json")
        }

        val activity = Utils.activity

        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val cmpPrefs = activity.getSharedPreferences(GOOGLE_PREFS_NAME, Context.MODE_PRIVATE)

        // Any parse error or missing section is caught here and only logged, so the caller gets no
        // signal that the import failed.
        val result: Result<Unit> = runCatching {
            val jsonObject = JSONObject(json)

            // process TCF
            val tcfObj = jsonObject.getJSONObject(KEY_TCF)
            // The TCF editor is applied before the cmp section is looked up, so a backup with a
            // valid tcf object but no cmp object still writes its TCF values.
            with (defaultPrefs.edit()) {
                TcfKey.entries.forEach {
                    fromJsonToPref(tcfObj, it, this)
                }
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously.
                apply()
            }

            // process CMP
            val cmpObj = jsonObject.getJSONObject(KEY_CMP)
            with (cmpPrefs.edit()) {
                CmpKey.entries.forEach {
                    fromJsonToPref(cmpObj, it, this)
                }
                apply()
            }
        }

        // Logged even when Log.isEnabled is false.
        result.onFailure {
            Log.e(TAG, "Failed to import TCF consent backup from JSON data.", it)
        }

        if (result.isSuccess) {
            if (Log.isEnabled() && Utils.isDebug()) {
                Log.d(TAG, "Successfully imported TCF consent backup from JSON data.")
            }
        }
    }

    /**
     * Backup TC/AC data as JSON for easy restore.
     */
    @JvmStatic
    fun exportBackup(): String {
        if (Log.isEnabled()) {
            Log.i(TAG, "Exporting backup of TCF consent as JSON data.")
        }

        val activity = Utils.activity
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val cmpPrefs: SharedPreferences = activity.getSharedPreferences(GOOGLE_PREFS_NAME, Context.MODE_PRIVATE)

        // Keys absent from preferences are left out, so an empty store exports
        // {"tcf":{},"cmp":{}}.
        val tcfObj = JSONObject().apply {
            TcfKey.entries.forEach {
                fromPrefToJson(defaultPrefs, it, this)
            }
        }
        val cmpObj = JSONObject().apply {
            CmpKey.entries.forEach {
                fromPrefToJson(cmpPrefs, it, this)
            }
        }

        // Same layout importBackup reads, so this output can be passed straight back to it.
        val result = JSONObject().apply {
            put(KEY_TCF, tcfObj)
            put(KEY_CMP, cmpObj)
        }.toString()

        if (Log.isEnabled() && Utils.isDebug()) {
            Log.d(TAG, "Exported backup of TCF consent as JSON data: $result.")
        }

        return result
    }

    /**
     * Clears all TCF and CMP data.
     */
    @JvmStatic
    fun clearData() {
        if (Log.isEnabled()) {
            Log.i(TAG, "Clearing all known TCF consent data on this device.")
        }

        val activity = Utils.activity

        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val cmpPrefs = activity.getSharedPreferences(GOOGLE_PREFS_NAME, Context.MODE_PRIVATE)

        // clear TCF data
        with (defaultPrefs.edit()){
            // Only the known TCF keys are removed; other entries in the app's default preferences
            // stay.
            TcfKey.entries.forEach {
                remove(it.key)
            }
            apply()
        }

        // clear CMP data
        with (cmpPrefs.edit()) {
            // Unlike the TCF step, this empties the whole CMP file, including keys not listed in
            // CmpKey.
            clear()
            apply()
        }

        if (Log.isEnabled() && Utils.isDebug()) {
            Log.d(TAG, "Cleared all known TCF consent data on this device.")
        }
    }

    /**
     * Return a JSON string of TCF and CMP SDK version data
     */
    @JvmStatic
    fun getVersionData(): String {
        if (Log.isEnabled()) {
            Log.i(TAG, "Gathering TCF and CMP SDK version data.")
        }

        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        // Only stored keys appear, under their raw preference names; with nothing stored the
        // result is "{}".
        val json = JSONObject().apply {
            fromPrefToJson(defaultPrefs, TcfKey.TCF_VERSION, this)
            fromPrefToJson(defaultPrefs, TcfKey.CMP_SDK_ID, this)
            fromPrefToJson(defaultPrefs, TcfKey.CMP_SDK_VERSION, this)
        }
        val result = json.toString()

        if (Log.isEnabled() && Utils.isDebug()) {
            Log.d(TAG, "Gathered TCF and CMP SDK version data: $result.")
        }

        return result
    }

    /**
     * Return whether GDPR applies according to the stored GDPR status
     */
    @JvmStatic
    fun gdprApplies(): Boolean {
        if (Log.isEnabled()) {
            Log.i(TAG, "Gathering TCF consent GDPR status.")
        }

        val key = TcfKey.GDPR_STATUS.key
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        // Int.MIN_VALUE as fallback means a missing key reads as false; only a stored 1 gives
        // true, so 0 or any other number is false too.
        return defaultPrefs.getInt(key, Int.MIN_VALUE) == 1
    }

    /**
     * Return a raw TCF string
     */
    @JvmStatic
    fun getTcfString(): String {
        if (Log.isEnabled()) {
            Log.i(TAG, "Gathering TCF consent string.")
        }

        val key = TcfKey.CONSENT_STRING.key
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        // Returns an empty string when no TC string is stored.
        return defaultPrefs.getString(key, null) ?: ""
    }

    /**
     * Return JSON string of purposes and relevant blobs
     */
    @JvmStatic
    fun getPurposesData(): String {
        if (Log.isEnabled()) {
            Log.i(TAG, "Gathering TCF consent purposes data.")
        }

        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        // Same pattern as getVersionData: an object of whichever of the three keys are stored.
        val json = JSONObject().apply {
            fromPrefToJson(defaultPrefs, TcfKey.PURPOSE_CONSENTS, this)
            fromPrefToJson(defaultPrefs, TcfKey.PURPOSE_INTERESTS, this)
            fromPrefToJson(defaultPrefs, TcfKey.PURPOSE_ONE_TREATMENT, this)
        }
        val result = json.toString()

        if (Log.isEnabled() && Utils.isDebug()) {
            Log.d(TAG, "Gathered TCF consent purposes data: $result.")
        }

        return result
    }

    /**
     * Return JSON string of publisher data
     */
    @JvmStatic
    fun getPublisherData(): String {
        if (Log.isEnabled()) {
            Log.i(TAG, "Gathering TCF consent publisher data.")
        }

        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        // Country code plus the four publisher consent and interest blobs, each included only when
        // present.
        val json = JSONObject().apply {
            fromPrefToJson(defaultPrefs, TcfKey.PUBLISHER_COUNTRY, this)
            fromPrefToJson(defaultPrefs, TcfKey.PUBLISHER_CONSENTS, this)
            fromPrefToJson(defaultPrefs, TcfKey.PUBLISHER_INTERESTS, this)
            fromPrefToJson(defaultPrefs, TcfKey.PUBLISHER_CUSTOM_CONSENTS, this)
            fromPrefToJson(defaultPrefs, TcfKey.PUBLISHER_CUSTOM_INTERESTS, this)
        }
        val result = json.toString()

        if (Log.isEnabled() && Utils.isDebug()) {
            Log.d(TAG, "Gathered TCF consent publisher data: $result.")
        }

        return result
    }

    /**
     * Return JSON string of vendors ID and blobs
     */
    @JvmStatic
    fun getVendorsData(): String {
        if (Log.isEnabled()) {
            Log.i(TAG, "Gathering TCF consent vendors data.")
        }

        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        // Holds the two vendor blobs when stored; the vendor IDs inside them are not parsed here.
        val json = JSONObject().apply {
            fromPrefToJson(defaultPrefs, TcfKey.VENDOR_CONSENTS, this)
            fromPrefToJson(defaultPrefs, TcfKey.VENDOR_INTERESTS, this)
        }
        val result = json.toString()

        if (Log.isEnabled() && Utils.isDebug()) {
            Log.d(TAG, "Gathered TCF consent vendors data: $result.")
        }

        return result
    }

    /**
     * Return a raw encoded string of ACString format
     */
    @JvmStatic
    fun getAdditionalConsentsString(): String {
        if (Log.isEnabled()) {
            Log.i(TAG, "Gathering CMP SDK non-TCF-compliant vendors string.")
        }

        val key = TcfKey.EXT_GOOGLE_ADDITIONAL_CONSENTS.key
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        // Returns the stored AC string unchanged, or an empty string when absent.
        return defaultPrefs.getString(key, null) ?: ""
    }

    /**
     * Return a JSON string of additional consents data
     */
    @JvmStatic
    fun getAdditionalConsentsData(): String {
        if (Log.isEnabled()) {
            Log.i(TAG, "Gathering CMP SDK non-TCF-compliant vendors data.")
        }

        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        // Stays empty, giving "[]", whenever the stored value is missing, empty or fails the
        // checks below.
        val arr = JSONArray()

        defaultPrefs.getString(TcfKey.EXT_GOOGLE_ADDITIONAL_CONSENTS.key, null)?.let { value ->
            if (value.isNotEmpty()) {
                // Example: "2~1.35.41~dv.9.21" splits into ["2", "1.35.41", "dv.9.21"]; parts[0]
                // is the version and parts[1] the vendor list.
                val parts = value.split('~')

                // version, vendors
                if (parts.size > 1
                    && (parts[0] == "1" || parts[0] == "2")
                    && !parts[1].startsWith("dv.")
                ) {
                    // Empty pieces and non-digit pieces are dropped, so "1..35.x" gives [1, 35]
                    // and "1~" gives [].
                    val vendors = parts[1].split('.').filter {
                        it.isNotBlank() && TextUtils.isDigitsOnly(it)
                    }

                    vendors.forEach {
                        arr.put(Integer.parseInt(it))
                    }
                }
            }
        }

        val result = arr.toString()

        if (Log.isEnabled() && Utils.isDebug()) {
            Log.d(TAG, "Gathered CMP SDK non-TCF-compliant vendors data: $result.")
        }

        return result
    }

    /**
     * Return the consent record ID
     */
    @JvmStatic
    fun getRecordUid(): String {
        if (Log.isEnabled()) {
            Log.i(TAG, "Gathering CMP SDK consent record ID.")
        }

        val key = TcfKey.EXT_GOOGLE_RECORD_UID.key
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        // Returns an empty string when no record ID is stored.
        return defaultPrefs.getString(key, null) ?: ""
    }

    /**
     * Internal. Writes preference data into JSON.
     * @param from Prefs to read the data.
     * @param key What value to write.
     * @param to JSON where to write data.
     */
    private fun fromPrefToJson(from: SharedPreferences, key: TcfKey, to: JSONObject) {
        // only write values that we have
        if (!from.contains(key.key)) {
            // Skipping here keeps absent keys out of the JSON instead of writing the fallback
            // values below.
            return
        }

        // Each branch mirrors a branch of the TcfKey fromJsonToPref, so exported values read back
        // with the same type.
        when(key.type) {
            DataType.STRING -> to.putOpt(key.key, from.getString(key.key, null))
            DataType.BOOLEAN -> to.putOpt(key.key, from.getBoolean(key.key, false))
            // The Int.MIN_VALUE fallback is never written, since the key is known to exist.
            DataType.INT -> to.putOpt(key.key, from.getInt(key.key, Int.MIN_VALUE))
            DataType.LONG -> to.putOpt(key.key, from.getLong(key.key, Long.MIN_VALUE))
            DataType.FLOAT -> to.putOpt(key.key, from.getFloat(key.key, Float.MIN_VALUE))
            DataType.ARRAY -> {
                val set = from.getStringSet(key.key, null)
                // filterNotNull drops null members of the set before it becomes a JSON array.
                val arr = JSONArray(set?.toList()?.filterNotNull())
                to.putOpt(key.key, arr)
            }
        }
    }

    /**
     * Internal. Writes JSON into preferences.
     * @param from JSON to read the data.
     * @param key What value to write.
     * @param to Prefs where to write data.
     */
    private fun fromJsonToPref(from: JSONObject, key: TcfKey, to: SharedPreferences.Editor) {
        // A key missing from the backup or set to JSON null is skipped, so the existing preference
        // keeps its current value rather than being removed.
        if (from.has(key.key) && !from.isNull(key.key)) {
            when (key.type) {
                DataType.STRING -> {
                    // org.json getString coerces non-string values, so a number 5 in the backup is
                    // stored as "5".
                    val value = runCatching { from.getString(key.key) }.getOrNull()
                    to.putString(key.key, value)
                }
                DataType.BOOLEAN -> {
                    val value = runCatching { from.getBoolean(key.key) }.getOrNull()
                    if (value != null) {
                        to.putBoolean(key.key, value)
                    } else {
                        to.remove(key.key)
                    }
                }
                DataType.INT -> {
                    // getInt coerces numeric values, so "1" or 1.0 gives 1; a value that cannot be
                    // read removes the preference instead of keeping a stale one.
                    val value = runCatching { from.getInt(key.key) }.getOrNull()
                    value?.let {
                        to.putInt(key.key, it)
                    } ?: run {
                        to.remove(key.key)
                    }
                }
                DataType.LONG -> {
                    val value = runCatching { from.getLong(key.key) }.getOrNull()
                    if (value != null) {
                        to.putLong(key.key, value)
                    } else {
                        to.remove(key.key)
                    }
                }
                DataType.FLOAT -> {
                    // JSON holds numbers as doubles, so the value is narrowed to float to fit
                    // SharedPreferences.
                    val value = runCatching { from.getDouble(key.key).toFloat() }.getOrNull()
                    if (value != null) {
                        to.putFloat(key.key, value)
                    } else {
                        to.remove(key.key)
                    }
                }
                DataType.ARRAY -> {
                    // A non-array value becomes an empty array, which leads to removal below.
                    val arr = runCatching { from.getJSONArray(key.key) }.getOrNull() ?: JSONArray()
                    // Elements that cannot be read as strings are dropped, and duplicates collapse
                    // into one set entry.
                    val set = (0 until arr.length()).mapNotNull { runCatching { arr.getString(it) }.getOrNull() }.toSet()
                    if (set.isNotEmpty()) {
                        to.putStringSet(key.key, set)
                    } else {
                        to.remove(key.key)
                    }
                }
            }
        }
    }

    /**
     * Internal. Writes CMP preference data into JSON.
     *
     * @param from Prefs to read the data.
     * @param key What value to write.
     * @param to JSON where to write data.
     */
    private fun fromPrefToJson(from: SharedPreferences, key: CmpKey, to: JSONObject) {
        // only write values that we have
        if (!from.contains(key.cmpKey)) {
            // Checked against cmpKey because the value is read from the CMP file; storeKey is only
            // used for the output name.
            return
        }

        key.apply {
            when(this) {
                CmpKey.CONSENT_STATUS -> {
                    // The fallback never reaches the JSON, since the key was found above.
                    to.putOpt(storeKey, from.getInt(cmpKey, Int.MIN_VALUE))
                }

                CmpKey.OPTIONS_STATUS -> {
                    // 0 undefined, 1 required, 2 not required
                    val status = when (from.getString(cmpKey, null)) {
                        "REQUIRED" -> 1
                        "NOT_REQUIRED" -> 2
                        else -> 0
                    }
                    // A value of 0 is left out of the JSON, so importing this backup leaves the
                    // CMP preference untouched.
                    if (status != 0) {
                        to.putOpt(storeKey, status)
                    }
                }

                CmpKey.STORED_INFO -> {
                    // The string set is copied into a JSON array; set iteration order decides the
                    // element order.
                    val arr = JSONArray(from.getStringSet(cmpKey, null)?.toList()?.filterNotNull())
                    to.putOpt(storeKey, arr)
                }

                CmpKey.STORED_KEYS -> {
                    // Same conversion as STORED_INFO, but written under the different storeKey
                    // "stored_keys".
                    val arr = JSONArray(from.getStringSet(cmpKey, null)?.toList()?.filterNotNull())
                    to.putOpt(storeKey, arr)
                }
            }
        }
    }

    /**
     * Internal. Writes JSON into CMP preferences.
     *
     * @param from JSON to read the data.
     * @param key What value to write.
     * @param to Prefs where to write data.
     */
    private fun fromJsonToPref(from: JSONObject, key: CmpKey, to: SharedPreferences.Editor) {
        // Presence is tested on storeKey in the backup, while writes and removals target cmpKey in
        // the CMP file.
        if (from.has(key.storeKey) && !from.isNull(key.storeKey)) {
            key.apply {
                when (this) {
                    CmpKey.CONSENT_STATUS -> {
                        // A value that getInt cannot read removes the CMP preference.
                        val value = runCatching { from.getInt(storeKey) }.getOrNull()
                        value?.let {
                            to.putInt(cmpKey, it)
                        } ?: run {
                            to.remove(cmpKey)
                        }
                    }

                    CmpKey.OPTIONS_STATUS -> {
                        val status = runCatching { from.getInt(storeKey) }.getOrNull()
                        // Reverses the export mapping, for example 2 becomes "NOT_REQUIRED"; 0,
                        // other numbers or unreadable values give null.
                        val value = when (status) {
                            1 -> "REQUIRED"
                            2 -> "NOT_REQUIRED"
                            else -> null
                        }
                        // Nothing is written or removed for a null value, so an existing CMP
                        // setting survives the import.
                        if (value != null) {
                            to.putString(cmpKey, value)
                        }
                    }

                    CmpKey.STORED_INFO -> {
                        // A non-array value becomes an empty array, which removes the key below.
                        val arr = runCatching { from.getJSONArray(storeKey) }.getOrNull() ?: JSONArray()
                        // Non-string elements are dropped and duplicates merged before the set is
                        // stored.
                        val set = (0 until arr.length()).mapNotNull { runCatching { arr.getString(it) }.getOrNull() }.toSet()
                        if (set.isNotEmpty()) {
                            to.putStringSet(cmpKey, set)
                        } else {
                            to.remove(cmpKey)
                        }
                    }

                    CmpKey.STORED_KEYS -> {
                        // Same rules as STORED_INFO, reading storeKey "stored_keys" and writing
                        // cmpKey "written_values".
                        val arr = runCatching { from.getJSONArray(storeKey) }.getOrNull() ?: JSONArray()
                        val set = (0 until arr.length()).mapNotNull { runCatching { arr.getString(it) }.getOrNull() }.toSet()
                        if (set.isNotEmpty()) {
                            to.putStringSet(cmpKey, set)
                        } else {
                            to.remove(cmpKey)
                        }
                    }
                }
            }
        }
    }
}
