/*
 * Contract for an edit that runs through execute and reports an EditResult.
 */
package app.edit.command;

public interface EditOperation {

    boolean isAsync();

    EditResult execute();
}
