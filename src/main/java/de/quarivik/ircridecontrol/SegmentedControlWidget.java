/*
 * A horizontal RadioGroup that draws its RadioButtons as one joined bar. Once the XML children are
 * inflated, the first child gets a left-segment background, the last a right-segment one and each
 * child between them a middle one.
 */
package de.quarivik.ircridecontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SegmentedControlWidget extends RadioGroup {

    public SegmentedControlWidget(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentedControlWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Backgrounds are assigned only here, so buttons added in code after inflation keep their
        // own.
        updateButtons();
    }
    
    private void updateButtons()
    {
        int count = getChildCount();
        // With one child or none, nothing changes. Every child must be a RadioButton, or the casts
        // throw.
        if (count > 1)
        {
            RadioButton btn;
            btn = (RadioButton)getChildAt(0);
            btn.setBackgroundResource(R.drawable.segmented_left);
            for (int i = count - 2; i > 0; --i)
            {
                btn = (RadioButton)getChildAt(i);
                btn.setBackgroundResource(R.drawable.segmented_middle);
            }
            btn = (RadioButton)getChildAt(count - 1);
            btn.setBackgroundResource(R.drawable.segmented_right);
        }
    }
}
