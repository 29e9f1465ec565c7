/*
 * Drives turn-by-turn guidance for a route that the host activity supplies through
 * NavigationListener. Before Go is pressed the view shows the prepare panel. Once guidance has
 * started, each updateNavigation call finds the route instruction that matches the location and
 * computes the distance to it and the distance left to the finish. It then either shows a reload
 * prompt when the user is off route, or refreshes the hint, icon and distances and triggers spoken
 * announcements. Two sets remember which instructions have already been announced or warned, and
 * the started flag is saved and restored so a re-created view resumes guidance.
 */
package com.beldario.appid1900.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.beldario.appid1900.R;
import com.beldario.appid1900.callbacks.NavigationListener;
import com.beldario.appid1900.helper.DirectionsLang;
import com.beldario.appid1900.helper.LogUtils;
import com.beldario.appid1900.holder.NavigatorViewHolder;

import java.util.HashSet;
import java.util.Locale;

public class NavigatorFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity, assigned in onAttach; every route query, announcement and close request
     * goes through it.
     */
    private NavigationListener listener;
    /**
     * Gates updateNavigation; it is set by the Go button or restored from saved state.
     */
    private boolean started = false;
    private NavigatorViewHolder views;
    /**
     * The last location passed to updateNavigation, stored even when guidance has not started; the
     * reload button needs it to be non-null.
     */
    private Location location;

    /**
     * Instructions already announced at close range (under 75 m) and instructions already warned
     * at 250 to 350 m; applyArguments clears both sets.
     */
    private HashSet<Instruction> spokenInstructions = new HashSet<>();
    private HashSet<Instruction> warnedInstructions = new HashSet<>();

    public NavigatorFragment() {
    }

    public static NavigatorFragment newInstance(double totalDistance, int titleColor, int statusBarHeight) {
        NavigatorFragment fragment = new NavigatorFragment();
        Bundle args = new Bundle();
        args.putDouble("distance", totalDistance);
        args.putInt("titleColor", titleColor);
        args.putInt("statusBarHeight", statusBarHeight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("NavigatorFragment", "onAttach");
        super.onAttach(context);
        try {
            // The host must implement NavigationListener; otherwise the cast failure is rethrown
            // with a message naming the context.
            listener = (NavigationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigator, container, false);
        Button go = view.findViewById(R.id.navigator_go);
        go.setOnClickListener(this);
        Button cancel = view.findViewById(R.id.navigator_cancel);
        cancel.setOnClickListener(this);
        LinearLayout prepare = view.findViewById(R.id.navigator_prepare_root);
        FrameLayout hints = view.findViewById(R.id.navigator_hints_root);
        TextView totalDistance = view.findViewById(R.id.navigator_total_distance);
        TextView hintDistance = view.findViewById(R.id.navigator_next_hint_dist);
        TextView hint = view.findViewById(R.id.navigator_next_hint_text);
        ProgressBar progressBar = view.findViewById(R.id.navigator_next_hint_loader);
        ImageButton close = view.findViewById(R.id.navigator_close);
        close.setOnClickListener(this);
        Button reload = view.findViewById(R.id.navigator_reload);
        reload.setOnClickListener(this);
        LinearLayout reloadRoot = view.findViewById(R.id.navigator_reload_root);
        LinearLayout root = view.findViewById(R.id.navigator_root);
        ImageView hintIv = view.findViewById(R.id.navigator_hint_iv);
        TextView infoDistance = view.findViewById(R.id.navigator_info_distance);
        this.views = new NavigatorViewHolder(go, cancel, prepare, hints, totalDistance, hintDistance, hint, progressBar, root, reloadRoot, hintIv, infoDistance);
        // This runs after the view holder is built because applyArguments writes into its views
        // and may start navigation.
        applyArguments(savedInstanceState);
        return view;
    }

    /**
     * Updates are ignored until guidance has started, and also when the listener has no
     * instructions or the location is null. The location is still stored first, so the reload
     * button can use it.
     */
    public void updateNavigation(Location location) {
        this.location = location;
        InstructionList instructions = listener.getInstructions();
        if (started && instructions != null && !instructions.isEmpty() && location != null) {
            // Looks up the instruction for the current coordinates, passing 3000 as the library's
            // distance limit; a null result leaves the display as it was.
            Instruction instruction = instructions.find(location.getLatitude(), location.getLongitude(), 3000);
            if (instruction != null) {
                float distance = distanceToInstruction(instruction, location);
                double totalDistance = computeRemainingDistance(instruction, instructions, distance);
                LogUtils.debug("NavigatorFragment", "instruction: " + instruction.toString());
                LogUtils.debug("NavigatorFragment", "sign: " + instruction.getSign());
                // When isOnRoute reports false the reload prompt replaces the hint update;
                // otherwise the prompt is hidden and the hint refreshed.
                if (!listener.isOnRoute(location)) {
                    views.reloadRoot.setVisibility(View.VISIBLE);
                } else {
                    views.reloadRoot.setVisibility(View.GONE);
                    updateHint(instruction.getTurnDescription(new DirectionsLang(getContext())), distance, instruction, totalDistance);
                }
            }
        }
    }

    /**
     * Adds the distance to the current instruction to the distance of that instruction and of
     * every one after it, in list order. Example: 120 m to the current instruction in a list with
     * distances 500, 300 and 200, where the current one is the second, gives 120 + 300 + 200 =
     * 620. If the current instruction is not found in the list, only the distance to it is
     * returned.
     */
    private double computeRemainingDistance(Instruction current, InstructionList list, float distanceToCurrentInst) {
        double res = distanceToCurrentInst;

        boolean pass = false;
        for (Instruction instruction : list) {
            if (instruction.equals(current)) {
                pass = true;
            }
            if (pass) {
                res += instruction.getDistance();
            }
        }
        return res;
    }

    /**
     * Measures the straight-line distance in metres from the location to the instruction's first
     * point, using Location.distanceTo; an instruction without points yields -1.
     */
    private float distanceToInstruction(Instruction instruction, Location myLocation) {
        if (instruction.getPoints().size() > 0) {
            PointList pl = instruction.getPoints();
            Location instructionLocation = new Location("toLocation");
            instructionLocation.setLatitude(pl.getLatitude(0));
            instructionLocation.setLongitude(pl.getLongitude(0));
            return instructionLocation.distanceTo(myLocation);
        } else {
            return -1;
        }
    }

    /**
     * Refreshes the hint panel, then decides what to speak: an instruction closer than 75 m is
     * announced once, and one between 250 and 350 m gets a single warning. Example: at 300 m the
     * warning fires, later at 60 m the main announcement fires, and further updates at 40 m say
     * nothing.
     */
    private void updateHint(String hintText, double distance, Instruction instruction, double totalDistance) {
        this.views.hintLoader.setVisibility(View.GONE);
        this.views.hintText.setText(hintText);
        this.views.hintDistance.setVisibility(View.VISIBLE);
        this.views.hintDistance.setText(formatDistance(distance));
        this.views.infoDistance.setText(formatDistance(totalDistance));
        this.views.hintIcon.setImageDrawable(getTurnIcon(instruction.getSign()));

        if (distance < 75 && !spokenInstructions.contains(instruction)) {
            spokenInstructions.add(instruction);
            listener.announce(hintText);

            // Reaching the finish instruction triggers closeNavigatorFragment, which is also what the close
            // buttons call.
            if (instruction.getSign() == Instruction.FINISH) {
                listener.closeNavigatorFragment();
            }
        }

        if (distance > 250 && distance < 350 && !warnedInstructions.contains(instruction)) {
            warnedInstructions.add(instruction);
            // Under a Russian default locale the warning starts with a distance phrase in Russian;
            // other locales repeat the bare hint text.
            if (Locale.getDefault().getLanguage().equals("ru")) {
                listener.announce("Через 300 метров " + hintText);
            } else {
                listener.announce(hintText);
            }
        }
    }

    /**
     * Maps a turn sign to its arrow drawable; any other sign, such as the finish, returns null,
     * which clears the icon.
     */
    private Drawable getTurnIcon(int sign) {
        switch (sign) {
            case Instruction.TURN_LEFT:
                return getResources().getDrawable(R.drawable.left);
            case Instruction.TURN_RIGHT:
                return getResources().getDrawable(R.drawable.right);
            case Instruction.CONTINUE_ON_STREET:
                return getResources().getDrawable(R.drawable.ahead);
            case Instruction.TURN_SLIGHT_RIGHT:
                return getResources().getDrawable(R.drawable.slight_right);
            case Instruction.TURN_SHARP_LEFT:
                return getResources().getDrawable(R.drawable.sharp_left);
            case Instruction.TURN_SHARP_RIGHT:
                return getResources().getDrawable(R.drawable.sharp_right);
            case Instruction.TURN_SLIGHT_LEFT:
                return getResources().getDrawable(R.drawable.slight_left);
        }
        return null;
    }

    /**
     * Values above 1000 are shown in kilometres with two decimals, and other values in whole
     * metres. For example, 1534 gives "1.53" plus the km abbreviation, and exactly 1000 gives
     * "1000" plus the metre abbreviation. The default locale sets the decimal separator.
     */
    private String formatDistance(double distance) {
        if (distance > 1000) {
            return String.format(Locale.getDefault(), "%.2f %s", (distance / 1000), getString(R.string.km_abbr));
        } else {
            return String.format(Locale.getDefault(), "%.0f %s", (distance), getString(R.string.m_abbr));
        }
    }

    /**
     * Clears both speech sets so a fresh view can announce again, applies the arguments to the
     * views, and restarts navigation if saved state shows it had been started.
     */
    public void applyArguments(Bundle savedInstanceState) {
        spokenInstructions.clear();
        warnedInstructions.clear();
        Bundle args = getArguments();
        if (args != null) {
            double distance = args.getDouble("distance");
            int titleColor = args.getInt("titleColor");
            int statusBarHeight = args.getInt("statusBarHeight");// получите значение высоты статус-бара
            LogUtils.debug("NavigatorFragment", "statusBarHeight: " + statusBarHeight);
            // The stored distance is printed as it is, with the km abbreviation and no division by
            // 1000, unlike formatDistance.
            this.views.totalDistance.setText(String.format(Locale.getDefault(), "%.2f %s", (distance), getString(R.string.km_abbr)));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // The root's layout params must be CoordinatorLayout.LayoutParams, so the root has
                // to sit inside a CoordinatorLayout or this cast throws; the top margin pushes the
                // content below the status bar.
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) this.views.root.getLayoutParams();
                layoutParams.setMargins(0, statusBarHeight, 0, 0);
                this.views.root.setLayoutParams(layoutParams);
            }
            this.views.hintsRoot.setBackgroundColor(titleColor);
        }
        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean("isStarted");
            if (started) {
                startNavigation();
            }
        }
    }

    private void showHints() {
        this.views.prepareRoot.setVisibility(View.GONE);
        this.views.hintsRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the prepare panel for the hints panel and runs an update at once with the listener's
     * current location, rather than waiting for the next fix.
     */
    private void startNavigation() {
        showHints();
        updateNavigation(listener.getCurrentLocation());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.navigator_go) {
            started = true;
            startNavigation();
        } else if (view.getId() == R.id.navigator_close || view.getId() == R.id.navigator_cancel) {
            // Close and cancel both discard the route, passing false, before closing the fragment.
            listener.deleteRoute(false);
            listener.closeNavigatorFragment();
        } else if (view.getId() == R.id.navigator_reload) {
            // Rebuilding the route needs a known position. The navigator is closed first, then the
            // current location is set as a route point and a new route is generated.
            if (location != null) {
                listener.closeNavigatorFragment();
                listener.setMyLocationAsPoint(true);
                listener.startRouteGeneration();
            } else {
                Toast.makeText(getContext(), "Error. Location is empty.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.debug("NavigatorFragment", "onSaveInstanceState");
        // Only the started flag is saved, not the speech sets, so after re-creation instructions
        // can be announced again.
        outState.putBoolean("isStarted", started);
    }
}
