/*
 * Lets the user choose up to four sort fields. The intent supplies a request code and both field
 * lists. A placeholder is put first among the options, the chosen list is padded to four slots,
 * and the fragment edits those slot objects in place. doClick drops unset slots, broadcasts the
 * rest with the request code under the "sort_list" action, then closes.
 */
package com.draderio.mapzone.sort;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draderio.R;
import com.calvira.dradavo.base.MzTryActivity;

import java.io.Serializable;
import java.util.ArrayList;

public class SortListActivity extends MzTryActivity {
    private SortListFragment fragment;
    //传入的初始要用的排序字段（用户选择的）
    private ArrayList<SortField> usedFields = new ArrayList<>();

    //传入的全部的排序字段（可用的）
    private ArrayList<SortField> allFields = new ArrayList<>();

    //记录请求排序的模块
    private int requestCode;

    private void initData() {
        Intent intent = getIntent();
        requestCode = intent.getIntExtra("requestCode", -1);
        Serializable serializableExtra = getIntent().getSerializableExtra("allFields");
        if (serializableExtra != null) {
            allFields = (ArrayList<SortField>) serializableExtra;
        } else {
            allFields = new ArrayList<>();
        }
        //增加一个空状态的，代表不属性排序的字段
        allFields.add(0, new SortField("空", ""));

        serializableExtra = getIntent().getSerializableExtra("usedFields");
        if (serializableExtra != null) {
            usedFields = (ArrayList<SortField>) serializableExtra;
        }

        //补充排序列表，长度小于4就补一下
        while (usedFields.size() < 4) {
            usedFields.add(new SortField("", ""));
        }
        // The full list goes in the first parameter, which create stores as usedFields.
        fragment = new SortListFragment().create(allFields, usedFields);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.replace(R.id.frame_sort_list, fragment);
        transaction.commit();
    }

    public void doClick(View view) {
        Intent data = new Intent();
        //忽略空字段（因为userFields长度都是4，空的可能排到中间过），再排除一下
        for (int i = usedFields.size() - 1; i >= 0; i--) {
            if (usedFields.get(i).isEmpty()) {
                //空字段不参与排序
                usedFields.remove(i);
            }
        }
        data.setAction("sort_list");
        data.putExtra("usedFields", usedFields);
        data.putExtra("requestCode", requestCode);
        sendBroadcast(data);
        finish();
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sort_list);
        initData();
    }
}
