/*
 * Outcomes of an edit operation: one success value and four failure kinds, each given an integer
 * code.
 */
package app.edit.command;

public enum EditResult {
    EditSuccessfull(0),//执行成功

    EditDataInvalid(1),//执行失败,数据无效

    EditBeyondBoundary(2),//执行失败,超出边界

    EditBusinessError(3),//执行失败,业务校验失败

    EditTOPOLOGYTOOTLError(4);//执行失败,拓扑处理失败

    EditResult(int code) {
    }
}
