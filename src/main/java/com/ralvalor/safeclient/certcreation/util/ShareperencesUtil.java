/*
 * Reads and writes one private preferences file named cert_creation. Per-device keys append the
 * device type number to a base name, so type 2 uses idNo2, sex2 and check2, while name, phone,
 * devType and cardID are shared by all types. Writes use apply, which updates memory at once and
 * saves to disk in the background.
 */
package com.ralvalor.safeclient.certcreation.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The cert module's stored answers; per-device values are keyed by the device type. */
public class ShareperencesUtil {
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("cert_creation", Context.MODE_PRIVATE);
    }

    /**
     * -1 means no device type has been saved yet.
     */
    public static int getCurrentDevType(Context c) { return sp(c).getInt("devType", -1); }

    /**
     * apply means a read right after this call already sees the new value, even before it reaches
     * disk.
     */
    public static void saveCurrentDevType(Context c, int type) { sp(c).edit().putInt("devType", type).apply(); }

    public static void saveDevCardID(Context c, String cardID) { sp(c).edit().putString("cardID", cardID).apply(); }

    /**
     * Returns "" when nothing was saved for this device type.
     */
    public static String getIDCardNo(Context c, int type) { return sp(c).getString("idNo" + type, ""); }

    public static void saveIDCardNo(Context c, int type, String idNo) { sp(c).edit().putString("idNo" + type, idNo).apply(); }

    public static String getName(Context c) { return sp(c).getString("name", ""); }

    public static void saveName(Context c, String name) { sp(c).edit().putString("name", name).apply(); }

    public static String getPhoneNum(Context c) { return sp(c).getString("phone", ""); }

    public static void savePhone(Context c, String phone) { sp(c).edit().putString("phone", phone).apply(); }

    /**
     * Returns 1 when nothing was saved for this device type.
     */
    public static int getSex(Context c, int type) { return sp(c).getInt("sex" + type, 1); }

    public static void saveSex(Context c, int type, int sex) { sp(c).edit().putInt("sex" + type, sex).apply(); }

    /** The last review result ("0" pending, "1" approved, "2" rejected); 0 (ask the RA) when none. */
    public static int getCheckResult(Context c, int type) { return sp(c).getInt("check" + type, 0); }

    /**
     * Stored under "check" plus the type, so each device type keeps its own result.
     */
    public static void saveCheckResult(Context c, int type, int result) { sp(c).edit().putInt("check" + type, result).apply(); }
}
