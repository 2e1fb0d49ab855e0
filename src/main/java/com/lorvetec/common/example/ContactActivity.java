/*
 * Shows a contact picker backed by the cached "contacts" code tree, which is sorted and then
 * listed in a RecyclerView. initView builds letterPositions, which maps each index letter to the
 * first row with that initial. The index bar's touch callbacks use this map to scroll the list and
 * to show a centred letter popup, which is dismissed one second after the finger lifts. hintPopup
 * and hintView are created on the first hint and reused after that.
 */
package com.lorvetec.common.example;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.cache.DictMemoryCache;
import com.lorvetec.common.view.contacts.ContactAdapter;
import com.lorvetec.common.view.contacts.SideIndexView;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.SafeTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 表示显示联系人的 Activity 类 */
public class ContactActivity extends MzTitleBarActivity {
  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);
    setTitle("选择人员");
    setContentView(R.layout.activity_test);
    initView();
  }

  @Override
  protected boolean keycodeBack() {
    return false;
  }

  private void initView() {
    RecyclerView rvRecycler = findViewById(R.id.rv_recycler_view_test_activity);
    layoutManager = new LinearLayoutManager(this);
    rvRecycler.setLayoutManager(layoutManager);
    adapter = new ContactAdapter(this);

    CodeTree tree = DictMemoryCache.getInstance().getEntry("contacts");
    // buildLetterIndex starts a new letter only when a node's initial differs from the previous
    // node's. It therefore relies on this sort to place nodes with the same initial next to each
    // other before both the adapters and the index are built.
    tree.sortNodes();
    List<CodeNode> contacts = tree.getNodes();
    indexAdapter = new ContactAdapter(this);
    updateContacts(contacts);
    rvRecycler.setAdapter(adapter);

    SideIndexView indexBar = findViewById(R.id.side_bar_test_activity);
    // 创建索引数据
    List<String> indexList = buildLetterIndex(contacts);
    indexBar.setNavigators(indexList);
    indexBar.setOnTouchingLetterChangedListener(
        new SideIndexView.OnTouchingLetterChangedListener() {
          @Override
          public void onTouchDown(String letter) {
            showLetterHint(letter);
          }

          @Override
          public void onTouchMove(String letter) {
            showLetterHint(letter);
            Integer integer = letterPositions.get(letter);
            // Scrolls so that the first contact under the touched letter sits at the top of the
            // list, with a zero offset.
            layoutManager.scrollToPositionWithOffset(integer, 0);
          }

          @Override
          public void onTouchUp(String letter) {
            Integer integer = letterPositions.get(letter);
            layoutManager.scrollToPositionWithOffset(integer, 0);
            // Scrolls again on release, so the final letter takes effect even when no move event
            // arrived, and then schedules the popup to close.
            dismissHintDelayed();
          }
        });
  }

  /**
   * Posts the dismissal to the decor view with a 1000 ms delay, wrapped in a SafeTask bound to
   * this activity.
   */
  private void dismissHintDelayed() {
    getWindow()
        .getDecorView()
        .postDelayed(
            new SafeTask(ContactActivity.this) {
              @Override
              public void runTask() {
                hintPopup.dismiss();
              }
            },
            1000);
  }

  private ContactAdapter adapter;
  private ContactAdapter indexAdapter;
  private LinearLayoutManager layoutManager;
  private HashMap<String, Integer> letterPositions;
  private PopupWindow hintPopup;
  private View hintView;

  /**
   * Walks the contacts once. Initials 0 to 9 are folded into '#', and a new upper-case letter is
   * recorded each time the initial changes from the previous node. For example, pinyin "an", "ai",
   * "bo", "3d" yields the index [A, B, #] and the positions {A=0, B=2, #=3}.
   */
  private List<String> buildLetterIndex(List<CodeNode> contacts) {
    letterPositions = new HashMap<>();
    List<String> indexList = new ArrayList<>();
    // last starts as char 0, so a first node with any printable initial opens the first letter at
    // position 0.
    char last = 0;
    int position = 0;
    for (CodeNode node : contacts) {
      char first = node.getPinyin().charAt(0);
      if (first >= '0' && first <= '9') {
        first = '#';
      }

      if (first != last) {
        // Only the first row of each run is stored, so the scroll targets the top of that letter's
        // group.
        letterPositions.put(String.valueOf(first).toUpperCase(), position);
        indexList.add(String.valueOf(first).toUpperCase());
      }

      position++;
      last = first;
    }
    return indexList;
  }

  private void showLetterHint(String text) {
    if (hintPopup == null) {
      // Inflated without a parent and kept in a field, so later calls only replace the text.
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

  private void updateContacts(List<CodeNode> contacts) {
    adapter.setContacts(contacts);
    indexAdapter.setContacts(contacts);
  }
}
