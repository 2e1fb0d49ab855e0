/*
 * Looks up the feature at a single map point on a geodata service and returns the first match with
 * its attachments. It follows the same flow as the extent query: encrypted JSON POST parameters
 * and an Authorization header from the token. Its parseData fills an AttachmentStore from files
 * and then wraps the first attribute object in a Feature.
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

public class PointQueryRequest extends ApiRequest<Feature> {
    private String baseUrl;
    private String authorization;
    private String fileBaseUrl;

    public PointQueryRequest(String token, String fileBaseUrl, String baseUrl, String tableName, String layerId, String xy) {
        super("点查询", buildParams(tableName, layerId, xy));
        this.baseUrl = baseUrl;
        this.fileBaseUrl = fileBaseUrl;
        // A null token becomes an empty string, so decorateRequest never passes null to addHeader.
        this.authorization = token == null ? "" : token;
    }

    @Override
    protected String buildUrl() {
        // Base "geo/" without both markers becomes
        // "geo/msp/geodbService/geodata/queryPropertiesAndAttachmentsByPoint.do"; a base holding
        // msp and geodbService gets only the geodata path.
        if (baseUrl.contains("msp") && baseUrl.contains("geodbService")) {
            return baseUrl + "geodata/queryPropertiesAndAttachmentsByPoint.do";
        } else {
            return baseUrl + "msp/geodbService/geodata/queryPropertiesAndAttachmentsByPoint.do";

        }
    }

    private JSONObject normalizeDescKeys(JSONObject attributes) throws JSONException {
        // A snapshot of the key names, so the put calls below cannot interfere with the iteration.
        List<String> keySnapshot = new ArrayList<>();
        for (Iterator<String> it = attributes.keys(); it.hasNext(); ) {
            keySnapshot.add(it.next());
        }
        Iterator<String> keys = keySnapshot.iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.endsWith("_DESC")) {
                // replace drops every "_DESC", so "A_DESC" maps to "A" and overwrites any existing
                // A value.
                String polishedKey = key.replace("_DESC", "");
                attributes.put(polishedKey, attributes.get(key));
            }
        }
        return attributes;
    }

    private static Map<String, Object> buildParams(String tableName, String layid, String xy) {
        Map<String, Object> params = new HashMap();
        params.put("type", DESedeUtil.get3DesString("1"));
        params.put("tableName", DESedeUtil.get3DesString(tableName));
        params.put("layerId", DESedeUtil.get3DesString(layid));
        // The point string is encrypted as given; its format is set by the caller.
        params.put("xy", DESedeUtil.get3DesString(xy));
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
            JSONArray arr = o.getJSONArray("datas");
            // No results give an attribute-less Feature rather than null, which separates an empty
            // hit from a missing attributes array or a parse error.
            if (arr.length() == 0) {
                return new Feature();
            }
            JSONObject object = arr.getJSONObject(0);

            AttachmentStore adjunctModel = new AttachmentStore();
            if (object.has("files")) {
                JSONObject jsonObject1 = object.getJSONObject("files");
                Iterator<String> keys = jsonObject1.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject1.getString(key);

                    List<Attachment> attachments = JSON.parseObject(value, new TypeReference<List<Attachment>>() {
                    });
                    List<AdjunctFileInfo> infos = new ArrayList<>();
                    // Every attachment in a group receives fileBaseUrl, which Attachment returns
                    // as its parent path.
                    for (Attachment attachment : attachments) {
                        attachment.setFileBaseUrl(fileBaseUrl);
                        infos.add(attachment);
                    }

                    adjunctModel.putList(key, infos);
                }
            }

            if (object.has("attributes")) {
                JSONArray datas = object.getJSONArray("attributes");

                // Only the first attribute object is used; further matches are dropped.
                if (datas.length() <= 0) {
                    return feature;
                }
                JSONObject data = datas.getJSONObject(0);
                normalizeDescKeys(data);
                feature = new Feature(data, adjunctModel);
            }
        } catch (JSONException e) {
            // The stack trace is printed and onError records the message; null is returned.
            e.printStackTrace();
            onError(-1, "解析参数报错：" + e.getMessage(), e);
        }

        return feature;
    }
}
