/*
 * Carries one device's hardware and identity values plus an assigned uuid, and turns them into
 * JSON in two sizes. getExtraParams gives only the hardware fields sent with license requests.
 * toJson adds androidId, serial, mac and uuid to that same object. getDeviceId reduces a possibly
 * multi-valued androidId to its first entry.
 */
package com.welleren.device;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备相关信息：用于识别本机，并与保存的设备信息比对
 */
public class DeviceInfo {
    public static String fileSeparator = File.separator;

    // androidId 与 mac 可以是用 ";" 连接的多个值(同一设备的历史值)
    private String androidId;
    private String serial;
    private String mac;
    private String board;
    private String brand;
    private String device;
    private String display;
    private String hardware;
    private String manufacturer;
    private String density;
    private String densityDpi;
    private String processorsCount;
    /**
     * Starts empty rather than null, so toJson writes an empty uuid before setUuid is called.
     */
    private String uuid = "";

    public DeviceInfo(String androidId, String serial, String mac, String board, String brand, String device,
                      String display, String hardware, String manufacturer, String density, String densityDpi,
                      String processorsCount) {
        this.androidId = androidId;
        this.serial = serial;
        this.mac = mac;
        this.board = board;
        this.brand = brand;
        this.device = device;
        this.display = display;
        this.hardware = hardware;
        this.manufacturer = manufacturer;
        this.density = density;
        this.densityDpi = densityDpi;
        this.processorsCount = processorsCount;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getSerial() {
        return serial;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * 设备标识：取第一个 androidId
     */
    public String getDeviceId() {
        // Takes the text before the first ";": "a;b" gives "a", and a value with no ";" comes back
        // whole.
        return androidId == null ? "" : androidId.split(";")[0];
    }

    /**
     * 授权请求附带的硬件信息
     */
    public JSONObject getExtraParams() {
        JSONObject json = new JSONObject();
        // A JSONException is only printed, and the object is still returned with the keys put
        // before the failure.
        try {
            json.put("board", board);
            json.put("brand", brand);
            json.put("device", device);
            json.put("display", display);
            json.put("hardware", hardware);
            json.put("manufacturer", manufacturer);
            json.put("density", density);
            json.put("densityDpi", densityDpi);
            // This key uses an underscore while the field name is camel case, so readers must ask
            // for "processors_count".
            json.put("processors_count", processorsCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 全部信息，字段名与 DeviceInfoStore 读取时一致
     */
    public JSONObject toJson() {
        // Builds on the object from getExtraParams and adds the identity fields, so both outputs
        // share the same hardware keys.
        JSONObject json = getExtraParams();
        try {
            json.put("androidId", androidId);
            json.put("serial", serial);
            json.put("mac", mac);
            json.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
