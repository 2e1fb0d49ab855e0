/*
 * Declares no members, so implementing it adds only a testable type.
 */
package cn.dradavo.mapzone.helper;

public interface MarkerInterface {
}
