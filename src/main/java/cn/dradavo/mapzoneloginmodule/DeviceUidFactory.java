/*
 * Derives a device identifier once, at construction. It hashes the hardware serial with MD5 or,
 * when that is unknown or empty, a string built from build-property lengths plus the Wi-Fi MAC.
 * The hash is cut to 16 hex characters and suffixed with "0001". The result is held in a field
 * that callers can read or overwrite.
 */
package cn.dradavo.mapzoneloginmodule;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

/**
 * 设备id生成
 */

public class DeviceUidFactory {
    private String uuid;

    public DeviceUidFactory() {
        // The field is always null on entry to a new instance, so this branch runs every time.
        if (uuid == null) {
            String id = Build.SERIAL;
            if ("unknown".equalsIgnoreCase(id) || TextUtils.isEmpty(id)) {
                id = getUUID();
            }

            // Md5 yields 16 characters, so the stored id is 20 characters long.
            uuid = Md5(id) + "0001";
        }
    }

    /**
     * Formats the wlan0 hardware address as uppercase, colon-separated hex; for example, six bytes
     * give "AA:BB:CC:DD:EE:FF". Returns an empty string if that interface has no address, and null
     * if it is absent or enumeration throws.
     */
    private String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:", b));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 根据设备信息生成标识
     */
    private String getUUID() {
        // Each build property contributes only its length mod 10 as one digit; for example, a
        // 12-character BOARD adds "2". The prefix is therefore always 8 digits before the MAC is
        // appended.
        String m_szLongID = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10
                + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10
                + Build.DISPLAY.length() % 10 + Build.MANUFACTURER.length() % 10;
        m_szLongID += getMacAddress();
        return m_szLongID;
    }

    public String Md5(String plainText) {
        StringBuffer buf = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes());
            byte b[] = md.digest();

            int i;

            buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Bytes are signed, so -1 becomes 255 ("ff"). Values under 16 get a leading zero,
                // for example 10 becomes "0a", which keeps two lowercase hex digits per byte.
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The full digest is 32 hex characters; only indices 8 to 23, the middle 16, are kept.
        return buf.toString().substring(8, 24);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Logs the fallback id and its hashed form under tag "cry" without changing the stored uuid.
     */
    public void test() {
        String x1 = getUUID();
        Log.i("cry", "x2  " + x1);
        String x2 = Md5(x1) + "0001";
        Log.i("cry", "x3  " + x2);

    }
}
