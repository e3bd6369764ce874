/*
 * A Fragment that draws one phone line as a card whose colors, pulsing animations and caller
 * details follow the line's state. A constructor stores label, tag, index and layout id in the
 * arguments, and onCreate copies them back. onCreateView inflates the layout and sends taps to the
 * OnLineCardInteractionListener. onViewCreated sets the line-type background and, after layout,
 * picks a density from the card height; the density decides which fields LineCardRenderer shows.
 * Callers then drive the card through setState, which applies a LineCardStyle from STYLES, and
 * setScreeningInformation. Both of these touch the view, so they belong after onCreateView.
 */
package de.beltatix.phonerset.LineCard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.R;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LineCard extends Fragment {
	private static final String TAG = "LINE_CARD";
	/**
	 * Has an entry for each of the eleven LineCardState values, so setState always finds a style.
	 * UNKNOWN alone uses the dimmed text colors on the plain background color.
	 */
	private static final Map<LineCardState, LineCardStyle> STYLES = new HashMap<>();
	static {
		STYLES.put(LineCardState.UNKNOWN, new LineCardStyle(R.color.textColorDimmed, R.color.textColorDimmed, false, R.color.backgroundColor, false, R.color.textColorPrimary, R.color.backgroundColor));
		STYLES.put(LineCardState.IDLE, new LineCardStyle(R.color.textColorPrimary, R.color.textColorPrimary, false, R.color.Disconnected, false, R.color.textColorPrimary, R.color.linecardDefaultBackground));
		STYLES.put(LineCardState.LOCKED, new LineCardStyle(R.color.textColorPrimary, R.color.textColorPrimary, false, R.color.Locked, false, R.color.textColorPrimary, R.color.linecardDefaultBackground));
		// RINGING is the only state whose style pulses both the caret and the color container.
		STYLES.put(LineCardState.RINGING, new LineCardStyle(R.color.textColorPrimaryDark, R.color.textColorPrimaryDark, true, R.color.Ringing, true, R.color.textColorPrimary, R.color.linecardDefaultBackground));
		STYLES.put(LineCardState.PRETALK, new LineCardStyle(R.color.textColorPrimary, R.color.textColorPrimary, false, R.color.Pretalk, false, R.color.textColorPrimary, R.color.linecardDefaultBackground));
		// PRETALK_AIR, HOLD_READY and HOLD_AIR differ from PRETALK or HOLD only in the first
		// value, the line number color.
		STYLES.put(LineCardState.PRETALK_AIR, new LineCardStyle(R.color.holdOnAir, R.color.textColorPrimary, false, R.color.Pretalk, false, R.color.textColorPrimary, R.color.linecardDefaultBackground));
		STYLES.put(LineCardState.OCCUPIED, new LineCardStyle(R.color.textColorPrimary, R.color.textColorPrimary, false, R.color.Occupied, false, R.color.textColorPrimary, R.color.linecardDefaultBackground));
		STYLES.put(LineCardState.HOLD, new LineCardStyle(R.color.textColorPrimary, R.color.textColorPrimary, false, R.color.Hold, false, R.color.textColorPrimary, R.color.linecardDefaultBackground));
		STYLES.put(LineCardState.HOLD_READY, new LineCardStyle(R.color.holdready, R.color.textColorPrimary, false, R.color.Hold, false, R.color.textColorPrimary, R.color.linecardDefaultBackground));
		STYLES.put(LineCardState.HOLD_AIR, new LineCardStyle(R.color.holdOnAir, R.color.textColorPrimary, false, R.color.Hold, false, R.color.textColorPrimary, R.color.linecardDefaultBackground));
		STYLES.put(LineCardState.ON_AIR, new LineCardStyle(R.color.textColorPrimary, R.color.textColorPrimary, false, R.color.OnAir, false, R.color.textColorPrimary, R.color.linecardDefaultBackground));
	}
	public enum LineCardState {
		UNKNOWN,
		IDLE,
		LOCKED,
		RINGING,
		PRETALK,
		PRETALK_AIR,
		OCCUPIED,
		HOLD,
		HOLD_READY,
		HOLD_AIR,
		ON_AIR,
	}
	private LineCardState state;
	private static final String ARG_LINE_IDX = "lineIdx";
	private static final String ARG_LINE_LABEL = "lineLabel";
	private static final String ARG_LINE_TAG = "lineTag";
	/**
	 * Holds the idx constructor argument, which onCreate copies into lineCardId and onCreateView
	 * sets as the inflated root's view id.
	 */
	private static final String ARG_LINE_NUMBER = "linecardIdx";
	private static final String ARG_LINE_LAYOUT = "lineLayout";
	/**
	 * Both animations are static, so every LineCard shares one instance of each; each is built on
	 * its first use.
	 */
	private static Animation backgroundAnimation;
	private static Animation caretAnimation;
	private String mParamLineLabel = "";
	private String mParamLineTag = "";
	private String mParamCallerNumber = "";
	private String mParamCallerName = "";
	private String mParamCallerCity = "";

	/**
	 * reference to the {@link CallerLine} object; not kept in the arguments, so a card that the
	 * fragment manager recreated has none
	 */
	private CallerLine callerLine;
	private int lineCardId;
	 /**
	  * Set by onAttach from the host context or by setOnLineCardInteractionListener, and cleared
	  * by onDetach; the click handlers call it.
	  */
	 OnLineCardInteractionListener callback;
	private TextView tvLineLabel = null;
	private TextView tvCallerNumber = null;
	private TextView tvCallerName = null;
	private TextView tvCallerCity = null;
	private View cacheCaret;
	/**
	 * Stays MINIMAL until the post-layout runnable in onViewCreated classifies the real height.
	 */
	private LineCardDensity density = LineCardDensity.MINIMAL;
	private LineCardRenderer renderer;
	private LineCardStyle style;

	/**
	 * Returns null while the fragment has no view. The NullPointerException from getView() is
	 * swallowed and the cache stays empty, so the next call tries again.
	 */
	private View getCaret() {
		if (cacheCaret == null) {
			try {
				cacheCaret = getView().findViewById(R.id.tvLineActive);
			}
			catch (NullPointerException ignore) {

			}
		}
		return cacheCaret;
	}
	/**
	 * The form the fragment manager uses when it recreates a card; label, tag, id and layout come
	 * back from the arguments.
	 */
	public LineCard() {
	}
	/**
	 * Simple linecard representation.
	 *
	 * @param callerLine {@link CallerLine} passed to the Linecard fragment.
	 */
	public LineCard(CallerLine callerLine, int resource, String linecard_label, int idx) {
		// The layout id also goes into the arguments below, and onCreateView inflates from that
		// copy.
		super(resource);
		this.callerLine = callerLine;
		Bundle args = new Bundle();
		args.putString(ARG_LINE_LABEL, linecard_label);
		// The tag is what the click handlers report, so callerLine must not be null here.
		args.putString(ARG_LINE_TAG, callerLine.getTag());
		args.putInt(ARG_LINE_NUMBER, idx);
		args.putInt(ARG_LINE_LAYOUT, resource);
		setArguments(args);
	}
	/**
	 * Simple linecard representation.
	 *
	 * @param callerLine {@link CallerLine} passed to the Linecard fragment.
	 */
	public LineCard(CallerLine callerLine, int resource, int idx) {
		// Uses the CallerLine's own label as the card label.
		this(callerLine, resource, callerLine.getLabel(), idx);
	}

	/**
	 * onAttach overwrites this with the host context when it attaches, so a listener set before
	 * attachment is replaced.
	 */
	public void setOnLineCardInteractionListener(OnLineCardInteractionListener listener) {
		callback = listener;
	}

	public static LineCard create(CallerLine callerLine, int resource, int idx) {
		return new LineCard(callerLine, resource, idx);
	}

	public static LineCard create(CallerLine callerLine, int resource, String label, int idx) {
		return new LineCard(callerLine, resource, label, idx);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The layout resource passed to the constructor, read from the arguments as the
		// Fragment(int) constructor's own copy does not survive a recreation.
		View view = inflater.inflate(getArguments().getInt(ARG_LINE_LAYOUT), container, false);
		// Gives each card root the idx passed at construction as its id.
		view.setId(lineCardId);

		TextView tvLineNumber = view.findViewById(R.id.tvLineNum);
		tvLineNumber.setText(mParamLineLabel); // Set label
		// Passes the new view explicitly because getView() still returns null until onCreateView
		// returns. This is also where tvLineLabel is first cached.
		if(callerLine.getLineStatus() != null)
			setLineLabel(view, callerLine.getLineStatus().getLineLabel());
		setActive(callerLine.getLineIdx() == 0); // Show caret when line 0 is active
		// A tap reports the stored tag; a long press returns the listener's answer, which tells
		// Android whether the press was consumed.
		view.setOnClickListener((v) -> {
			callback.onLineSelected(mParamLineTag);
		});
		view.setOnLongClickListener((v) -> {
			return callback.onLineLock(mParamLineTag);
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Background color
		setBackground(view, callerLine.getLineType() == LineType.AC ? R.color.ACLinecard : R.color.THLinecard);

		// The renderer looks up its three views once, so it must be built on the inflated view.
		renderer  = new LineCardRenderer(view);

		// The view height is only known after layout, so classify the density afterwards
		view.post(() -> {
			int height = view.getHeight();
			density = LineCardSizeClassifier.classify(height);
			LineCardUiModel model = new LineCardUiModel(density);
			renderer.render(model);
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, the label and tag stay "" and the id stays 0.
		if (getArguments() != null) {
			mParamLineLabel = getArguments().getString(ARG_LINE_LABEL);
			mParamLineTag = getArguments().getString(ARG_LINE_TAG);
			lineCardId = getArguments().getInt(ARG_LINE_NUMBER);
		}
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host Context must implement the listener, otherwise attachment fails with a
		// RuntimeException.
		if (context instanceof LineCard.OnLineCardInteractionListener) {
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

	public interface OnLineCardInteractionListener {
		void onLineSelected(String lineTag);
		boolean onLineLock(String lineTag);
	}

	/**
	 * Drops null and empty parts before joining. For example, ("A", "B") gives "A B", ("A", "")
	 * gives "A", and (null, null) gives "".
	 */
	private String getFullName(String first_name, String last_name) {
		/*
		 * Join first and last name into a single one.
		 * If one of these two is empty, prevent a leading or
		 * trailing space.
		 */
		return Stream.of(first_name, last_name).filter((s) -> { return s != null && !s.isEmpty(); }).collect(Collectors.joining(" "));
	}

	/**
	 * The caret fades between alpha 0.2 and 0.8 over 1000 ms and reverses forever, so one full
	 * pulse takes 2 s.
	 */
	private void setCaretAnimation(boolean animation) {
		if(caretAnimation == null) {
			caretAnimation = new AlphaAnimation(0.2f, 0.8f);
			caretAnimation.setDuration(1000);
			caretAnimation.setInterpolator(new LinearInterpolator());
			caretAnimation.setRepeatCount(Animation.INFINITE);
			caretAnimation.setRepeatMode(Animation.REVERSE);
		}
		setAnimation(getCaret(),caretAnimation, animation);
	}

	/**
	 * Show a little droplet caret in the line
	 * indicating which line is currently used.
	 */

	public void setActive(boolean xActive) {
		// Does nothing when the caret view cannot be found, for example before the view exists.
		if (getCaret() != null)
			getCaret().setVisibility(xActive ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The container pulses between alpha 0.2 and 1.0 and begins 30 ms after start, repeating in
	 * reverse forever.
	 */
	private void setBackgroundAnimation(View cont, boolean animation) {
		if(backgroundAnimation == null) {
			backgroundAnimation = new AlphaAnimation(0.2f, 1.0f);
			backgroundAnimation.setDuration(1000);
			backgroundAnimation.setStartOffset(30);
			backgroundAnimation.setRepeatMode(Animation.REVERSE);
			backgroundAnimation.setRepeatCount(Animation.INFINITE);
			backgroundAnimation.setBackgroundColor(Color.GRAY);
		}
		setAnimation(cont, backgroundAnimation, animation);
	}

	/**
	 * A null view is ignored. Passing false stops any running animation on the view.
	 */
	private void setAnimation(View v, Animation animation, boolean doAnimation) {
		if (v != null) {
			if (doAnimation)
				v.startAnimation(animation);
			else
				v.clearAnimation();
		}
	}

	/**
	 * The card's view must exist, since setStyle calls findViewById on getView() without a null
	 * check.
	 */
	public void setState(LineCardState state)
	{
		setStyle(STYLES.get(state));
	}

	/**
	 * Any failure, such as a missing view, is logged as a warning instead of thrown.
	 */
	public void setBackground(int resid) {
		try {
			setBackground(getView(), resid);
		} catch (Exception e) {
			Log.w(TAG, String.format("onCreateView: Could not set background color to AC Linecard: %s", e));
		}
	}

	public void setBackground(View v, int resid)
	{
		v.setBackgroundResource(resid);
	}

	/**
	 * Example: number "123" with no names gives the name field "123", and the number field is
	 * emptied and hidden. The view must already exist.
	 */
	public void setScreeningInformation(String number, String first_name, String last_name, String city)
	{
		/*
		 * Without a name, the number is shown in the name field
		 * and the number field is left empty.
		 */
		String full_name = getFullName(first_name, last_name);
		if (full_name.isEmpty()) {
			full_name = number;
			number = "";
		}
		// Hide label if name attribute is available.
		if(density == LineCardDensity.MINIMAL)
		{
			tvLineLabel.setVisibility(full_name.isEmpty() ? View.VISIBLE : View.GONE);
		}

		setCallerName(full_name);
		setCallerNumber(number);
		setCallerCity(city);

	}

	/**
	 * Returns the number as last stored, which is "" when it was moved into the name field.
	 */
	public String getCallerNumber() {
		return mParamCallerNumber;
	}

	//region Properties

	private void setCallerNumber(String callerNumber) {
		// The view is looked up once and cached. setSelected(true) is what lets a
		// marquee-ellipsized TextView scroll.
		mParamCallerNumber = callerNumber;
		if (tvCallerNumber == null)
			 tvCallerNumber = getView().findViewById(R.id.tvCallerNumber);
		if (tvCallerNumber != null) {
			// The view may be missing in the layout, so check beforehand if available.
			tvCallerNumber.setSelected(true);
			tvCallerNumber.setText(mParamCallerNumber);
			// An empty number hides the field entirely instead of leaving a blank line.
			tvCallerNumber.setVisibility(callerNumber.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	private void setCallerName(String callerName) {
		mParamCallerName = callerName;
		if (tvCallerName == null)
			tvCallerName = getView().findViewById(R.id.tvCallerName);
		if (tvCallerName != null) {
			tvCallerName.setText(mParamCallerName);
			tvCallerName.setSelected(true);
			// An empty name is hidden the same way. City visibility is not set here and is left to
			// the density renderer.
			tvCallerName.setVisibility(callerName.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	private void setCallerCity(String callerCity) {
		mParamCallerCity = callerCity;
		if (tvCallerCity == null)
			tvCallerCity = getView().findViewById(R.id.tvCallerCity);
		if (tvCallerCity != null) {
			tvCallerCity.setSelected(true);
			tvCallerCity.setText(mParamCallerCity);
		}
	}

	/**
	 * Needs the view to exist, as it passes getView() on.
	 */
	public void setLineLabel(String lineLabel) {
		setLineLabel(getView(), lineLabel);
	}

	private void setLineLabel(View v, String lineLabel) {
		// Replaces the label read from the arguments, so after this the field holds the status
		// label and not the card label.
		mParamLineLabel = lineLabel;
		if (tvLineLabel == null)
			tvLineLabel = v.findViewById(R.id.tvLineLabel);
		if (tvLineLabel != null)
			tvLineLabel.setText(lineLabel);
	}

	/**
	 * Looks up each view on every call instead of caching it, and skips any view the layout lacks.
	 * Color ids are resolved through getResources().
	 */
	private void setStyle(LineCardStyle style) {
		View v = getView();

		// === LineNumber and Caret ===
		TextView lineNum = v.findViewById(R.id.tvLineNum);
		if (lineNum != null) {
			lineNum.setTextColor(getResources().getColor(style.colorLineNumber));
		}

		ImageView caret = v.findViewById(R.id.tvLineActive);
		if (caret != null) {
			caret.setColorFilter(getResources().getColor(style.colorCaret));
			setCaretAnimation(style.animateCaret);
		}

		// === Main color container ===
		ViewGroup colorContainer = v.findViewById(R.id.lineCardColorContainer);
		if (colorContainer != null) {
			colorContainer.setBackgroundResource(style.backgroundColorContainer);
			setBackgroundAnimation(colorContainer, style.animateColorContainer);
		}

		// === Caller information ===
		TextView callerInfoNumber = v.findViewById(R.id.tvCallerNumber);
		if (callerInfoNumber != null) {
			callerInfoNumber.setTextColor(getResources().getColor(style.colorCallerInfo));
		}
		TextView callerInfoName = v.findViewById(R.id.tvCallerName);
		if (callerInfoName != null) {
			callerInfoName.setTextColor(getResources().getColor(style.colorCallerInfo));
		}
		TextView callerInfoCity = v.findViewById(R.id.tvCallerCity);
		if (callerInfoCity != null) {
			callerInfoCity.setTextColor(getResources().getColor(style.colorCallerInfo));
		}
		ViewGroup callerDetailsView = v.findViewById(R.id.lineCardDetailsContainer);
		if (callerDetailsView != null) {
			callerDetailsView.setBackgroundResource(style.backgroundCallerInfo);
		}
	}
	//endregion
}
