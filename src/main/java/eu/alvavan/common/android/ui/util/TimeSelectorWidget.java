/*
 * Compound view that builds its children in code: a minus button, a central clock icon with the
 * number drawn over it, and a plus button. They are placed with RelativeLayout rules relative to
 * the central icon's id. The value starts at 1, and the methods keep it between 1 and 120. A tap
 * steps it by one, while a long press sets a flag and starts RepeatRunnable, which steps every 50
 * ms until a touch-up clears the flag. Each change rewrites the text view.
 */
package eu.alvavan.common.android.ui.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources2.DrawableIds;
import app.resources2.StyleRes;
import app.resources2.ViewIds;

/**
 * Widget to capture a value between 1 and 120.
 *
 * <p>You can change the following icons:</p>
 * -<code>minusIconRes</code>
 * -<code>plusIconRes</code>
 * -<code>timerIconRes</code>
 */
public class TimeSelectorWidget extends RelativeLayout {

    ImageView minusButton;
    ImageView quickSetButton;
    ImageView plusButton;
    /**
     * Assigning this field directly does not update valueText; increment, decrement and
     * setTimerValue update both.
     */
    public Integer timerValue;
    public TextView valueText;

    /* increment or decrement */
    private boolean incrementing = false;
    /**
     * These flags drive RepeatRunnable: a long press sets one, touch-up clears it, and the next
     * scheduled run then stops posting.
     */
    private boolean decrementing = false;
    /**
     * Bound to the looper of the thread that builds the widget, so the repeated steps run there
     * and can update the views.
     */
    private Handler handler = new Handler();

    // icons
    int minusIconRes = DrawableIds.timer_minus_selector;
    int plusIconRes = DrawableIds.timer_plus_selector;
    int timerIconRes = DrawableIds.timer;

    // sizes
    final float density = getResources().getDisplayMetrics().density;
    /**
     * Sizes are dp values converted to pixels with rounding; e.g. at density 2.0 the buttons are
     * 200 px and the central icon is 320 px square. Field initializers run before the constructor
     * body, so these values are ready there.
     */
    private int buttonWidth = (int) (100 * density + 0.5f);
    private int buttonHeight = buttonWidth;
    private int widgetWidth = (int) (160 * density + 0.5f);
    private int widgetHeight = widgetWidth;
    private int sideMargin = (int) (20 * density + 0.5f);
    private int rightMargin = sideMargin;
    private int bottomMargin = (int) (6 * density + 0.5f);
    private int textSize = (int) (16 * density + 0.5f);

    public TimeSelectorWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams buttonParamsLeft =
                new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        RelativeLayout.LayoutParams buttonParamsRight =
                new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        RelativeLayout.LayoutParams clockParams =
                new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
        RelativeLayout.LayoutParams labelParams =
                new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);


        // setupQuickButton assigns the id that the LEFT_OF and RIGHT_OF rules below depend on, so
        // it must run before those rules are added.
        setupMinusButton(context);
        setupPlusButton(context);
        setupQuickButton(context);
        setupValueText(context);

        // define layout placement
        clockParams.addRule(RelativeLayout.CENTER_VERTICAL);
        clockParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        clockParams.setMargins(sideMargin, 0, rightMargin, 0);

        labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        labelParams.setMargins(0, 0, 0, bottomMargin);

        buttonParamsLeft.addRule(RelativeLayout.LEFT_OF, quickSetButton.getId());
        buttonParamsLeft.addRule(RelativeLayout.CENTER_VERTICAL);

        buttonParamsRight.addRule(RelativeLayout.RIGHT_OF, quickSetButton.getId());
        buttonParamsRight.addRule(RelativeLayout.CENTER_VERTICAL);


        // The text is added after the icon, so it is drawn on top of it; both are centered in the
        // parent.
        addView(minusButton, buttonParamsLeft);
        addView(quickSetButton, clockParams);
        addView(valueText, labelParams);
        addView(plusButton, buttonParamsRight);
    }

    private void setupMinusButton(Context context) {

        minusButton = new ImageView(context);

        minusButton.setImageResource(minusIconRes);

        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement();
            }
        });
        minusButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Returning false leaves the long press unconsumed, so the view still performs its
                // click on release.
                decrementing = true;
                handler.post(new RepeatRunnable());

                return false;
            }
        });

        minusButton.setOnTouchListener(new OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                // Touch-up ends the repetition. Returning false lets the view keep handling the
                // event for its click and long press.
                if(event.getAction() == MotionEvent.ACTION_UP && decrementing){
                    decrementing = false;
                }
                return false;
            }
        });
    }

    private void setupPlusButton(Context context) {
        plusButton = new ImageView(context);

        plusButton.setImageResource(plusIconRes);

        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                increment();
            }
        });
        plusButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                incrementing = true;
                handler.post(new RepeatRunnable());
                return false;
            }
        });

        plusButton.setOnTouchListener(new OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(incrementing){
                        incrementing = false;
                    }
                }
                return false;
            }
        });
    }

    private void setupQuickButton(Context context) {
        quickSetButton = new ImageView(context);
        quickSetButton.setImageResource(timerIconRes);
        // The side buttons are placed LEFT_OF and RIGHT_OF this id.
        quickSetButton.setId(ViewIds.timerSettingQuick);
    }

    private void setupValueText(Context context) {
        timerValue = 1;
        valueText = new TextView(context);
        valueText.setTextSize(textSize);
        // A text appearance applied after setTextSize replaces the size if the style defines one.
        valueText.setTextAppearance(getContext(), StyleRes.widget_nr_text);
        valueText.setText(String.valueOf(timerValue));
    }


    public void decrement() {

        // At 1 nothing changes, and a running repeat keeps firing without effect until its flag is
        // cleared.
        if (timerValue > 1) {
            timerValue = --timerValue;
            valueText.setText(String.valueOf(timerValue));
        }
    }

    public void increment() {

        if (timerValue < 120) {
            timerValue = ++timerValue;
            valueText.setText(String.valueOf(timerValue));
        }
    }

    public int getTimerValue() {
        return timerValue;
    }

    /**
     * Values above 120 are clamped, while values below 1 are ignored; e.g. 150 stores 120, and 0
     * keeps the old value.
     */
    public void setTimerValue(int timerValue) {
        if(timerValue>120) {
            timerValue = 120;
        }
        if (timerValue >= 1) {
            this.timerValue = timerValue;
            valueText.setText(String.valueOf(timerValue));
        }
    }

    /**
     * Each run steps once and posts a new instance 50 ms later while its flag is still set, so
     * holding for one second gives about 20 steps. Once both flags are false the chain ends.
     */
    class RepeatRunnable implements Runnable {
        public void run() {
            if (incrementing) {
                increment();
                handler.postDelayed(new RepeatRunnable(), 50);
            } else if (decrementing) {
                decrement();
                handler.postDelayed(new RepeatRunnable(), 50);
            }
        }
    }

}
