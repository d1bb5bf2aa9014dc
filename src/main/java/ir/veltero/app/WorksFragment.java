package ir.veltero.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The FAB's screen: hosts the to-do list, so the add-to-do sheet refreshes a list that is shown.
 */
public class WorksFragment extends Fragment {

    public WorksFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_works, container, false);

        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.works_frame_layout, new TodoListFragment())
                    .commit();
        }

        return view;
    }
}
