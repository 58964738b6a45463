/*
 * Shows a list of places in a RecyclerView, each row giving the place's name and its distance
 * text. The list passed to the constructor is kept by reference. setPlaces refills that same list
 * and reports the removal and reinsertion so the rows are redrawn. onCreateViewHolder and
 * onBindViewHolder hand off to the public inflateViewHolder and bindPlace helpers, which can also
 * be called directly.
 */
package com.lanravex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanravex.R;
import com.lanravex.lbsdk.models.LBPlace;

import java.util.ArrayList;
import java.util.List;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.ViewHolder> {

    List<LBPlace> places = new ArrayList<>();
    Context context;

    public PlaceAdapter(Context context, List<LBPlace> places) {
        this.context = context;
        // The caller's list object is stored, so clearing and refilling it in setPlaces also
        // changes the caller's list.
        this.places = places;
    }

    public void setPlaces(List<LBPlace> places) {
        // An empty list is ignored and the current rows stay on screen, so this method cannot be
        // used to empty the list.
        if (!places.isEmpty()) {
            // The old size is read before clear so the removal notice covers the rows that were
            // shown. For example, 5 old and 3 new places give a removal of range (0, 5), then an
            // insertion of range (0, 3).
            int size = this.places.size();
            this.places.clear();
            notifyItemRangeRemoved(0, size);
            this.places.addAll(places);
            notifyItemRangeInserted(0, getItemCount());
        }
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.adapter_main, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        bindPlace(holder, position);
    }

    public void bindPlace(ViewHolder holder, int position) {

        LBPlace place = places.get(position);

        holder.name.setText(place.name);
        holder.detail.setText(place.distancePosToPlace);
        // Size, style and visibility are set on every bind, so a reused holder's detail looks the
        // same whatever row it showed before.
        holder.detail.setTextSize(16);
        holder.detail.setTypeface(null, Typeface.NORMAL);
        holder.detail.setVisibility(View.VISIBLE);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.name)
        TextView name;
        @Bind(R.id.detail)
        TextView detail;

        public ViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);
        }
    }
}
