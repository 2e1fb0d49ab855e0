/*
 * Fetches the direct children of one region code over HTTP and delivers them as a CodeTree through
 * a callback. queryChildren builds the URL and runs a blocking OkHttp request on the RxJava io
 * scheduler. It then parses the JSON with parseNodes and hands the result over on the main-thread
 * executor. parseCenter and parseExtent turn comma-separated text into point and extent objects.
 */
package com.lorvetec.common.cache.remote;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.calvira.dradavo.common.MainThreadExecutor;
import com.calvira.dradavo.common.Point;
import com.calvira.dradavo.common.Extent;
import com.calvira.dradavo.common.SafeJsonObject;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.NumberParser;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 行政区划查询节点，用于加载行政区划的本级的下级。一次只能装载一层。
 */
public class RegionFetcher {

    /**
     * @param client    查询URL模板，为空时使用默认地址；其中$code（或$CODE）替换为待查节点编码
     * @param classCode 待查节点编码
     * @param callback  结果回调
     */
    public static void queryChildren(String client, String classCode, final ResultCallback<CodeTree> callback) {
        // Falls back to the built-in template when no URL template is given; its $code placeholder
        // is filled in for each request.
        if ( TextUtils.isEmpty(client)) {
            client = "http://203.0.113.10/geoLocation/rest/zq/queryChild/2019/$code/0";
        }
        final String url = client;
        final String code = classCode;
        Observable.create(new ObservableOnSubscribe<CodeTree>() {
            @Override
            public void subscribe(ObservableEmitter<CodeTree> emitter) throws Exception {
                OkHttpClient client = HttpUtil.getClient();
                // Both placeholder spellings are replaced, so a template containing neither is
                // requested unchanged for every code.
                String t = url.replace("$code", code).replace("$CODE", code);
                // execute blocks, which is why subscribeOn moves the work to the io scheduler; an
                // exception thrown here is passed by Observable.create to onError.
                Response response = client.newCall(new Request.Builder().url(t).get().build()).execute();
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String dataText = body.string();
                        SafeJsonObject json = new SafeJsonObject(dataText);
                        // An empty JSON object counts as a malformed reply and is reported
                        // together with the raw response text.
                        if (!json.isEmpty()) {
                            List<CodeNode> nodes = parseNodes(json);
                            // The tree takes the queried code as both its name and its code.
                            emitter.onNext(new CodeTree(code, code, nodes));
                        } else {
                            emitter.onError(new Exception("返回的数据结构不正确：" + dataText));
                        }
                    } else {
                        emitter.onError(new Exception("网络请求异常：" + t));
                    }
                } else {
                    emitter.onError(new Exception("网络请求失败：" + t));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(MainThreadExecutor.getInstance()).subscribe(new Observer<CodeTree>() {
            @Override
            public void onSubscribe(Disposable d) {
                // nothing
            }

            @Override
            public void onNext(CodeTree codeTree) {
                // Success is reported as status 0 with an empty message. Every failure path
                // arrives as -1 with the exception message and a null tree, also on the
                // main-thread executor.
                callback.dispatch(0, "", codeTree);
            }

            @Override
            public void onError(Throwable e) {
                callback.dispatch(-1, e.getMessage(), null);
            }

            @Override
            public void onComplete() {
                // nothing
            }
        });
    }


    private static List<CodeNode> parseNodes(SafeJsonObject json) {
        List<CodeNode> nodes = new ArrayList<>();
        // Each element of the child array becomes one node built from its id, code, name and pid,
        // each read through SafeJsonObject's opt methods.
        for (SafeJsonObject child : json.optList("child")) {
            String name = child.optString("name");
            String code = child.optString("code");
            String id = child.optString("id");
            String parentCode = child.optString("pid");
            int level = child.optInt("level");
            Point center = parseCenter(child.optString("center"));
            Extent extent = parseExtent(child.optString("extent"));
            CodeNode node = new CodeNode(id, code, name, parentCode);
            nodes.add(node);
        }
        return nodes;
    }

    private static Point parseCenter(String center) {
        Point o = new Point();
        if (!TextUtils.isEmpty(center)) {
            // Only an exact two-part split sets the point. Example: "1.5,2.5" sets 1.5 and 2.5,
            // while any other shape leaves the point as newly constructed.
            String[] p = center.split(",");
            if (p.length == 2) {
                o.set(NumberParser.parseDoubleOrZero(p[0]), NumberParser.parseDoubleOrZero(p[1]));
            }
        }
        return o;
    }

    private static Extent parseExtent(String extent) {
        Extent o = new Extent();
        if (!TextUtils.isEmpty(extent) && extent.contains("[") && extent.contains("]")) {
            // Uses the text between the first '[' and the first ']'. Example: "[1,2,3,4]" sets
            // four values, and any count other than four leaves the extent as newly constructed.
            int sIndex = extent.indexOf("[");
            int eIndex = extent.indexOf("]");
            String[] p = extent.substring(sIndex + 1, eIndex).split(",");
            if (p.length == 4) {
                o.set(NumberParser.parseDoubleOrZero(p[0]), NumberParser.parseDoubleOrZero(p[1]), NumberParser.parseDoubleOrZero(p[2]), NumberParser.parseDoubleOrZero(p[3]));
            }
        }
        return o;
    }
}
