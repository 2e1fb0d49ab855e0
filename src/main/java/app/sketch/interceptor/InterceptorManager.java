/*
 * Keeps interceptors in one list per edit kind and runs them against the features of an edit. A
 * lazily created singleton owns the six lists, and each public method looks up the list for the
 * given kind and walks it in order. applyInterceptors chains interceptors by shifting the feature
 * lists after each one runs, while isAllowed and isAllowedMove answer yes or no. Every
 * participation check goes through canDelete, whatever kind is asked for.
 */
package app.sketch.interceptor;

import android.util.SparseArray;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;
import java.util.List;

import listener.CompositeListener;

public class InterceptorManager {

    /**
     * Created on first getInstance call under the class lock, so concurrent first calls get the
     * same object.
     */
    private static InterceptorManager instance;
    private List<Interceptor> addInterceptors = new ArrayList<>();
    private List<Interceptor> deleteInterceptors = new ArrayList<>();
    private List<Interceptor> modifyInterceptors = new ArrayList<>();
    private List<Interceptor> mergeInterceptors = new ArrayList<>();
    private List<Interceptor> splitInterceptors = new ArrayList<>();
    private List<Interceptor> otherInterceptors = new ArrayList<>();

    private InterceptorManager() {
        new SparseArray<>();
    }

    public static synchronized InterceptorManager getInstance() {
        if (instance == null) {
            instance = new InterceptorManager();
        }
        return instance;
    }

    /**
     * 获取各种类型的拦截器列表
     */
    private List<Interceptor> interceptorsFor(Interceptor.InterceptorKind kind) {
        // Switching on a null kind throws NullPointerException.
        switch (kind) {
            case InterceptorAdd:
                return addInterceptors;
            case InterceptorDelete:
                return deleteInterceptors;
            case InterceptorModify:
                return modifyInterceptors;
            case InterceptorMerge:
                return mergeInterceptors;
            case InterceptorSplit:
                return splitInterceptors;
            case InterceptorOther:
                return otherInterceptors;
        }
        // Reached only for a kind the switch does not name; the fresh list is not stored, so no
        // interceptor runs.
        return new ArrayList<>();
    }

    /**
     * 外部调用，应用各种类型的拦截器
     */
    public void applyInterceptors(TableDefinition table,
                                  List<com.draderio.layer.config.DataRow> addedFeats,
                                  List<com.draderio.layer.config.DataRow> mergeFeats,
                                  CompositeListener listener,
                                  Interceptor.InterceptorKind type,
                                  List<Object> extras) {
        List<Interceptor> interceptors = getInstance().interceptorsFor(type);
        for (Interceptor interceptor : interceptors) {
            // A skipped interceptor leaves both lists unshifted for the next one.
            if (!interceptor.canDelete(table, addedFeats, null)) {
                continue;
            }
            interceptor.onDelete(table, addedFeats, mergeFeats, listener, extras);
            List<DataRow> dataRows = new ArrayList<>();
            //选中要素执行后，将融合的要素作为选中要素执行下一个拦截器
            addedFeats = mergeFeats;
            // With three accepting interceptors and lists A and M, the first sees (A, M), the
            // second (M, empty) and the third (empty, empty).
            mergeFeats = dataRows;
        }
    }

    /**
     * 外部调用，应用各种类型的拦截器
     */
    public void applyInterceptors(TableDefinition table,
                                  List<com.draderio.layer.config.DataRow> addedFeats,
                                  List<com.draderio.layer.config.DataRow> mergeFeats,
                                  CompositeListener listener,
                                  Interceptor.InterceptorKind type) {
        List<Interceptor> interceptors = getInstance().interceptorsFor(type);
        for (Interceptor interceptor : interceptors) {
            if (!interceptor.canDelete(table, addedFeats, null)) {
                continue;
            }
            // Same chaining as the overload above, but each accepting interceptor gets onAdd with
            // null extras.
            interceptor.onAdd(table, addedFeats, mergeFeats, listener, null);
            List<DataRow> dataRows = new ArrayList<>();
            //选中要素执行后，将融合的要素作为选中要素执行下一个拦截器
            addedFeats = mergeFeats;
            mergeFeats = dataRows;
        }
    }

    /**
     * 外部调用判断该要素集合是否允许新增
     */
    public boolean isAllowed(TableDefinition table,
                             List<com.draderio.layer.config.DataRow> feats,
                             Interceptor.InterceptorKind type) {
        List<Interceptor> interceptors = getInstance().interceptorsFor(type);
        for (Interceptor interceptor : interceptors) {
            if (interceptor.canDelete(table, feats, null)) {
                // The size is recorded so any addition or removal by onAddFeatures shows. With 3
                // features and one removed, 3 != 2 rejects at once, later interceptors do not run,
                // and the change stays in the caller's list.
                int filefeatnum = feats.size();
                interceptor.onAddFeatures(table, feats, null);
                if (feats.size() != filefeatnum) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断是否允许移动split后的要素
     */
    public boolean isAllowedMove(TableDefinition table,
                                 List<com.draderio.layer.config.DataRow> selectedFeats,
                                 List<com.draderio.layer.config.DataRow> addedFeats,
                                 Interceptor.InterceptorKind type) {
        List<Interceptor> interceptors = getInstance().interceptorsFor(type);
        for (Interceptor interceptor : interceptors) {
            // canAdd is called only when canDelete is true; the first interceptor where both hold
            // blocks the move.
            if (interceptor.canDelete(table, selectedFeats, null)
                    && interceptor.canAdd(table, selectedFeats, addedFeats, null)) {
                return false;
            }
        }
        return true;
    }
}
