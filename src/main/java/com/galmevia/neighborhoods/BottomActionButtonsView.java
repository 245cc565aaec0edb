/*
 * Compound view that inflates a layout into itself with an orange and a gray button, each with
 * text and an icon. setButtonHandler sends both clicks to one listener. The setters change
 * content, and each makes its element visible except setOrangeButtonText, which leaves visibility
 * as it is.
 */
package com.galmevia.neighborhoods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomActionButtonsView extends LinearLayout {

    private TextView orangeButtonText;
    private ImageView orangeButtonIcon;
    private TextView grayButtonText;
    private ImageView grayButtonIcon;
    private LinearLayout orangeButton;
    private LinearLayout grayButton;

    public interface BottomButtonsViewListener {
        void orangeButtonPressed();
        void grayButtonPressed();
    }

    /**
     * Constructor used when the view comes from XML. Because inflate attaches to this, it returns
     * this layout, and the findViewById lookups search its new children.
     */
    public BottomActionButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_bottom_action_buttons, this, true);

        orangeButtonText = (TextView) v.findViewById(R.id.orange_button_text);
        orangeButtonIcon = (ImageView) v.findViewById(R.id.orange_button_icon);
        orangeButton = (LinearLayout) v.findViewById(R.id.orange_button);
        grayButtonText = (TextView) v.findViewById(R.id.gray_button_text);
        grayButtonIcon = (ImageView) v.findViewById(R.id.gray_button_icon);
        grayButton = (LinearLayout) v.findViewById(R.id.gray_button);
    }

    /**
     * Replaces any earlier click handlers. The listener is called without a null check, so it must
     * not be null.
     */
    public void setButtonHandler(final BottomButtonsViewListener listener) {
        orangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.orangeButtonPressed();
            }
        });

        grayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.grayButtonPressed();
            }
        });
    }

    public void setOrangeButtonText(String text) {
        orangeButtonText.setText(text);
    }

    /**
     * Setting an icon also makes it visible, so icons hidden in the layout appear only once set.
     */
    public void setOrangeButtonIcon(int drawableResourceId) {
        orangeButtonIcon.setImageDrawable(getResources().getDrawable(drawableResourceId));
        orangeButtonIcon.setVisibility(VISIBLE);
    }

    /**
     * Setting the gray text also makes the whole gray button visible. The orange text setter does
     * not change visibility.
     */
    public void setGrayButtonText(String text) {
        grayButtonText.setText(text);
        grayButton.setVisibility(VISIBLE);
    }

    public void setGrayButtonIcon(int drawableResourceId) {
        grayButtonIcon.setImageDrawable(getResources().getDrawable(drawableResourceId));
        grayButtonIcon.setVisibility(VISIBLE);
    }
}
