/*
 * Drives a directions panel that slides in from above, with start and end buttons, walk and car
 * toggles, and a bottom sheet of ways to pick a point. Tapping a point button records in
 * pickingFrom which end is being chosen and expands the sheet; a sheet row asks the host through
 * OnDirectionsListener to fill that end and collapses the sheet. The host writes labels back
 * through displayFrom and displayTo, or through setFromText and setToText before the view exists.
 * The route type lives in Prefs and is restored when the view is created.
 */
package com.beldario.appid1900.fragment;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldario.appid1900.R;
import com.beldario.appid1900.adapter.DirectionsAdapter;
import com.beldario.appid1900.helper.Prefs;
import com.beldario.appid1900.listener.OnDirectionsListener;

public class GetDirectionFragment extends Fragment implements View.OnClickListener {
    private BottomSheetBehavior sheetBehavior;
    private LinearLayout panel;
    private ImageView walkIcon, carIcon;
    /**
     * Applied to the panel only in onCreateView, so setBackgroundColor must run before the view is
     * created.
     */
    private int backgroundColor = 0;
    /**
     * True while the sheet picks the start point, false for the end; forwarded with every sheet
     * choice.
     */
    private boolean pickingFrom = false;
    private Button toButton, fromButton;
    /**
     * Dimming overlay shown while the sheet is open; tapping it closes the sheet.
     */
    private View blackFon;
    private OnDirectionsListener listener;
    private Button generateButton;
    /**
     * Start offset in pixels for the slide-in, 190dp scaled by density, e.g. 570 at density 3.0.
     */
    private int panelHeight = 0;
    /**
     * Labels set before the view exists; each is applied only when non-empty, otherwise the
     * layout's text stays.
     */
    private String fromText = "";
    private String toText = "";
    /**
     * When true, view creation asks the host to load the saved start and end points.
     */
    private boolean loadHistory = true;

    public GetDirectionFragment() {

    }

    @Override
    public void onAttach(Context context) {
        Log.d("GetDirectionFragment", "onAttach");

        super.onAttach(context);
        try {
            listener = (OnDirectionsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDirections");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The slide-in runs here because panel and panelHeight are both set in onCreateView.
        super.onViewCreated(view, savedInstanceState);

        showPanel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.get_directions_fragment, container, false);

        view.findViewById(R.id.get_directions_drawer_close).setOnClickListener(this);

        blackFon = view.findViewById(R.id.get_directions_drawer_black_fon);
        blackFon.setOnClickListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.get_directions_drawer_rv);
        recyclerView.addOnItemTouchListener(new com.beldario.appid1900.touch.RecyclerTouchListener(getContext(), recyclerView, new com.beldario.appid1900.touch.RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions follow the rows of DirectionsAdapter: 0 is my location, 1 the catalog,
                // 2 favorites; every tap then closes the sheet.
                if (position == 0) {
                    listener.setMyLocationAsPoint(pickingFrom);
                }
                if (position == 1) {
                    listener.pickPointFromCatalog(pickingFrom);
                }
                if (position == 2) {
                    listener.pickPointFromFavorites(pickingFrom);
                }
                closeDrawer();
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        recyclerView.setAdapter(new DirectionsAdapter(getContext()));

        sheetBehavior = BottomSheetBehavior.from(recyclerView);
        // Peek height 0 hides the collapsed sheet fully, so it appears only when openDrawer
        // expands it.
        sheetBehavior.setPeekHeight(0);


        panel = view.findViewById(R.id.get_directions_drawer_ll);
        panel.setBackgroundColor(backgroundColor);
        // Stays hidden until showPanel moves it off-screen and makes it visible.
        panel.setVisibility(View.GONE);

        walkIcon = view.findViewById(R.id.get_directions_drawer_walk);
        carIcon = view.findViewById(R.id.get_directions_drawer_car);

        carIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCarRoute();
            }
        });

        walkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWalkRoute();
            }
        });

        fromButton = view.findViewById(R.id.get_directions_drawer_from);
        if (!fromText.isEmpty()) {
            fromButton.setText(fromText);
        }
        toButton = view.findViewById(R.id.get_directions_drawer_to);
        if (!toText.isEmpty()) {
            toButton.setText(toText);
        }

        generateButton = view.findViewById(R.id.get_directions_drawer_generate);

        ImageView changeImageView = view.findViewById(R.id.get_directions_drawer_change);
        // The swap control is optional in the layout, so it is wired only when found.
        if (changeImageView != null) {
            changeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.swapPoints();
                }
            });
        }

        setupFromButton();
        setupToButton();

        generateButton.setOnClickListener(this);

        Log.d("GetDirectionFragment", "isLoadHistory: " + loadHistory);
        // setLoadHistory(false) skips asking the host to restore both stored endpoints.
        if (loadHistory) {
            listener.loadSavedFrom();
            listener.loadSavedTo();
        }

        // Restores the stored route type; the select methods also write it back to Prefs.
        if (Prefs.isRouteTypeFoot()) {
            selectWalkRoute();
        } else {
            selectCarRoute();
        }

        panelHeight = (int) (getContext().getResources().getDisplayMetrics().density * 190);

        return view;
    }

    /**
     * Alpha 255 marks the chosen mode and 130 dims the other; Prefs stores true for foot and false
     * for car.
     */
    private void selectCarRoute() {
        carIcon.setAlpha(255);
        walkIcon.setAlpha(130);
        Prefs.setRouteType(false);
    }

    private void selectWalkRoute() {
        carIcon.setAlpha(130);
        walkIcon.setAlpha(255);
        Log.d("GetDirectionFragment", "foot");
        Prefs.setRouteType(true);
    }


    /**
     * Remembers which end is being picked before showing the overlay and expanding the sheet.
     */
    public void openDrawer(boolean isFrom) {
        pickingFrom = isFrom;

        blackFon.setVisibility(View.VISIBLE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void closeDrawer() {

        // The host is notified first, both when the overlay is tapped and after a sheet row is
        // chosen.
        listener.onDrawerClosed();

        blackFon.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void displayTo(String text) {
        if (toButton != null) {
            toButton.setText(text);
        }
    }

    public void displayFrom(String text) {
        if (fromButton != null) {
            fromButton.setText(text);
        }
    }

    private void setupToButton() {
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer(false);
            }
        });
    }

    private void setupFromButton() {
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer(true);
            }
        });
    }


    public void hidePanel() {
        // Slides the panel up by its own measured height; the host is told through closeDirectionFragment
        // only when the animation ends.
        panel.animate().setDuration(250L).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.closeDirectionFragment();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).translationY(-panel.getHeight());
    }

    /**
     * Starts the panel panelHeight above its place and animates it down to 0 over 250 ms. Setting
     * a new listener with empty callbacks replaces any left on the view's animator by hidePanel,
     * so this slide-in does not call closeDirectionFragment.
     */
    public void showPanel() {
        panel.setTranslationY(-panelHeight);
        panel.setVisibility(View.VISIBLE);
        panel.animate().setDuration(250L).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).translationY(0);
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onClick(View v) {
        // Handles the overlay, the close control and the generate button, the three views that
        // register this fragment.
        if (v.getId() == R.id.get_directions_drawer_black_fon) {
            closeDrawer();
        }
        if (v.getId() == R.id.get_directions_drawer_close) {
            hidePanel();
        }
        if (v.getId() == R.id.get_directions_drawer_generate) {
            // The panel closes only when the host reports that route generation started.
            if (!listener.startRouteGeneration()) {
                hidePanel();
            }
        }
    }

    /**
     * Read only in onCreateView; once the view exists, displayFrom changes the label.
     */
    public void setFromText(String fromText) {
        this.fromText = fromText;
    }

    public void setToText(String toText) {
        this.toText = toText;
    }

    /**
     * Read only in onCreateView, so it must be set before the view is created.
     */
    public void setLoadHistory(boolean loadHistory) {
        this.loadHistory = loadHistory;
    }
}
