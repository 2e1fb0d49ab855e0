/*
 * Fetches a table's field metadata from the geodata service as a list of FieldInfo. It uses the
 * shared ApiRequest flow as a JSON POST with encrypted parameters and the token as the
 * Authorization header. parseData reads the datas.data array with fastjson.
 */
package com.lorvetec.common.biz.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.lorvetec.common.biz.model.FieldInfo;
import cn.dradavo.mapzoneloginmodule.DESedeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerMetadataRequest extends ApiRequest<List<FieldInfo>> {
    private String baseUrl;
    private final String authorization;

    public LayerMetadataRequest(String token, String baseUrl, String clientKey, String appKey) {
        super(" 根据tableId查询元数据", buildParams(clientKey, appKey));

        this.baseUrl = baseUrl;
        this.authorization = token == null ? "" : token;
    }

    @Override
    protected String buildUrl() {
        // Same base-URL rule as the query requests: the msp/geodbService prefix is added only when
        // the base lacks either marker.
        if (baseUrl.contains("msp") && baseUrl.contains("geodbService")) {
            return baseUrl + "data/get_data_details.do";
        } else {
            return baseUrl + "msp/geodbService/data/get_data_details.do";

        }
    }

    /**
     * Encrypts both arguments, which are sent under the keys tableName and layerId.
     */
    private static Map<String, Object> buildParams(String tableName, String layerId) {
        Map<String, Object> params = new HashMap<>();

        params.put("tableName", DESedeUtil.get3DesString(tableName));
        params.put("layerId", DESedeUtil.get3DesString(layerId));
        return params;
    }

    @Override
    public void decorateRequest(Request.Builder builder) {
        builder.addHeader("Authorization", authorization);
    }

    @Override
    protected List<FieldInfo> parseData(JSONObject dataJson) {
        List<FieldInfo> fieldInfos = null;

        try {
            JSONObject datas = dataJson.getJSONObject("datas");
            String data1 = datas.getJSONArray("data").toString();
            fieldInfos = JSON.parseObject(data1, new TypeReference<List<FieldInfo>>() {
            });

            // A null parse result becomes an empty list, so only a JSON error returns null.
            if (fieldInfos == null) {
                fieldInfos = new ArrayList<>();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A missing datas object or data array lands here, and the message goes to
            // getErrorMessage.
            onError(-1, "解析参数报错：" + e.getMessage(), e);
        }

        return fieldInfos;
    }
}
