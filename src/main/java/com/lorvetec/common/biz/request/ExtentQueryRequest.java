/*
 * Queries the features inside an extent on a geodata service and returns the first one with its
 * attachments. The constructor encrypts the table, layer and extent into JSON POST parameters, and
 * decorateRequest adds the token as the Authorization header. parseData builds an AttachmentStore
 * from the files object and then wraps the first attribute object in a Feature.
 */
package com.lorvetec.common.biz.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.lorvetec.common.biz.model.Attachment;
import com.lorvetec.common.biz.model.Feature;
import com.lorvetec.common.form.AttachmentStore;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import cn.dradavo.mapzoneloginmodule.DESedeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtentQueryRequest extends ApiRequest<Feature> {

    private String baseUrl;
    private String authorization;
    private String fileBaseUrl;

    public ExtentQueryRequest(String token, String fileBaseUrl, String baseUrl, String tableName, String layerId, String extent) {
        super("点查询", buildParams(tableName, layerId, extent));
        this.baseUrl = baseUrl;
        this.fileBaseUrl = fileBaseUrl;
        this.authorization = token == null ? "" : token;
    }

    @Override
    protected String buildUrl() {

        // A base already containing msp and geodbService gets only the relative path; otherwise
        // the service prefix is added, so base "api/" becomes
        // "api/msp/geodbService/geodata/queryPropertiesAndAttachmentsByExtent.do". No separator is
        // inserted, so the base must end with one.
        if (baseUrl.contains("msp") && baseUrl.contains("geodbService")) {
            return baseUrl + "geodata/queryPropertiesAndAttachmentsByExtent.do";
        } else {
            return baseUrl + "msp/geodbService/geodata/queryPropertiesAndAttachmentsByExtent.do";

        }
    }

    private JSONObject normalizeDescKeys(JSONObject attributes) throws JSONException {
        // Keys are copied first so that adding entries does not disturb iteration over the live
        // key set.
        List<String> keyList = new ArrayList<>();
        for (Iterator<String> it = attributes.keys(); it.hasNext(); ) {
            keyList.add(it.next());
        }
        Iterator<String> keys = keyList.iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.endsWith("_DESC")) {
                // Copies each description over its raw field, so STATUS "1" with STATUS_DESC
                // "Active" becomes STATUS "Active"; the _DESC key stays.
                String polishedKey = key.replace("_DESC", "");
                attributes.put(polishedKey, attributes.get(key));
            }
        }
        return attributes;
    }

    private static Map<String, Object> buildParams(String tableName, String layerId, String extent) {
        Map<String, Object> params = new HashMap();
        // Every value, including the fixed type, is encrypted with DESedeUtil before sending.
        params.put("type", DESedeUtil.get3DesString("1"));
        params.put("tableName", DESedeUtil.get3DesString(tableName));
        params.put("layerId", DESedeUtil.get3DesString(layerId));
        params.put("extent", DESedeUtil.get3DesString(extent));
        return params;
    }

    @Override
    public void decorateRequest(Request.Builder builder) {
        builder.addHeader("Authorization", authorization);
    }

    @Override
    protected Feature parseData(JSONObject o) {
        Feature feature = null;

        try {
            JSONArray datas = o.getJSONArray("datas");
            // An empty datas array yields a Feature with no attributes, which isDetached reports,
            // unlike the null returned for a missing or empty attributes array.
            if (datas.length() <= 0) {
                return new Feature();
            }
            JSONObject data = datas.getJSONObject(0);

            AttachmentStore adjunctModel = new AttachmentStore();
            if (data.has("files")) {
                JSONObject jsonObject1 = data.getJSONObject("files");
                Iterator<String> keys = jsonObject1.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject1.getString(key);

                    // Each files entry is a JSON array string parsed into Attachments, which get
                    // the file base URL and are stored under the same key.
                    List<Attachment> attachments = JSON.parseObject(value, new TypeReference<List<Attachment>>() {
                    });
                    List<AdjunctFileInfo> infos = new ArrayList<>();
                    for (Attachment attachment : attachments) {
                        attachment.setFileBaseUrl(fileBaseUrl);
                        infos.add(attachment);
                    }

                    adjunctModel.putList(key, infos);
                }
            }

            if (data.has("attributes")) {
                JSONArray datas2 = data.getJSONArray("attributes");

                if (datas2.length() <= 0) {
                    return feature;
                }
                JSONObject data2 = datas2.getJSONObject(0);
                normalizeDescKeys(data2);
                feature = new Feature(data2, adjunctModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A parsing error records a message through onError, and null is returned.
            onError(-1, "解析参数报错：" + e.getMessage(), e);
        }

        return feature;
    }
}
