/*
 * Panel that lists a PartsManager's nodes in an expandable list, kept in step with the controller
 * and its map view. attach registers the fragment as a listener. createView then builds the list
 * from the controller's parts. Tapping a node selects it in both the map view and the controller.
 * The controller's callbacks either move the highlighted row and scroll to it, or close the panel
 * when the parts change. onDestroyTry unregisters the listener.
 */
package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.NodeListAdapter;
import cn.dradavo.mapzone.parts.PartsManager;

import com.calvira.dradavo.base.BaseFragment;

import cn.dradavo.mapzone.parts.NodeItem;
import cn.dradavo.mapzone.parts.NodeSelection;
import app.geo.projection.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class NodeListEditFragment extends BaseFragment implements PartsManager.PartsListener {

	private ExpandableListView listView;
	private NodeListAdapter adapter;
	private double width;
	private PartsManager controller;

	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			adapter.notifyDataSetChanged();

			// The vertex is selected on the map first and then in the controller, which can report
			// the change back through onPointChanged.
			controller.getMapView().selectVertex(groupPosition, childPosition, true);
			controller.selectPoint(groupPosition, childPosition);
			// Returning false leaves the list view's own click handling in place.
			return false;
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			close();
		}
	};

	private void showNodes(List<NodeItem> data) {
		adapter.setData(data);
		// The initial highlight comes from the controller, so a freshly opened list marks the node
		// that is already selected.
		adapter.setSelection(controller.getSelectedIndex(), controller.getSelectedSubIndex());
		adapter.notifyDataSetChanged();
		int count = adapter.getGroupCount();
		// Every group is expanded so that the flat position counted in scrollToNode includes all
		// children.
		for (int i = 0; i < count; i++) {
			listView.expandGroup(i);
		}
		scrollToNode(controller.getSelectedIndex(), controller.getSelectedSubIndex());
	}

	private void initView(View view) {
		width = view.getMeasuredWidth();
		View backButton = view.findViewById(R.id.btn_back_node_list_fragment);
		listView = (ExpandableListView) view.findViewById(R.id.lv_list_node_list);
		backButton.setOnClickListener(backClickListener);

		SpatialReference spatialReference =  controller.getStyle();
		adapter = new NodeListAdapter(new ArrayList<NodeItem>(), getContext(), spatialReference);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(childClickListener);
		// The margin is a fraction of the screen width; for example, a 360-pixel panel on a
		// 1080-pixel screen gives about 0.333.
		controller.getMapView().setMargin(width / getResources().getDisplayMetrics().widthPixels);
	}

	private void loadNodes() {
		showNodes(controller.getParts());
	}

	public void close() {
		FragmentActivity activity = getActivity();
		// A null activity means the fragment is no longer attached, so there is nothing to remove.
		if (activity != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	@Override
	public void onDestroyTry() throws Exception {
		// The controller is null for a recreated fragment that was never attached.
		if (controller != null) {
			controller.removeListener(this);
		}
		super.onDestroyTry();
	}

	public static NodeListEditFragment newInstance(PartsManager controller) {
		NodeListEditFragment fragment = new NodeListEditFragment();
		// The controller lives only in a field and is not saved in arguments, so a fragment the
		// system recreates has a null controller and removes itself in createView.
		fragment.attach(controller);
		return fragment;
	}

	public void attach(PartsManager controller) {
		this.controller = controller;
		// Registering here makes the fragment receive the controller's callbacks from creation
		// until onDestroyTry.
		this.controller.addListener(this);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (controller == null) {
			close();
			return null;
		}
		View view = inflater.inflate(R.layout.fragment_node_list_edit_layout, container, false);
		initView(view);
		loadNodes();
		return view;
	}

	@Override
	public void onPartsLoaded(List<NodeItem> data) {
		showNodes(data);
	}

	@Override
	public void onChanged() {
		// Any change to the parts closes the panel rather than reloading the list.
		close();
	}

	@Override
	public void onPointChanged(int groupIndex, int childIndex, NodeSelection selection) {
		// The list redraws and scrolls only when setSelection reports that the selection actually
		// moved.
		if (adapter.setSelection(groupIndex, childIndex)) {
			adapter.notifyDataSetChanged();
			scrollToNode(groupIndex, childIndex);
		}
	}

	public void scrollToNode(int groupIndex, int childIndex) {
		// An index of -1 means no node is selected.
		if (groupIndex == -1 || childIndex == -1)
			return;
		// Flat list position: one row per group header plus the children of expanded groups
		int index = 0;
		for (int i = 0; i < groupIndex; i++) {
			index++;
			if (listView.isGroupExpanded(i)) {
				index += listView.getExpandableListAdapter().getChildrenCount(i);
			}
		}
		// For example, with group 2 and child 3, and groups 0 and 1 expanded with 4 and 2
		// children, the loop gives 1+4+1+2=8. Group 2's header makes 9, and the child index makes
		// 12.
		index++;
		index += childIndex;
		listView.smoothScrollToPosition(index);
	}
}
