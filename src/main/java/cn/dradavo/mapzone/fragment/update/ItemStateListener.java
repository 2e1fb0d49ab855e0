/*
 * Reports that the item with the given id has become disabled or enabled.
 */
package cn.dradavo.mapzone.fragment.update;

public interface ItemStateListener {
  void onStateChanged(String id, boolean disabled);
}
