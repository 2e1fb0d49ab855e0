/*
 * A single check, canProceed, telling callers whether they may continue.
 */
package cn.dradavo.mapzone.view;

public interface StateCheckable {
  public boolean canProceed();
}
