/*
 * Lists device contacts in a RecyclerView with section headers and a side letter index.
 * onCreate_try calls loadContacts, which asks for the READ_CONTACTS permission, fills contacts
 * (empty until the permission is granted) and rebuilds sectionMap. sectionMap maps the first row
 * of each initial to that initial, in row order. initView then hands sectionMap to
 * SectionHeaderDecoration and to the index bar. When the permission arrives,
 * onRequestPermissionsResult reloads into the same map, replaces the adapter and refreshes the
 * index letters. Touching the index shows a centred letter popup and scrolls to the matching
 * section.
 */
package com.lorvetec.common.example;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.lorvetec.common.R;
import com.lorvetec.common.view.contacts.Contact;
import com.lorvetec.common.view.contacts.ShareContactAdapter;
import com.lorvetec.common.view.contacts.ContactProvider;
import com.lorvetec.common.view.contacts.SectionHeaderDecoration;
import com.lorvetec.common.view.contacts.SideIndexView;
import com.lorvetec.common.view.contacts.PermissionUtils;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.SafeTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** 联系人列表 Activity 类 */
public class ContactListActivity extends MzTitleBarActivity {
  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);
    setContentView(R.layout.activity_contact_list);
    // prepareContacts must run before initView, because initView reads sectionMap and contacts to
    // build the decoration, the adapter and the index.
    prepareContacts();
    initView();
  }

  @Override
  protected boolean keycodeBack() {
    return false;
  }

  private void prepareContacts() {
    // Keeps the existing map instance because SectionHeaderDecoration holds a reference to it after
    // initView.
    if (sectionMap == null) {
      sectionMap = new LinkedHashMap<>();
    }
    loadContacts();
  }

  private void initView() {
    recyclerView = findViewById(R.id.share_add_contact_recyclerview);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(new SectionHeaderDecoration(this, sectionMap));
    setupAdapter();
    recyclerView.setAdapter(adapter);

    SideIndexView indexBar = findViewById(R.id.share_add_contact_sidebar);
    // The LinkedHashMap returns its values in insertion order, which is top-to-bottom section
    // order, so the index letters follow the list.
    List<String> dataSource = new ArrayList<>(sectionMap.values());
    indexBar.setNavigators(dataSource);
    indexBar.setOnTouchingLetterChangedListener(
        new SideIndexView.OnTouchingLetterChangedListener() {
          @Override
          public void onTouchDown(String letter) {
            showLetterHint(letter);
          }

          @Override
          public void onTouchMove(String letter) {
            showLetterHint(letter);
            // A linear search over the sections in row order. The first section whose label
            // exactly equals the touched letter is scrolled to, and nothing scrolls when no label
            // matches.
            for (Integer position : sectionMap.keySet()) {
              String value = sectionMap.get(position);
              if (value.equals(letter)) {
                layoutManager.scrollToPositionWithOffset(position, 0);
                break;
              }
            }
          }

          @Override
          public void onTouchUp(String letter) {
            // Releasing closes the popup at once and does not scroll, unlike the move case.
            hideHint();
          }
        });
  }

  private LinearLayoutManager layoutManager;

  private void hideHint() {
    hintPopup.dismiss();
  }

  private void setupAdapter() {
    // The adapter is built over the current contacts list, so it has to be recreated whenever
    // loadContacts replaces that list, as onRequestPermissionsResult does.
    adapter = new ShareContactAdapter(LayoutInflater.from(this), contacts);
    adapter.setClickListener(
        new ShareContactAdapter.ContactClickListener() {
          @Override
          public void onContactClick(Contact item) {
            Snackbar.make(recyclerView, "Clicked " + item.getName(), Snackbar.LENGTH_SHORT)
                .show();
          }
        });
  }

  private RecyclerView recyclerView;
  private ArrayList<Contact> contacts;
  private ShareContactAdapter adapter;
  private LinkedHashMap<Integer, String> sectionMap;
  private PopupWindow hintPopup;
  private View hintView;

  /**
   * Records a section at row 0 and at every row whose initial differs, ignoring case, from the row
   * before it. For example, the initials A, a, B, C, c give {0=A, 2=B, 3=C}. An empty list leaves
   * the map empty.
   */
  private void buildSections() {
    // Clearing first means that a reload does not keep row positions left over from the previous
    // list.
    sectionMap.clear();
    if (contacts.size() == 0) {
      return;
    }
    putSection(0, contacts.get(0).getInitial());
    for (int i = 1; i < contacts.size(); i++) {
      if (!contacts.get(i - 1).getInitial().equalsIgnoreCase(contacts.get(i).getInitial())) {
        putSection(i, contacts.get(i).getInitial());
      }
    }
  }

  protected void loadContacts() {
    // When this returns false, the list starts empty. A later grant for READ_CONTACTS_REQUEST_CODE
    // is then handled in onRequestPermissionsResult.
    if (PermissionUtils.requestPermission(
        this, Manifest.permission.READ_CONTACTS, READ_CONTACTS_REQUEST_CODE)) {
      // We have the runtime perm
      contacts = ContactProvider.queryContacts(this);
    } else {
      // We don't have the contact permission yet
      contacts = new ArrayList<Contact>(0);
    }
    // Runs after either branch, so sectionMap always matches the contacts list that was just
    // assigned.
    buildSections();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == READ_CONTACTS_REQUEST_CODE) {
      // An empty grantResults array, as Android delivers when a request is interrupted, is treated
      // as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // We now have the permission, reload the contacts
        prepareContacts();
        setupAdapter();
        // A new adapter is needed because the previous one still wraps the empty list from before
        // the grant.
        recyclerView.setAdapter(adapter);
        SideIndexView indexBar = findViewById(R.id.share_add_contact_sidebar);
        // The sections were rebuilt in prepareContacts, so the index letters are read again from
        // sectionMap and the bar is redrawn.
        indexBar.setNavigators(new ArrayList<>(sectionMap.values()));
        indexBar.invalidate();
      } else {
        Snackbar.make(
                recyclerView,
                "Do not have enough permission",
                Snackbar.LENGTH_SHORT)
            .show();
      }
    }
  }

  /**
   * Links the permission callback to the request made in loadContacts.
   */
  private static final int READ_CONTACTS_REQUEST_CODE = 71;

  private void showLetterHint(String text) {
    if (hintPopup == null) {
      hintView = getLayoutInflater().inflate(R.layout.dialog_letter_hint, null);
      hintPopup =
          new PopupWindow(
              hintView,
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT,
              false);
      hintPopup.setOutsideTouchable(true);
    }
    TextView textView = hintView.findViewById(R.id.dialog_letter_hint_textview);
    textView.setText(text);
    // Showing the popup is deferred to the decor view's message queue rather than done inside the
    // touch callback.
    getWindow()
        .getDecorView()
        .post(
            new SafeTask(this) {
              @Override
              public void runTask() {
                hintPopup.showAtLocation(
                    getWindow()
                        .getDecorView()
                        .<View>findViewById(android.R.id.content),
                    Gravity.CENTER,
                    0,
                    0);
              }
            });
  }

  private void putSection(int index, String label) {
    sectionMap.put(index, label);
  }
}
