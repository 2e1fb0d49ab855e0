/*
 * Holds one pending edit operation for a map and runs it when a command string arrives.
 * beginDelete or beginMerge sets the operation; each call replaces the previous one and returns
 * true.
 */
package app.edit.command;

import java.util.List;

import app.dataset.feature.RenderFeature;
import app.edit.api.EditCommand;
import com.draderio.layer.config.DataRow;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class EditCommandHandler implements EditCommand {

    public MapControl mapControl;
    private EditOperation command;

    public EditCommandHandler(MapControl mapControl) {
        this.mapControl = mapControl;
    }


    public boolean beginDelete(List<DataRow> features) {
        command = new DeleteCommand(mapControl, features);
        return true;
    }

    public boolean beginMerge(String targetMapzoneFeature) {
        command = new MergeCommand(mapControl, targetMapzoneFeature);
        return true;
    }


    /**
     * On "CommandFinish" the operation runs and its EditResult is posted on the default EventBus
     * inside a RenderFeature. The method returns false in every case. A begin method must have
     * been called before either known string arrives, or the operation field is null.
     */
    public boolean onCommand(String command) {
        switch (command) {
            case "CommandFinish":
                RenderFeature renderFeature = new RenderFeature(3);
                renderFeature.setStyle(this.command.execute());
                org.greenrobot.eventbus.EventBus.getDefault().post(renderFeature);
                break;


            case "CommandCancel":
                this.command.isAsync();
                break;
        }
        return false;
    }
}
