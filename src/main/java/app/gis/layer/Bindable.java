/*
 * Lets a layer expose the table definition it is bound to.
 */
package app.gis.layer;

import com.draderio.layer.config.TableDefinition;

public interface Bindable {

    public TableDefinition getBinding();

}
