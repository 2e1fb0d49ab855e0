/*
 * Base type for a layer's field list; it declares no members itself.
 */
package app.gis.layer;

public class FieldCollection {

}
