package app.edit.api;

/**
 * 编辑命令接口
 */
public interface EditCommand {
}
