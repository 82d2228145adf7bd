/*
 * Shows a list of cities, provinces or option items passed in as arguments, optionally with a
 * search box that narrows it. A tap writes the item into the activity-scoped EnrollmentViewModel,
 * then pops back. Arguments are read in onCreate, so title and searchable are set before initViews
 * runs in onViewCreated. A click reads its item from the list's current adapter, so positions
 * refer to the filtered list.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.telvotec.enrollment.City;
import com.telvotec.enrollment.Province;
import com.telvotec.enrollment.EnrollmentViewModel;
import com.telvotec.enrollment.OptionItem;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ItemSelectorFragment extends Fragment {
    public EnrollmentViewModel viewModel;
    /**
     * Untyped list read from the ARG_ITEMS Serializable argument; each element's toString is what
     * the list shows and what search matches against.
     */
    public List items;
    public boolean searchable;
    public String title;
    public ListView itemsList;
    public AppCompatEditText searchInput;
    public ConstraintLayout searchLayout;
    public ConstraintLayout notFoundLayout;
    public AppCompatImageView searchClearButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_selector, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        viewModel = new ViewModelProvider(requireActivity()).get(EnrollmentViewModel.class);
        // The full-list adapter is set only on first creation, not when state is being restored.
        if (savedInstanceState == null) {
            itemsList.setAdapter(new ArrayAdapter(requireContext(), R.layout.list_view_item, items));
        }
    }

    public void initViews(View view) {
        itemsList = view.findViewById(R.id.items_list);
        searchInput = view.findViewById(R.id.search_input);
        searchLayout = view.findViewById(R.id.search_layout);
        notFoundLayout = view.findViewById(R.id.not_found_layout);
        searchClearButton = view.findViewById(R.id.search_clear_button);
        // Clearing sets the text to empty, which reaches the search watcher like any other edit.
        searchClearButton.setOnClickListener(v -> searchInput.setText(""));
        if (!searchable)
            searchLayout.setVisibility(View.GONE);
        // The title goes into a view owned by the host activity, which must be an EIDBaseActivity.
        TextView actionBarTitle = ((EIDBaseActivity) requireActivity()).findViewById(R.id.action_bar_title);
        actionBarTitle.setText(title);
        itemsList.setOnItemClickListener(this::handleItemSelected);
        searchInput.addTextChangedListener(new ItemSelectorTextWatcher(this));
    }

    public void handleItemSelected(AdapterView parent, View view, int position, long id) {
        // Reading through the adapter rather than items keeps the position correct after
        // filtering.
        Object item = itemsList.getAdapter().getItem(position);
        // Only City, Province and OptionItem are stored; an item of any other type stores nothing
        // but still navigates back.
        if (item instanceof City) {
            viewModel.selectedCity.setValue((City) item);
        } else if (item instanceof Province) {
            viewModel.selectedProvince.setValue((Province) item);
        } else if (item instanceof OptionItem) {
            viewModel.addressType.setValue((OptionItem) item);
        }
        // Popping returns to the previous destination, which can read the choice from the shared
        // view model.
        NavController navController = Navigation.findNavController(requireActivity(), R.id.fragment_container);
        navController.popBackStack();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException if the fragment was created without
        // arguments; a missing ARG_SEARCHABLE reads as false.
        items = (List) requireArguments().getSerializable("ARG_ITEMS");
        searchable = requireArguments().getBoolean("ARG_SEARCHABLE");
        title = requireArguments().getString("ARG_TITLE");
    }

    public void filterItems(String newText) {
        if (newText.isEmpty()) {
            itemsList.setAdapter(new ArrayAdapter(requireContext(), R.layout.list_view_item, items));
            notFoundLayout.setVisibility(View.GONE);
        } else {
            // Matching is a case-insensitive substring test on each item's toString: an item shown
            // as North Hill is kept for "nor" or "HILL".
            List filteredItems = CollectionsKt.filter(items, item -> {
                return item.toString().toLowerCase().contains(newText.toLowerCase());
            });
            itemsList.setAdapter(new ArrayAdapter(requireContext(), R.layout.list_view_item, filteredItems));
            // No match leaves an empty list and shows the not-found view.
            if (filteredItems.isEmpty()) {
                notFoundLayout.setVisibility(View.VISIBLE);
            } else {
                notFoundLayout.setVisibility(View.GONE);
            }
        }
    }
}
