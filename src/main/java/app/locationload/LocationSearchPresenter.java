/*
 * Presents each Leanback Row as a single text label inflated from location_search_result_item and
 * filled with the row header's name on bind. Clicks on the row view go to the row holder's
 * OnItemViewClickedListener, and focus changes toggle the label's selected state. Each holder also
 * gets an ItemClickBridge in initializeRowViewHolder, which forwards clicks from child item views
 * together with the row and is cleared on unbind. Freezing and select-level effects are left
 * empty.
 */
package app.locationload;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.widget.BaseOnItemViewClickedListener;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

public class LocationSearchPresenter extends RowPresenter {
	public LocationSearchPresenter() {
		// With no header presenter the row builds no separate header view; the header's name is
		// shown through labelView instead.
		this.setHeaderPresenter(null);
	}

	private static void onItemClick(RowPresenter.ViewHolder holder, Row row, View view) {
		if (holder.getOnItemViewClickedListener() != null) {
			// The header item is passed as the clicked item, and the row holder fills both the
			// item-holder and row-holder slots; with no listener set the click is dropped.
			holder.getOnItemViewClickedListener().onItemClicked(holder, row.getHeaderItem(), holder, row);
		}

	}

	/**
	 * The cast holds because createRowViewHolder only builds LocationViewHolder instances; the
	 * label's selected state simply follows focus on the row view.
	 */
	private static void onItemFocusChange(RowPresenter.ViewHolder holder, View view, boolean hasFocus) {
		((LocationSearchPresenter.LocationViewHolder) holder).labelView.setSelected(hasFocus);
	}

	@Override
	protected void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
		((LocationSearchPresenter.LocationViewHolder) holder).bridgeAdapter.clear();
		super.onUnbindRowViewHolder(holder);
	}

	@Override
	protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
		// Inflated with a null parent, so the root's layout params are not resolved against the
		// parent; "layout_inflater" is the Context.LAYOUT_INFLATER_SERVICE name.
		View view = ((LayoutInflater) parent.getContext().getSystemService("layout_inflater")).inflate(R.layout.location_search_result_item, null);
		return new LocationSearchPresenter.LocationViewHolder(view, this);
	}

	@Override
	public void freeze(RowPresenter.ViewHolder holder, boolean value) {
	}

	@Override
	protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
		super.initializeRowViewHolder(holder);
		LocationSearchPresenter.LocationViewHolder viewHolder = (LocationSearchPresenter.LocationViewHolder) holder;
		// Runs once per holder after the base initialization; this bridge is the adapter that
		// onUnbindRowViewHolder later clears.
		viewHolder.bridgeAdapter = new LocationSearchPresenter.ItemClickBridge(viewHolder);
	}

	@Override
	public final boolean isUsingDefaultSelectEffect() {
		// Returning false stops RowPresenter from applying its default dimming on select-level
		// changes, and onSelectLevelChanged adds nothing of its own.
		return false;
	}

	@Override
	protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
		super.onBindRowViewHolder(holder, item);
		Row row = (Row) item;
		((LocationSearchPresenter.LocationViewHolder) holder).labelView.setText(row.getHeaderItem().getName());
		// Listeners are replaced on every bind so the lambdas capture the row bound now, not one
		// from an earlier bind.
		holder.view.setOnClickListener(view -> onItemClick(holder, row, view));
		holder.view.setOnFocusChangeListener((view, hasFocus) -> onItemFocusChange(holder, view, hasFocus));
	}

	@Override
	protected void onSelectLevelChanged(RowPresenter.ViewHolder holder) {
	}

	public static class LocationViewHolder extends RowPresenter.ViewHolder {
		ItemBridgeAdapter bridgeAdapter;
		public LocationSearchResultTextView labelView;
		final LocationSearchPresenter owner;

		public LocationViewHolder(View view, LocationSearchPresenter owner) {
			super(view);
			this.labelView = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
			this.owner = owner;
		}
	}

	/**
	 * Per-row adapter that wires child item clicks to the row's listener; it keeps the owning
	 * LocationViewHolder to reach that listener and its row.
	 */
	class ItemClickBridge extends ItemBridgeAdapter {
		LocationSearchPresenter.LocationViewHolder viewHolder;

		ItemClickBridge(LocationSearchPresenter.LocationViewHolder viewHolder) {
			this.viewHolder = viewHolder;
		}

		private void dispatchClick(ItemBridgeAdapter.ViewHolder itemHolder, View view) {
			if (this.viewHolder.getOnItemViewClickedListener() != null) {
				BaseOnItemViewClickedListener listener = this.viewHolder.getOnItemViewClickedListener();
				Presenter.ViewHolder presenterHolder = itemHolder.getViewHolder();
				Object item = itemHolder.getItem();
				RowPresenter.ViewHolder rowHolder = this.viewHolder;
				// Reports the child's presenter holder and item together with the owning row
				// holder and the row it is bound to.
				listener.onItemClicked(presenterHolder, item, rowHolder, rowHolder.getRow());
			}

		}

		@Override
		public void onAddPresenter(Presenter presenter, int type) {
		}

		@Override
		public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder itemHolder) {
			LocationSearchPresenter.LocationViewHolder holder = this.viewHolder;
			View itemView = itemHolder.itemView;
			// Copies the row holder's activated state onto the item view as it is attached.
			holder.syncActivatedStatus(itemView);
		}

		@Override
		public void onBind(ItemBridgeAdapter.ViewHolder itemHolder) {
			// The listener is checked at bind time, so items bound before a listener exists get no
			// click handler until they are bound again.
			if (this.viewHolder.getOnItemViewClickedListener() != null) {
				itemHolder.getViewHolder().view.setOnClickListener(view -> this.dispatchClick(itemHolder, view));
			}

		}

		@Override
		protected void onCreate(ItemBridgeAdapter.ViewHolder itemHolder) {
			View itemView = itemHolder.itemView;
			if (itemView instanceof ViewGroup) {
				// Marks the item as a transition group so scene transitions move it as one unit.
				TransitionHelper.setTransitionGroup((ViewGroup) itemView, true);
			}

		}

		@Override
		public void onUnbind(ItemBridgeAdapter.ViewHolder itemHolder) {
		}
	}
}
