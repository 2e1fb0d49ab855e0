/*
 * Deletes a batch of feature rows from a map through its undo manager, once the interceptors
 * approve the delete. execute runs synchronously. It rejects an empty or null list or a null first
 * row. It then looks up the layer definition from the first row's table name and asks the
 * interceptor manager twice, with kind InterceptorDelete, whether the delete is allowed. Finally
 * it hands the rows to a BatchRowEditor executed by the map's undo manager. Any refusal returns
 * EditBusinessError before anything is changed.
 */
package app.edit.command;

import android.util.Log;

import app.attribute.autofill.BatchRowEditor;
import app.sketch.interceptor.Interceptor;
import app.sketch.interceptor.InterceptorManager;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 删除命令
 * 表示对某一批指定要素对象进行删除操作的命令
 */
public class DeleteCommand implements EditOperation {

    private MapControl mapControl;
    private List<DataRow> features;

    public DeleteCommand(MapControl mapControl, List<DataRow> features) {
        this.features = features;
        this.mapControl = mapControl;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public EditResult execute() {
        // These checks log and return an error result for an empty or null list, or a null
        // first feature.
        if (features == null || features.size() == 0) {
            Log.i("123", "123");
            return EditResult.EditBusinessError;
        }
        if (features.get(0) == null) {
            Log.i("123", "123");
            return EditResult.EditBusinessError;
        }

        DataRow delFeature = features.get(0);
        // The checks below use this one layer, taken from the first row's table, for every row in
        // the batch.
        TableDefinition layer = DataManager.getInstance().getLayerByName(delFeature.getTableName());


        //拦截器校验
        ArrayList<DataRow> featureCache = new ArrayList<>();
        featureCache.addAll(features);

        if (!checkInterceptorDelete(layer, featureCache)) {
            return EditResult.EditBusinessError;
        }
        if (!checkInterceptorDeleteAll(layer, featureCache)) {
            return EditResult.EditBusinessError;
        }
        mapControl.getGeoMap().getUndoManager().execute(new BatchRowEditor(features, mapControl));

        return EditResult.EditSuccessfull;

    }

    private boolean checkInterceptorDelete(TableDefinition layer, List<DataRow> featureCache) {
        return InterceptorManager.getInstance().isAllowed(
                layer,
                featureCache,
                Interceptor.InterceptorKind.InterceptorDelete);
    }

    /**
     * Passes the same list as both the old rows and the result rows of isAllowedMove.
     */
    private boolean checkInterceptorDeleteAll(TableDefinition layer, List<DataRow> featureCache) {
        return InterceptorManager.getInstance().isAllowedMove(
                layer,
                featureCache,
                featureCache,
                Interceptor.InterceptorKind.InterceptorDelete);
    }

}
