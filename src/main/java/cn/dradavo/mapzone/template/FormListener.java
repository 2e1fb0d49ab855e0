package cn.dradavo.mapzone.template;

/**
 * <pre>
 * 说明：表单监听接口
 * </pre>
 */

public interface FormListener {
}
