package com.raldedex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.raldedex.R;

public class ButtonFont extends Button {

    public ButtonFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAtts(context, attrs);
    }

    public ButtonFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAtts(context, attrs);
    }

    public ButtonFont(Context context) {
        super(context);
    }

    /**
     * Only the attribute-taking constructors load a font. The customFont attribute is read as an
     * asset path. Any failure, including a missing attribute, is only logged and the default
     * typeface stays.
     */
    private void loadAtts(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
            String customFont = a.getString(R.styleable.CustomFont_customFont);
            a.recycle();

            try {
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(), customFont);
                setTypeface(tf);
            }catch (Exception e){
                Log.e("ButtonFont", "No hay typeface EditText");
            }
        }
    }
}
