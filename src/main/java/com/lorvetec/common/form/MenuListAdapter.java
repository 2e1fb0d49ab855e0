/*
 * Base RecyclerView adapter for a card list with a trailing footer row and a per-row action menu.
 * Subclasses supply the data count, view types, holders and binding. The adapter adds one footer
 * at the last position and attaches click and long-click handlers to each item view. A long click
 * marks a row as selected and triggers a rebind. Binding then overlays that row with a strip of
 * round buttons built from the PageRequest entries added through addMenuItem. Clicking another row
 * or any menu button clears the selection, and the strip disappears on the next bind.
 */
package com.lorvetec.common.form;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.view.CircleTextView;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String title;

    private boolean footerVisible;

    private List<PageRequest> items;

    /**
     * Adapter position of the row that shows the menu, or -1 when no row does.
     */
    private int selectedPosition;

    protected Context context;


    private ItemClickListener listener;


    private ViewClickListener itemClickHandler = new ViewClickListener() {


        @Override
        public void onClick_try(View v) {
            if (listener != null) {
                // The position comes from the tag set in onBindViewHolder, so it reflects the
                // row's most recent binding.
                int position = (int) v.getTag(R.dimen.tag_common_list_item_position);
                // Clicking a row other than the selected one closes the open menu before the
                // listener is told.
                if (position != selectedPosition) {
                    clearSelection();
                }
                listener.onItemClick(v, position);
            }
        }
    };

    private View.OnLongClickListener itemLongClickHandler = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // With no menu entries there is nothing to show, so the long click is not consumed.
            if (items.size() > 0) {
                selectedPosition = (int) v.getTag(R.dimen.tag_common_list_item_position);
                // A full rebind is used so the old row loses its menu and the new row gains it.
                notifyDataSetChanged();
                return true;
            }

            return false;
        }
    };

    private ViewClickListener menuClickHandler = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            if (listener != null) {
                PageRequest request = (PageRequest) v.getTag();
                int position = (int) v.getTag(R.dimen.tag_common_list_item_position);
                listener.onMenuClick(v, request, position);
            }

            // The selection is cleared even when no listener is set, so the menu closes after
            // every button press.
            clearSelection();
        }
    };


    public MenuListAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        selectedPosition = -1;
        footerVisible = false;
    }


    /**
     * The footer is always the last position because getItemCount adds one; with no data, position
     * 0 is the footer.
     */
    private boolean isFooterPosition(int position) {
        return position == getItemCount() - 1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (isFooterViewType(viewType)) {
            viewHolder = createFooterViewHolder(parent);
        } else {
            viewHolder = createItemViewHolder((ViewGroup) LayoutInflater.from(context)
                    .inflate(R.layout.item_common_list_card_view, parent, false), viewType);

            viewHolder.itemView.setOnClickListener(itemClickHandler);
            viewHolder.itemView.setOnLongClickListener(itemLongClickHandler);
        }

        return viewHolder;
    }

    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup root, int viewType);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    protected abstract int getItemViewTypeForPosition(int position);

    protected abstract int getDataCount();


    public void clearSelection() {
        if (selectedPosition >= 0) {
            selectedPosition = -1;
            notifyDataSetChanged();
        }
    }


    private void attachMenu(View view, int position) {
        // A tagged menu means the strip is already attached, so rebinding the same row does not
        // stack a second one. Rows whose root is not a FrameLayout never show a menu.
        if (view.getTag(R.dimen.tag_common_list_item_menu_view) != null) {
            return;
        }
        if (!(view instanceof FrameLayout)) {
            return;
        }

        FrameLayout frameLayout = (FrameLayout) view;
        View menuView = createMenuView(items, position);
        frameLayout.addView(menuView);
        frameLayout.setTag(R.dimen.tag_common_list_item_menu_view, menuView);
    }

    private RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_common_list_footer_view, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    private View createMenuView(List<PageRequest> items, int position) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setBackgroundColor(0x40000000);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        linearLayout.setClickable(true);

        float density = context.getResources().getDisplayMetrics().density;

        for (PageRequest item : items) {

            CircleTextView textView = new CircleTextView(context);
            // Each entry's offset is used as the button background colour and its limit as the
            // text colour. Its page size, in dp, sets both the button's width and height.
            textView.setBackgroundColor(item.getOffset());
            textView.setTextColor(item.getLimit());
            textView.setText(item.getTitle());


            int width = (int) (item.getPageSize() * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            params.setMargins(0, 0, (int) (16 * density), 0);

            textView.setTag(item);
            int length = item.getTitle().length();
            // Titles longer than five characters or of odd length get 4 dp side padding, and the
            // rest get 14 dp. For example, "Edit" (4) gets 14 dp, while "Delete" (6) and "Add" (3)
            // get 4 dp.
            if (length > 5 || length % 2 != 0) {
                int dp4 = (int) (4 * density);
                textView.setPadding(dp4, 0, dp4, 0);
            } else {
                int dp14 = (int) (14 * density);
                textView.setPadding(dp14, 0, dp14, 0);
            }
            // The row position and the entry itself are tagged on each button so menuClickHandler
            // can pass both to the listener.
            textView.setTag(R.dimen.tag_common_list_item_position, position);
            textView.setOnClickListener(menuClickHandler);
            linearLayout.addView(textView, params);
        }

        return linearLayout;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isFooterPosition(position)) {
            // The footer keeps its layout text unless a non-empty title is set, and it stays
            // hidden while footerVisible is false.
            if (!TextUtils.isEmpty(title)) {
                TextView textView = holder.itemView.findViewById(R.id.tv_title_common_list_footer_view);
                textView.setText(title);
            }
            holder.itemView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
            return;
        }

        bindItemViewHolder(holder, position);

        holder.itemView.setTag(R.dimen.tag_common_list_item_position, position);
        if (selectedPosition == position) {
            attachMenu(holder.itemView, position);
        } else {
            // Recycled views may still carry a menu from an earlier position, so the menu is
            // removed whenever this row is not selected. The cast requires the item root to be a
            // ViewGroup.
            removeMenu((ViewGroup) holder.itemView);
        }
    }

    @Override

    public final int getItemCount() {
        // one extra row for the footer
        return getDataCount() + 1;
    }

    private boolean isFooterViewType(int viewType) {
        // Integer.MAX_VALUE is reserved for the footer, so getItemViewTypeForPosition must not
        // return it for a data row.
        return viewType == Integer.MAX_VALUE;
    }

    @Override
    public final int getItemViewType(int position) {
        if (isFooterPosition(position)) {
            return Integer.MAX_VALUE;
        }
        return getItemViewTypeForPosition(position);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    private void removeMenu(ViewGroup group) {
        Object menu = group.getTag(R.dimen.tag_common_list_item_menu_view);
        if (menu != null) {
            group.removeView((View) menu);
            group.setTag(R.dimen.tag_common_list_item_menu_view, null);
        }
    }

    public void addMenuItem(PageRequest request) {
        items.add(request);
    }


    public interface ItemClickListener {

        void onItemClick(View view, int position);

        void onMenuClick(View view, PageRequest request, int position);
    }

}
