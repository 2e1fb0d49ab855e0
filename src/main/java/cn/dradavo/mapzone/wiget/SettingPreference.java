/*
 * A settings entry that uses a custom category layout and hosts a view built by the given factory,
 * titled with the factory's title. The view is moved into whatever view the preference is bound
 * to.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.R;

public class SettingPreference extends Preference {
    private View settingView;
    private ViewGroup contentContainer;

    public SettingPreference(Context context, ViewFactory factory) {
        super(context);
        this.setLayoutResource(R.layout.preference_category_new);
        this.settingView = factory.createView(context);
        this.setTitle(factory.title);

    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // A View can have only one parent, so it is removed from the previously bound container
        // before being added to the new one. The bound root must be a ViewGroup.
        if (contentContainer != null) {
            this.contentContainer.removeView(this.settingView);
        }
        this.contentContainer = (ViewGroup) view;
        this.contentContainer.addView(this.settingView);
    }


}
