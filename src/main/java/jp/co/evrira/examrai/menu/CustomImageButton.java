/*
 * Image button that fills its bounds with the image and has no padding or background. While the
 * button is pressed, a translucent black filter darkens the image; the filter is cleared on
 * release or cancel.
 */
package jp.co.evrira.examrai.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

class CustomImageButton extends ImageButton{
    public CustomImageButton(Context context, int resid){
        super(context);


        setImageResource(resid);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.TRANSPARENT);
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The superclass still handles the event, so click listeners fire on release.
        super.onTouchEvent(e);


        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setColorFilter(Color.argb(0x64, 0x00, 0x00, 0x00));
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            setColorFilter(null);
            break;
        }


        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }
}
