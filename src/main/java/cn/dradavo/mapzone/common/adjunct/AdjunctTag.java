/*
 * Holds one mutable key/value string pair in public fields.
 */
package cn.dradavo.mapzone.common.adjunct;

public class AdjunctTag {
    public String key;
    public String value;
}
