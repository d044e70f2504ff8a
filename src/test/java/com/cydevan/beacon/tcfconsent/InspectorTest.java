/*
 * Robolectric tests for Inspector, which reads, backs up, clears and restores consent data held in
 * two SharedPreferences stores. One is the default preferences with the IABTCF_ keys, the other a
 * named private store. setUp fills both as a consent SDK would, plus an unrelated app_setting key.
 * Each test calls Inspector's static methods and then checks either the stores directly or the
 * JSON strings returned.
 */
package com.cydevan.beacon.tcfconsent;

import static com.cydevan.beacon.example.UnityHostExample.startUnityActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class InspectorTest
{
    private SharedPreferences tcf;
    private SharedPreferences cmp;

    @Before
    public void setUp()
    {
        Activity activity = startUnityActivity();
        tcf = PreferenceManager.getDefaultSharedPreferences(activity);
        // The clear and backup tests show Inspector working on this named store as well as the
        // default one.
        cmp = activity.getSharedPreferences("__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__", Context.MODE_PRIVATE);
        // The stores as a consent SDK writes them.
        tcf.edit()
                .putInt("IABTCF_CmpSdkID", 300).putInt("IABTCF_CmpSdkVersion", 2).putInt("IABTCF_PolicyVersion", 4)
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPtcf")
                .putString("IABTCF_PurposeConsents", "1101").putString("IABTCF_PurposeLegitimateInterests", "0010")
                .putString("IABTCF_PublisherCC", "FR").putString("IABTCF_VendorConsents", "011")
                .putString("IABTCF_UserConsentRecordId", "uid-7").putString("IABTCF_AddtlConsent", "2~1.35~dv.9")
                .putString("app_setting", "kept").commit();
        // A string set is stored so that the backup round trip must keep set values, not only ints
        // and strings.
        cmp.edit().putInt("consent_status", 3).putString("privacy_options_requirement_status", "NOT_REQUIRED")
                .putStringSet("stored_info", Set.of("a", "b")).commit();
    }

    @Test
    public void exportClearImportRestoresBothStores()
    {
        // Export, clear, then import must bring back ints, strings and the string set in both
        // stores.
        String backup = Inspector.exportBackup();
        Inspector.clearData();
        Inspector.importBackup(backup);

        assertEquals(300, tcf.getInt("IABTCF_CmpSdkID", 0));
        assertEquals("CPtcf", tcf.getString("IABTCF_TCString", null));
        assertEquals(3, cmp.getInt("consent_status", 0));
        assertEquals("NOT_REQUIRED", cmp.getString("privacy_options_requirement_status", null));
        assertEquals(Set.of("a", "b"), cmp.getStringSet("stored_info", null));
    }

    @Test
    public void badBackupLeavesTheStores()
    {
        // Truncated JSON must make the import fail without touching either store.
        Inspector.importBackup("{\"tcf\": ");

        assertEquals("CPtcf", tcf.getString("IABTCF_TCString", null));
        assertEquals(3, cmp.getInt("consent_status", 0));
    }

    @Test
    public void clearDataRemovesConsentOnly()
    {
        // clearData must drop the IABTCF_ keys from the default store and empty the named store
        // entirely, yet keep app_setting.
        Inspector.clearData();

        assertFalse(tcf.contains("IABTCF_TCString"));
        assertFalse(tcf.contains("IABTCF_AddtlConsent"));
        assertTrue(cmp.getAll().isEmpty());
        assertEquals("kept", tcf.getString("app_setting", null));
    }

    @Test
    public void versionGdprStringAndRecordAreRead() throws Exception
    {
        // Version data is a JSON object keyed by the same IABTCF_ names, with values as ints.
        JSONObject versions = new JSONObject(Inspector.getVersionData());
        assertEquals(4, versions.getInt("IABTCF_PolicyVersion"));
        assertEquals(300, versions.getInt("IABTCF_CmpSdkID"));
        assertEquals(2, versions.getInt("IABTCF_CmpSdkVersion"));
        assertTrue(Inspector.gdprApplies());
        assertEquals("CPtcf", Inspector.getTcfString());
        assertEquals("uid-7", Inspector.getRecordUid());
    }

    @Test
    public void gdprAppliesOnlyForOne()
    {
        // Both 0 and an absent key must read as false; only 1 counts as applying.
        tcf.edit().putInt("IABTCF_gdprApplies", 0).commit();
        assertFalse(Inspector.gdprApplies());
        tcf.edit().remove("IABTCF_gdprApplies").commit();
        assertFalse(Inspector.gdprApplies());
    }

    @Test
    public void purposesPublisherAndVendorsAreRead() throws Exception
    {
        JSONObject purposes = new JSONObject(Inspector.getPurposesData());
        assertEquals("1101", purposes.getString("IABTCF_PurposeConsents"));
        assertEquals("0010", purposes.getString("IABTCF_PurposeLegitimateInterests"));
        assertEquals("FR", new JSONObject(Inspector.getPublisherData()).getString("IABTCF_PublisherCC"));
        assertEquals("011", new JSONObject(Inspector.getVendorsData()).getString("IABTCF_VendorConsents"));
    }

    @Test
    public void additionalConsentsAreRead()
    {
        assertEquals("2~1.35~dv.9", Inspector.getAdditionalConsentsString());
        // From "2~1.35~dv.9" the data is [1,35], the dot-separated IDs in the second ~ section.
        assertEquals("[1,35]", Inspector.getAdditionalConsentsData());
    }

    @Test
    public void additionalConsentsDataFollowsTheVersion()
    {
        // Cases pair a stored string with the expected list: version 1 keeps 7 and 12 and drops x,
        // while the version 2 string starting its IDs with dv and the version 3 string both give
        // [].
        String[][] cases = {
                { "1~7.x.12", "[7,12]" },
                { "2~dv.9.21", "[]" },
                { "3~1.35", "[]" },
        };
        for (String[] c : cases)
        {
            tcf.edit().putString("IABTCF_AddtlConsent", c[0]).commit();
            // The stored string is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], Inspector.getAdditionalConsentsData());
        }
    }
}
