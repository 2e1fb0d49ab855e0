/*
 * Shows the sort slots as a list by handing its two lists to a SortRowAdapter in createView.
 */
package com.draderio.mapzone.sort;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.draderio.R;
import com.calvira.dradavo.base.BaseFragment;

import java.util.ArrayList;

public class SortListFragment extends BaseFragment {
    private ArrayList<SortField> usedFields;
    private ArrayList<SortField> allFields;

    public SortListFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a new fragment, not this one. Its first argument ends up as the spinner options,
     * because the row adapter treats its own usedFields parameter as the options.
     */
    public SortListFragment create(ArrayList<SortField> usedFields, ArrayList<SortField> allFields){
        SortListFragment fragment=new SortListFragment();
        fragment.setUsedFields(usedFields);
        fragment.setAllFields(allFields);
        return fragment;
    }

    public void setUsedFields(ArrayList<SortField> usedFields){
        this.usedFields=usedFields;
    }

    public void setAllFields(ArrayList<SortField> allFields){
        this.allFields=allFields;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a ListView, since the code casts it to one.
        View view = inflater.inflate(R.layout.fragment_sort_list, container, false);
        SortRowAdapter adapter = new SortRowAdapter(getContext(), usedFields, allFields);
        ((ListView) view).setAdapter(adapter);
        return view;
    }

}
