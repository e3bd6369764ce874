/*
 * A fragment that shows one telephone line as a card and reports taps on it to the hosting
 * activity. The create methods store a label, the line's tag and a layout resource id in the
 * fragment arguments, and onCreate reads them back. onCreateView inflates that layout, recolors
 * AC-type lines and wires click and long click to the listener with the line tag. Once the view
 * exists, the setters fill in caller details and colors; each looks up its target in the current
 * layout and skips it when the layout has no such view. setScreeningInformation uses the layout to
 * decide which fields get filled.
 */
package de.beltatix.phonerset;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.LineType;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LineCard extends Fragment {
    private final static String TAG = "LINE_CARD";
    /**
     * Assigned in onAttach from the host and cleared in onDetach; the click handlers read it at
     * the moment of the click.
     */
    OnLineCardInteractionListener callback;

    // the fragment argument keys
    private static final String ARG_LINE_LABEL = "lineLabel";
    private static final String ARG_LINE_TAG = "lineTag";
    private static final String ARG_LINE_IDX = "lineIdx";
    private static final String ARG_LINE_NUMBER = "linecardIdx";
    private static final String ARG_LINE_STYLE = "lineStyle";

    /**
     * Filled in onCreate from the arguments; getString returns null when a key is missing.
     */
    private String mParamLineLabel = "";
    private String mParamLineTag = "";
    private String mParamCallerNumber = "";
    private String mParamCallerName = "";
    private String mParamCallerCity = "";
    /**
     * The label, tag and layout go into the arguments. The line is held in a plain field only, so
     * a card that the fragment manager recreated has none.
     */
    private CallerLine callerLine;

    /**
     * Holds a layout resource id, not a style. It is inflated in onCreateView and compared against
     * layout ids in setScreeningInformation.
     */
    private int style;

    /**
     * The form the fragment manager uses when it recreates a card; label, tag and layout come back
     * from the arguments.
     */
    public LineCard() {
    }

    public LineCard(CallerLine line, int style, String label) {
        super();

        // line must be non-null, since its tag is read for the arguments.
        this.callerLine = line;

        Bundle args = new Bundle();
        args.putString(ARG_LINE_LABEL, label);
        args.putString(ARG_LINE_TAG, line.getTag());
        args.putInt(ARG_LINE_STYLE, style);
        setArguments(args);
    }

    public LineCard(CallerLine line, int style) {
        // With no label given, the card shows the line's tag as its label.
        this(line, style, line.getTag());
    }

    public void setOnLineCardInteractionListener(OnLineCardInteractionListener callback) {
        this.callback = callback;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LineCard.
     */
    public static LineCard create(CallerLine line, int style) {
        return new LineCard(line, style);
    }

    public static LineCard create(CallerLine line, int style, String label) {
        return new LineCard(line, style, label);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(style, container, false);

        // AC CUSTOMIZATION
        if(this.callerLine.getLineType() == LineType.AC) {
            try {
                // Reaches the second child of the root's first child. If the layout has a
                // different shape, the resulting ClassCastException or NullPointerException is
                // caught below and only logged, and the default background stays.
                final View colourContainer = ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildAt(1);
                colourContainer.setBackgroundResource(R.color.CodecLinecard);
            } catch (Exception e) {
                Log.w(TAG, String.format("onCreateView: Could not set background color to AC Linecard: %s", e));
            }
        }
        // END AC CUSTOMIZATION
        TextView tvLineNumber = (TextView) view.findViewById(R.id.tvLineNum);
        tvLineNumber.setText(mParamLineLabel);

        final View tv = view.findViewById(R.id.tvLineActive);
        // The caret starts hidden; setActive(true) shows it.
        tv.setVisibility(View.INVISIBLE);

        view.setOnClickListener(v -> callback.onLineSelected(mParamLineTag));
        // The listener's boolean result tells Android whether the long press was consumed.
        view.setOnLongClickListener(v -> callback.onLineLock(mParamLineTag));

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParamLineLabel = getArguments().getString(ARG_LINE_LABEL);
            mParamLineTag = getArguments().getString(ARG_LINE_TAG);
            style = getArguments().getInt(ARG_LINE_STYLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This replaces any listener set earlier through setOnLineCardInteractionListener, so one
        // set before attachment does not survive. Attaching to a host that lacks the interface
        // throws at once.
        if (context instanceof OnLineCardInteractionListener) {
            callback = (OnLineCardInteractionListener) context;
        } else {
            throw new RuntimeException(String.format("%s must implement OnFragmentInteractionListener", context));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    private String getFullName(String first_name, String last_name) {
        // Skips null and empty parts. Example: (null, "Doe") gives "Doe", ("Ann", "Doe") gives
        // "Ann Doe", and two empty parts give "".
        return Stream.of(first_name, last_name)
                .filter(s -> s != null && !s.isEmpty())
                .collect(Collectors.joining(" "));

    }

    public void setActive(boolean activate) {
        // getView() must be non-null, so this method and every setter below may run only after
        // onCreateView and before the view is destroyed.
        final ImageView caret = (ImageView) getView().findViewById(R.id.tvLineActive);
        if (caret != null) {
            caret.setVisibility(activate ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setScreeningInformation(String phoneNumber, String firstName, String lastName, String city) {
        String full_name = getFullName(firstName, lastName);

        // With no name, the number takes the name slot and the number slot is blanked, so the
        // number is not shown twice.
        if(full_name.isEmpty()) {
            full_name = phoneNumber;
            phoneNumber = "";
        }

        // cases fall through: larger layouts show more fields
        switch (style) {
            // Example: a normal layout sets the city, then the name; an extra-small layout sets
            // only the name; the two large layouts also set the number. A style that matches no
            // case sets nothing.
            case R.layout.fragment_linecard_large_tplus:
                setCallerNumber(phoneNumber);

            case R.layout.fragment_linecard_large:
                setCallerNumber(phoneNumber);

            case R.layout.fragment_linecard_normal:
                setCallerCity(city);

            case R.layout.fragment_linecard_small:
                setCallerName(full_name);

            case R.layout.fragment_linecard_extra_small:
                setCallerName(full_name);
        }
    }

    public String getCallerNumber() {
        return mParamCallerNumber;
    }

    public void setCallerNumber(String callerNumber) {
        mParamCallerNumber = callerNumber;

        // The value is kept even when the layout has no such view, so getCallerNumber still
        // returns it.
        final TextView view = (TextView) getView().findViewById(R.id.tvCallerNumber);
        if (view != null) {
            // Selecting the TextView is what lets marquee ellipsizing scroll long text.
            view.setSelected(true);
            view.setText(mParamCallerNumber);
        }
    }

    public String getCallerName() {
        return mParamCallerName;
    }

    public void setCallerName(String callerName) {
        mParamCallerName = callerName;

        final TextView view = (TextView) getView().findViewById(R.id.tvCallerName);
        if (view != null) {
            view.setSelected(true);
            view.setText(mParamCallerName);
        }
    }

    public String getCallerCity() {
        return mParamCallerCity;
    }

    public void setCallerCity(String callerCity) {
        mParamCallerCity = callerCity;

        final TextView view = (TextView) getView().findViewById(R.id.tvCallerCity);
        if (view != null) {
            view.setSelected(true);
            view.setText(mParamCallerCity);
        }
    }

    /**
     * textColor is a color value passed to setTextColor, while bgColor is a color resource id
     * passed to setBackgroundResource. Swapping the two kinds gives the wrong colors.
     */
    public void setColors(int textColor, int bgColor) {
        setTextColor(textColor);
        setBgColor(bgColor);
    }
    public void setColorDetailsContainer(int textColor, int bgColor) {// Set Colors of integrated details container to be more customizable
        setTextColorDetails(textColor);
        setBgColorDetails(bgColor);
    }
    public void setcolors_caret_number(int textColor) {// Set Color from caret pointer and number
        setCaret_Number_color(textColor);
    }
    public void setcolors_caret_pointer(int textColor) {// Set Color from caret pointer to be more reusable
        set_caret_pointer_color(textColor);
    }


    /**
     * Touches the same three views as setTextColorDetails: the caller number, name and city.
     */
    private void setTextColor(int textColor) {

        TextView _number = (TextView) getView().findViewById(R.id.tvCallerNumber);
        if (_number != null) { _number.setTextColor(textColor); }
        TextView _name = (TextView) getView().findViewById(R.id.tvCallerName);
        if (_name != null) { _name.setTextColor(textColor);}
        TextView _city = (TextView) getView().findViewById(R.id.tvCallerCity);
        if (_city != null) { _city.setTextColor(textColor); }

    }
    private void setCaret_Number_color(int textColor) {
        TextView _line_num = (TextView) getView().findViewById(R.id.tvLineNum);//Set color of line number
        if (_line_num != null) { _line_num.setTextColor(textColor); }
    }
    private void set_caret_pointer_color(int textColor) {

        ImageView caret = (ImageView) getView().findViewById(R.id.tvLineActive);
        // setColorFilter tints the caret image with the given color value.
        if (caret != null) { caret.setColorFilter(textColor); }// Set color of caretpointer
    }

    private void setBgColor(int bgColorResource) {
        // The colored area is the view with id lineCardColorContainer, which must be a
        // LinearLayout when present.
        LinearLayout colorLayout = (LinearLayout) getView().findViewById(R.id.lineCardColorContainer);
        if (colorLayout != null) {
            colorLayout.setBackgroundResource(bgColorResource);
        }
    }
    private void setBgColorDetails(int bgColorDetails) {// Set Color from integrated detail container to be more reusable

        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.lineCardDetailsContainer);
        if (linearLayout != null) {
            linearLayout.setBackgroundResource(bgColorDetails);
        }
    }
    private void setTextColorDetails(int textColorDetails) {// Set Color from integrated detail container to be more reusable

        TextView _number = (TextView) getView().findViewById(R.id.tvCallerNumber);// Set color for detailed info
        if (_number != null) { _number.setTextColor(textColorDetails); }
        TextView _name = (TextView) getView().findViewById(R.id.tvCallerName);// Set color for detailed info
        if (_name != null) { _name.setTextColor(textColorDetails); }
        TextView _city = (TextView) getView().findViewById(R.id.tvCallerCity);// Set color for detailed info
        if (_city != null) { _city.setTextColor(textColorDetails); }

    }
    /**
     * Implemented by the host activity; onAttach enforces this.
     */
    public interface OnLineCardInteractionListener {
        public void onLineSelected(String lineTag);
        public boolean onLineLock(String lineTag);
    }


}
