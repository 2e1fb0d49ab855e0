/*
 * Contract for form hosts: checks against a field name, the main activity or a list of hit
 * results, plus refresh and a readiness query.
 */
package cn.dradavo.mapzone.fragment2;

import cn.dradavo.mapzone.activity.MainActivity;

import app.layer.render.HitResult;

import java.util.ArrayList;

public interface FormFragmentHost {

    boolean checkField(String field);

    boolean checkActivity(MainActivity activity);

    boolean checkItems(ArrayList<HitResult> items);

    void refresh();

    boolean isReady();
}
