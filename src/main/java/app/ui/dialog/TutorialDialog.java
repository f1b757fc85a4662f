/*
 * Shows a multi-step tutorial whose content comes from resources looked up by name at run time.
 * For a dialog name N, the first screen reads resources prefixed N, and later screens use N_2, N_3
 * and so on. Each main-button press advances while an N_k_headline string exists; once none
 * exists, the listener receives the main click with the last shown step name. The listener is
 * passed in or taken from a Context implementing TutorialListener, and onStop clears both.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources2.AppLayouts;
import app.resources2.ViewIds;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TutorialDialog extends Dialog implements android.view.View.OnClickListener {
	private TutorialListener listener;
	private int step;
	private Logger log = LoggerFactory.getLogger(TutorialDialog.class);
	private TextView textView;
	private TextView headlineView;
	private ImageView iconView;
	private ImageView bodyImageView;
	private LinearLayout customBody;
	private Button mainButton;
	private Button secondaryButton;
	private ProgressBar progressBar;
	private String fallbackText;
	private String stepName;
	private String name;
	private Context context;

	public interface TutorialListener {
		void onMainButtonClick(String dialog);
		void onSecondaryButtonClick(String dialog);
	}

	public TutorialDialog(String name, Context context, TutorialListener listener) {
		super(context);
		this.context = context;
		this.name = name;
		this.listener = listener;
		log.info("User interaction dialog name " + this.name);
	}

	/**
	 * Increments step before checking, so the counter moves even when the new step has no
	 * headline. Returns whether N_step_headline exists.
	 */
	private boolean advanceStep() {
		step++;
		int id = context.getResources().getIdentifier(this.name + "_" + step + "_headline", "string", context.getPackageName());
		return id != 0;
	}

	/**
	 * Picks one of three layouts: the four-image, two-text custom body when all six _body_
	 * resources exist, else the single _image drawable, else no body at all.
	 */
	private void showBodyContent(String stepName2) {
		Integer bodyImage1 = context.getResources().getIdentifier(stepName2 + "_body_image1", "drawable", context.getPackageName());
		Integer bodyImage2 = context.getResources().getIdentifier(stepName2 + "_body_image2", "drawable", context.getPackageName());
		Integer bodyImage3 = context.getResources().getIdentifier(stepName2 + "_body_image3", "drawable", context.getPackageName());
		Integer bodyImage4 = context.getResources().getIdentifier(stepName2 + "_body_image4", "drawable", context.getPackageName());
		Integer bodyText1 = context.getResources().getIdentifier(stepName2 + "_body_text1", "string", context.getPackageName());
		Integer bodyText2 = context.getResources().getIdentifier(stepName2 + "_body_text2", "string", context.getPackageName());
		Integer bodyImage = context.getResources().getIdentifier(stepName2 + "_image", "drawable", context.getPackageName());
		if (bodyImage1 != 0 && bodyImage2 != 0 && bodyText1 != 0 && bodyText2 != 0 && bodyImage3 != 0 && bodyImage4 != 0) {
			customBody.setVisibility(View.VISIBLE);
			bodyImageView.setVisibility(View.GONE);
			ImageView ivBody_1 = (ImageView) customBody.findViewById(ViewIds.ivCustomBody_1);
			ivBody_1.setImageResource(bodyImage1);
			ImageView ivBody_2 = (ImageView) customBody.findViewById(ViewIds.ivCustomBody_2);
			ivBody_2.setImageResource(bodyImage2);
			ImageView ivBody_3 = (ImageView) customBody.findViewById(ViewIds.ivCustomBody_3);
			ivBody_3.setImageResource(bodyImage3);
			ImageView ivBody_4 = (ImageView) customBody.findViewById(ViewIds.ivCustomBody_4);
			ivBody_4.setImageResource(bodyImage4);
			TextView tvBody_1 = (TextView) customBody.findViewById(ViewIds.tvCustomBody_1);
			tvBody_1.setText(bodyText1);
			TextView tvBody_2 = (TextView) customBody.findViewById(ViewIds.tvCustomBody_2);
			tvBody_2.setText(bodyText2);
		} else {
			if (bodyImage != 0) {
				customBody.setVisibility(View.GONE);
				bodyImageView.setVisibility(View.VISIBLE);
				bodyImageView.setImageResource(bodyImage);
			} else {
				customBody.setVisibility(View.GONE);
				bodyImageView.setVisibility(View.GONE);
			}
		}
	}

	private void showCurrentStep() {
		// Records stepName so the listener callbacks report the screen currently shown.
		stepName = this.name + "_" + step;
		showStep(stepName);
	}

	/**
	 * Each element depends on whether a resource named name2 plus a suffix exists. A missing
	 * headline shows a blank, and missing text falls back to fallbackText or is hidden. The icon,
	 * progress bar and both buttons are hidden when their resource is absent.
	 */
	private void showStep(String name2) {
		Integer headlineId = context.getResources().getIdentifier(name2 + "_headline", "string", context.getPackageName());
		if (headlineId != 0) {
			headlineView.setText(context.getResources().getText(headlineId));
		} else {
			headlineView.setText(" ");
		}

		Integer textId = context.getResources().getIdentifier(name2 + "_text", "string", context.getPackageName());
		if (textId != 0) {
			textView.setText(context.getResources().getText(textId));
			textView.setVisibility(View.VISIBLE);
		} else if (fallbackText != null) {
			textView.setText(fallbackText);
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}

		showBodyContent(name2);

		Integer iconId = context.getResources().getIdentifier(name2 + "_icon", "drawable", context.getPackageName());

		if (iconId != 0) {
			iconView.setImageDrawable(context.getResources().getDrawable(iconId));
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setImageDrawable(null);
			iconView.setVisibility(View.GONE);
		}

		// Only the presence of the bool resource matters, not its value.
		Integer showProgress = context.getResources().getIdentifier(name2 + "_progress", "bool", context.getPackageName());

		if (showProgress != 0) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}

		Integer mainBtnLabelId = context.getResources().getIdentifier(name2 + "_btnlabel", "string", context.getPackageName());

		if (mainBtnLabelId != 0) {
			mainButton.setText(context.getResources().getText(mainBtnLabelId));
			mainButton.setVisibility(View.VISIBLE);
		} else {
			mainButton.setVisibility(View.GONE);
		}
		Integer secondaryBtnLabelId = context.getResources().getIdentifier(name2 + "_btnlabel_2", "string", context.getPackageName());

		if (secondaryBtnLabelId != 0) {
			secondaryButton.setVisibility(View.VISIBLE);
			secondaryButton.setText(context.getResources().getText(secondaryBtnLabelId));
		} else {
			secondaryButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Only used by steps without their own _text string, and only for screens shown after this
	 * call.
	 */
	public void setFallbackText(String fallbackText) {
		this.fallbackText = fallbackText;
	}

	/**
	 * Main advances or, past the last step, reports without dismissing. Secondary reports the
	 * current step without advancing. A click from any other view dismisses.
	 */
	public void onClick(android.view.View view) {
		if (view.getId() == ViewIds.tour_btn_main) {
			if (advanceStep()) {
				showCurrentStep();
			} else {
				if (listener != null) {
					listener.onMainButtonClick(stepName);
				}
			}
		} else if (view.getId() == ViewIds.tour_btn_secondary) {
			if (listener != null) {
				listener.onSecondaryButtonClick(stepName);
			}
		} else {
			this.dismiss();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = this.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
		setContentView(AppLayouts.custom_layout_dialog);
		customBody = (LinearLayout) findViewById(ViewIds.customBody);
		iconView = (ImageView) findViewById(ViewIds.tutorial_content_icon);
		progressBar = (ProgressBar) findViewById(ViewIds.tutorial_content_progress);
		textView = (TextView) findViewById(ViewIds.tutorial_content_text);
		headlineView = (TextView) findViewById(ViewIds.tutorial_headline);
		bodyImageView = (ImageView) findViewById(ViewIds.ivTutorial);
		mainButton = (Button) findViewById(ViewIds.tour_btn_main);
		mainButton.setOnClickListener(this);
		secondaryButton = (Button) findViewById(ViewIds.tour_btn_secondary);
		secondaryButton.setOnClickListener(this);
		// The first screen uses the bare dialog name as its resource prefix.
		stepName = this.name;
		showStep(stepName);
		// A listener passed to the constructor takes precedence over one taken from the Context.
		if (listener == null && context instanceof TutorialListener) {
			listener = (TutorialListener) context;
		}
		// Starting at 1 means the first advance goes to 2, so the screen after N is N_2 and no N_1
		// resources are read.
		this.step = 1;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restores the context cleared by onStop so resource lookups work again. The listener is
		// not restored here, so button callbacks are skipped after a stop.
		if (this.context == null) {
			this.context = getContext();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dropping both references means the stopped dialog no longer holds the Context or the
		// listener.
		this.listener = null;
		this.context = null;
	}
}
