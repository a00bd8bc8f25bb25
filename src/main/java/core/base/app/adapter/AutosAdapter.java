/*
 * Fills a RecyclerView with one row per Auto, showing driver name, auto name, number and distance,
 * and hands the row's Auto back to the SearchActivity when its request button is pressed. The
 * adapter keeps the caller's list itself, so rows follow that list's order and size.
 */
package core.base.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dordaria.auxi.Activity.SearchActivity;
import com.dordaria.auxi.R;

import core.base.app.model.Auto;

import java.util.List;

public class AutosAdapter extends RecyclerView.Adapter<AutosAdapter.AutoViewHolder> {

    private final SearchActivity activity;
    private final List<Auto> autos;

    // the rider's position: each auto's distance from it is worked out by the activity before the list is made
    public AutosAdapter(SearchActivity activity, List<Auto> autos, double myLatitude, double myLongitude) {
        this.activity = activity;
        this.autos = autos;
    }

    @Override
    public AutoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false gives the row layout params from the RecyclerView while leaving it to
        // the RecyclerView to attach the row.
        View view = LayoutInflater.from(activity).inflate(R.layout.auto_list_item, parent, false);
        return new AutoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AutoViewHolder holder, int position) {
        Auto auto = autos.get(position);
        holder.driverNameText.setText(auto.name);
        holder.autoNameText.setText(auto.autoName);
        holder.autoNumberText.setText(auto.autoNumber);
        // The stored distance string is shown as is with " km" appended, so "1" reads "1 km" and a
        // null distance reads "null km".
        holder.distanceText.setText(auto.distance + " km");
        // The listener is set on every bind because a recycled holder moves to other positions;
        // the lambda captures this position's Auto.
        holder.requestButton.setOnClickListener(v -> activity.showLocationPopup(auto));
    }

    @Override
    public int getItemCount() {
        return autos.size();
    }

    /**
     * Looks up the row's views once per holder, so binding a recycled row needs no findViewById.
     */
    static class AutoViewHolder extends RecyclerView.ViewHolder {

        final TextView driverNameText, autoNameText, autoNumberText, distanceText;
        final Button requestButton;

        AutoViewHolder(View itemView) {
            super(itemView);
            driverNameText = itemView.findViewById(R.id.driverNameTxt);
            autoNameText = itemView.findViewById(R.id.autoNameTxt);
            autoNumberText = itemView.findViewById(R.id.autoNumberTxt);
            distanceText = itemView.findViewById(R.id.autoDistanceTxt);
            requestButton = itemView.findViewById(R.id.requestAutoBtn);
        }
    }
}
