/*
 * Shows Contact entries as rows of name and number and reports a tapped row's Contact to a
 * ContactClickListener. Each bind replaces the row's click handler with one that captures the
 * Contact bound now, so a recycled row reports its current entry rather than an earlier one. The
 * contacts list is held by reference, and getItemCount reads its size on each call.
 */
package com.lorvetec.common.view.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

public class ShareContactAdapter
    extends RecyclerView.Adapter<ShareContactAdapter.ShareContactViewHolder> {

    public interface ContactClickListener {

        void onContactClick(Contact contact);

    }

    public class ShareContactViewHolder
        extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView numberText;

        ShareContactViewHolder(View itemView) {
            super(itemView);

            this.nameText = (TextView)itemView.findViewById(R.id.list_item_contact_name);
            this.numberText = (TextView)itemView.findViewById(R.id.list_item_contact_number);
        }

        void bind(final Contact contact) {
            this.nameText.setText(contact.getName());
            this.numberText.setText(contact.getNumber());
            // setClickListener must be called before the first tap, since this handler calls
            // clickListener without a null check.
            this.itemView.setOnClickListener(new ViewClickListener() {
                @Override
                public void onClick_try(View v) {
                    ShareContactAdapter.this.clickListener.onContactClick(contact);
                }
            });
        }
    }

    /**
     * Read when a click happens, not when a row is bound, so setting it after rows are bound still
     * takes effect.
     */
    private ContactClickListener clickListener;

    private ArrayList<Contact> contacts;

    private LayoutInflater inflater;

    public ShareContactAdapter(LayoutInflater inflater,
        ArrayList<Contact> contacts) {
        this.contacts = contacts;
        this.inflater = inflater;
    }

    private Contact getContact(int position) {
        return this.contacts.get(position);
    }

    public void setClickListener(ContactClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(ShareContactViewHolder holder, int position) {
        holder.bind(this.getContact(position));
    }

    @Override
    public ShareContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = inflater.inflate(R.layout.listitem_share_contact_content, parent, false);
        return new ShareContactViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.contacts.size();
    }
}
