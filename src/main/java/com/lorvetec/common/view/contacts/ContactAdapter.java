/*
 * Binds a list of CodeNode entries to RecyclerView rows and keeps a checkbox selection in a
 * separate list. getItemViewType marks the first row of each initial-letter group as a title row,
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder fills in the name,
 * group letter and check state. A row click flips the checkbox through updateSelection, which adds
 * the entry to selectedContacts or removes it by matching getCode(). setContacts must be called
 * before the adapter is attached, because getItemCount and binding read contacts without a null
 * check.
 */
package com.lorvetec.common.view.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.cache.CodeNode;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter
    extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder>
{

    public class ContactViewHolder
        extends RecyclerView.ViewHolder {
        public ImageView avatar;

        public TextView nameText;
        public TextView departmentText;
        public CheckBox checkBox;
        public TextView titleText;
        public View splitLine;

        public ContactViewHolder(View itemView) {
            super(itemView);
        }
    }

    private List<CodeNode> contacts;
    /**
     * Entries are matched by getCode(), so a different CodeNode object with the same code counts
     * as selected; addSelected appends without checking whether the code is already present.
     */
    private List<CodeNode> selectedContacts;
    private final LayoutInflater inflater;

    private ViewClickListener itemClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View view)
            throws Exception {
            // The tag is the holder stored in onBindViewHolder; it is how this one listener,
            // shared by every row, finds the row that was clicked.
            ContactViewHolder holder = (ContactViewHolder)view.getTag();
            boolean isChecked = holder.checkBox.isChecked();
            isChecked = !isChecked;
            int pos = holder.getAdapterPosition();
            updateSelection(pos, isChecked);
            holder.checkBox.setChecked(isChecked);
        }
    };

    private void removeSelected(CodeNode contact) {
        String contactID = contact.getCode();
        for (CodeNode item : selectedContacts) {
            if (item.getCode().equals(contactID)) {
                this.selectedContacts.remove(item);
                // Leaving the loop right after remove keeps the for-each iterator from advancing
                // over a changed list, which would throw ConcurrentModificationException; only the
                // first entry with a matching code is removed.
                break;
            }
        }
    }

    public ContactAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.selectedContacts = new ArrayList<>();
    }

    public void setContacts(List<CodeNode> contacts) {
        this.contacts = contacts;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        int itemViewType = holder.getItemViewType();
        holder.itemView.setTag(holder);

        CodeNode contact = contacts.get(position);
        holder.nameText.setText(contact.toString());
        // titleText is looked up only for title rows in onCreateViewHolder, so it is null on
        // content rows and must be used only inside this check.
        if (itemViewType == ContactDecoration.VIEW_TYPE_TITLE) {
            // For example, pinyin "zhang" gives the title "Z".
            holder.titleText.setText(String.valueOf(contact.getPinyin().charAt(0)).toUpperCase());
        }
        // Check state is rebuilt from selectedContacts on every bind, because a recycled row would
        // otherwise keep the checkbox state of the entry it showed before.
        holder.checkBox.setChecked(isSelected(contact));
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutID = viewType == ContactDecoration.VIEW_TYPE_CONTENT ?
            R.layout.item_contact_layout :
            R.layout.item_contact_tile_layout;
        View view = this.inflater.inflate(layoutID, parent, false);

        ContactViewHolder holder = new ContactViewHolder(view);
        holder.avatar = view.findViewById(R.id.im_user_photo_contact_item);
        holder.nameText = view.findViewById(R.id.im_user_name_contact_item);
        holder.departmentText = view.findViewById(R.id.im_department_contact_item);
        holder.checkBox = view.findViewById(R.id.im_check_box_contact_item);

        if (viewType == ContactDecoration.VIEW_TYPE_TITLE) {
            holder.titleText = view.findViewById(R.id.tv_split_title_contact_item);
            holder.splitLine = view.findViewById(R.id.v_split_line_contact_item);
        }

        view.setOnClickListener(itemClickListener);

        return holder;
    }

    private boolean isSelected(CodeNode contact) {
        String contactID = contact.getCode();
        for (CodeNode item : this.selectedContacts) {
            if (item.getCode().equals(contactID)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return this.contacts.size();
    }

    private void addSelected(CodeNode contact) {
        this.selectedContacts.add(contact);
    }

    public void updateSelection(int pos, boolean isChecked) {
        CodeNode contact = this.contacts.get(pos);
        if (isChecked) {
            addSelected(contact);
        }
        else {
            removeSelected(contact);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {// 首行必定是title
            return ContactDecoration.VIEW_TYPE_TITLE;
        }
        // Compares this row's first pinyin character with the previous row's and folds the digits
        // 0 to 9 into '#', so all names starting with a digit form one group. For example, "zhao"
        // after "zhang" gives 'z' == 'z' and a content row (1), "5x" after "3y" gives '#' == '#'
        // and a content row, and "li" after "zhao" gives a title row (2).
        char lChar = this.contacts.get(position).getPinyin().charAt(0);
        char fChar = this.contacts.get(position - 1).getPinyin().charAt(0);
        lChar = (lChar >= '0' && lChar <= '9') ? '#' : lChar;
        fChar = (fChar >= '0' && fChar <= '9') ? '#' : fChar;
        return lChar == fChar ? 1 : 2; // content : title
    }
}
