/*
 * Feeds AuthItem entries into AuthViewHolder rows and passes taps to an AuthItemListener: a click
 * sends the item's code and a long click its adapter position. setItems replaces the adapter's own
 * list. updateCountdown changes the countdown views of rows attached to the registered
 * RecyclerView directly, without rebinding, so it does nothing until setRecyclerView is called.
 */
package com.welberen.m.authenticator.codelist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welberen.m.authenticator.R;

import java.util.ArrayList;
import java.util.List;

public class AuthListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements View.OnClickListener, View.OnLongClickListener {

	private Context context;
	private AuthItemListener itemListener;
	private List<AuthItem> items = new ArrayList<>();
	private RecyclerView recyclerView;

	/**
	 * Only attached children are touched, not every item. For example, 12500 shows 12 seconds
	 * (integer division) and sets the progress to 30000 - 12500 = 17500.
	 */
	public void updateCountdown(int remainingMillis) {
		if (recyclerView != null) {
			int count = recyclerView.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = recyclerView.getChildAt(i);
				TextView countdownText = (TextView) view.findViewById(R.id.item_tv_countdown);
				ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.item_progress);
				if (countdownText != null) {
					countdownText.setText(
							context.getString(R.string.auth_code_update, String.valueOf(remainingMillis / 1000)));
				}
				if (progressBar != null) {
					progressBar.setProgress(30000 - remainingMillis);
				}
			}
		}
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	public interface AuthItemListener {

		void onItemClick(String authCode);

		void onItemLongClick(int position);
	}

	public AuthListAdapter(Context context) {
		this.context = context;
	}

	// 注册监听器
	public void setItemListener(AuthItemListener listener) {
		this.itemListener = listener;
	}

	/**
	 * A null list is ignored and the current items stay. Otherwise the adapter's list is emptied
	 * and refilled with the caller's entries.
	 */
	public void setItems(List<AuthItem> items) {
		if (items != null) {
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}
	}

	@ Override public int getItemCount() {
		return items.size();
	}

	@ Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_layout_auth, parent, false);
		return new AuthViewHolder(view);
	}

	@ Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder == null) {
			return;
		}
		final AuthViewHolder vHolder = (AuthViewHolder) holder;
		vHolder.bind(items.get(position));
		// The holder is stored as the row's tag, so the shared click handlers can get it back and
		// read its current position.
		vHolder.itemView.setTag(vHolder);
		vHolder.itemView.setOnClickListener(this);
		vHolder.itemView.setOnLongClickListener(this);
	}

	@ Override public boolean onLongClick(View view) {
		final AuthViewHolder holder = (AuthViewHolder) view.getTag();
		// -1 is RecyclerView's no-position value, meaning the row is no longer tied to an adapter
		// position; such taps are ignored. Returning true consumes every long click.
		int pos = -1;
		if (holder != null) {
			pos = holder.getAdapterPosition();
		}
		if ((itemListener != null) && pos != -1) {
			itemListener.onItemLongClick(pos);
		}
		return true;
	}

	@ Override public void onClick(View view) {
		final AuthViewHolder holder = (AuthViewHolder) view.getTag();
		if (holder != null) {
			int pos = holder.getAdapterPosition();
			if ((pos != -1) && (itemListener != null)) {
				itemListener.onItemClick(items.get(pos).authCode);
			}
		}
	}
}
