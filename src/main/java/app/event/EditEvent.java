package app.event;

import app.edit.command.EditResult;
import app.sketch.edit.SketchResultCode;

/**
 * 采编事件，经EventBus发给主页面（type：8 开始编辑，12 结束编辑，3 编辑完成）
 */
public class EditEvent {

    /**
     * 编辑操作产生的数据
     */
    public interface Payload {
    }

    public int type;
    private boolean flag;
    private Payload data;
    private SketchResultCode result;

    public EditEvent(int type) {
        this.type = type;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setData(Payload data) {
        this.data = data;
    }

    public Payload getData() {
        return data;
    }

    public void setResult(SketchResultCode result) {
        this.result = result;
    }

    /**
     * 把采编结果码转为编辑结果
     */
    public EditResult getResult() {
        if (result == null) {
            return EditResult.EditDataInvalid;
        }
        switch (result) {
            case SketchSuccessfull:
                return EditResult.EditSuccessfull;
            case SketchBeyondBoundary:
                return EditResult.EditBeyondBoundary;
            case SketchBusinessCheckError:
                return EditResult.EditBusinessError;
            case SketchTOPOLOGYError:
                return EditResult.EditTOPOLOGYTOOTLError;
            default:
                return EditResult.EditDataInvalid;
        }
    }
}
