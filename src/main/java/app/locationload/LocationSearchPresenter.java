package app.locationload;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.b1_2;
import androidx.leanback.widget.t0_2;
import androidx.leanback.widget.y0_2;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

/**
 * Leanback row presenter that shows one location search result as a text label.
 */
public class LocationSearchPresenter extends b1_2 {
	public LocationSearchPresenter() {
		this.C(null);
	}

	/**
	 * Forwards a click to the holder's listener only when one has been set.
	 */
	private static void onItemClick(b1_2.b_2 holder, y0_2 row, View view) {
		if (holder.c() != null) {
			holder.c().a(holder, row.a(), holder, row);
		}

	}

	/**
	 * Selecting the label while focused lets it show its focused look.
	 */
	private static void onItemFocusChange(b1_2.b_2 holder, View view, boolean hasFocus) {
		((LocationSearchPresenter.LocationViewHolder) holder).labelView.setSelected(hasFocus);
	}

	/**
	 * The bridge adapter is released before the base unbinding runs.
	 */
	@Override
	protected void A(b1_2.b_2 holder) {
		((LocationSearchPresenter.LocationViewHolder) holder).bridgeAdapter.g();
		super.A(holder);
	}

	@Override
	protected b1_2.b_2 i(ViewGroup parent) {
		// The layout is inflated without a parent.
		View view = ((LayoutInflater) parent.getContext().getSystemService("layout_inflater")).inflate(R.layout.location_search_result_item, null);
		return new LocationSearchPresenter.LocationViewHolder(view, this);
	}

	@Override
	public void k(b1_2.b_2 holder, boolean value) {
	}

	@Override
	protected void p(b1_2.b_2 holder) {
		super.p(holder);
		LocationSearchPresenter.LocationViewHolder viewHolder = (LocationSearchPresenter.LocationViewHolder) holder;
		// Each holder gets its own bridge so item clicks report back to that row.
		viewHolder.bridgeAdapter = new LocationSearchPresenter.ItemClickBridge(viewHolder);
	}

	@Override
	public final boolean r() {
		return false;
	}

	@Override
	protected void u(b1_2.b_2 holder, Object item) {
		super.u(holder, item);
		y0_2 row = (y0_2) item;
		((LocationSearchPresenter.LocationViewHolder) holder).labelView.setText(row.a().c());
		// Listeners are set again on every bind, so a reused view always refers to the current
		// row.
		holder.a.setOnClickListener(view -> onItemClick(holder, row, view));
		holder.a.setOnFocusChangeListener((view, hasFocus) -> onItemFocusChange(holder, view, hasFocus));
	}

	@Override
	protected void z(b1_2.b_2 holder) {
	}

	public static class LocationViewHolder extends b1_2.b_2 {
		androidx.leanback.widget.h0_2 bridgeAdapter;
		public LocationSearchResultTextView labelView;
		final LocationSearchPresenter owner;

		public LocationViewHolder(View view, LocationSearchPresenter owner) {
			super(view);
			this.labelView = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
			this.owner = owner;
		}
	}

	/**
	 * Bridge adapter that sends clicks on inner items to the row holder's listener.
	 */
	class ItemClickBridge extends androidx.leanback.widget.h0_2 {
		LocationSearchPresenter.LocationViewHolder viewHolder;

		ItemClickBridge(LocationSearchPresenter.LocationViewHolder viewHolder) {
			this.viewHolder = viewHolder;
		}

		private void dispatchClick(androidx.leanback.widget.h0_2.d_2 itemHolder, View view) {
			if (this.viewHolder.c() != null) {
				androidx.leanback.widget.e_2 listener = this.viewHolder.c();
				t0_2.a_2 presenterHolder = itemHolder.f();
				Object item = itemHolder.d();
				b1_2.b_2 rowHolder = this.viewHolder;
				listener.a(presenterHolder, item, rowHolder, rowHolder.f());
			}

		}

		@Override
		public void i(t0_2 presenter, int type) {
		}

		@Override
		public void j(androidx.leanback.widget.h0_2.d_2 itemHolder) {
			LocationSearchPresenter.LocationViewHolder holder = this.viewHolder;
			View itemView = itemHolder.itemView;
			holder.m(itemView);
		}

		@Override
		public void k(androidx.leanback.widget.h0_2.d_2 itemHolder) {
			if (this.viewHolder.c() != null) {
				// The click handler is attached only if a listener already exists when the item is
				// attached.
				itemHolder.f().a.setOnClickListener(view -> this.dispatchClick(itemHolder, view));
			}

		}

		@Override
		protected void l(androidx.leanback.widget.h0_2.d_2 itemHolder) {
			View itemView = itemHolder.itemView;
			if (itemView instanceof ViewGroup) {
				// Makes the item view group act as one unit in transitions.
				androidx.leanback.transition.d_2.s((ViewGroup) itemView, true);
			}

		}

		@Override
		public void n(androidx.leanback.widget.h0_2.d_2 itemHolder) {
		}
	}
}
