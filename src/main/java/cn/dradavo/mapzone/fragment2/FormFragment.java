/*
 * Fragment base that acts as a form host and receives its presenter through setPresenter.
 */
package cn.dradavo.mapzone.fragment2;

import androidx.fragment.app.Fragment;

public abstract class FormFragment extends Fragment implements FormFragmentHost {

    public abstract void setPresenter(FormPresenter presenter);
}
