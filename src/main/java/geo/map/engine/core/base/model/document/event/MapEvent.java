/*
 * Simple event payload with public mutable fields; the constructor only copies type and message
 * and checks neither.
 */
package geo.map.engine.core.base.model.document.event;

/**
 * 地图文档事件(经EventBus发出)：type 2 为需要提示的消息
 */
public class MapEvent {
    public int type;
    public String message;

    public MapEvent(int type, String message) {
        this.type = type;
        this.message = message;
    }
}
